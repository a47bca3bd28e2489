/*
 * Loads a saved audio cache map from the app's private storage on a worker thread and publishes
 * it. onHandleIntent takes the file name from the intent and has read() turn the file's UTF-8 JSON
 * into a fresh AudioCacheMap. It hands the map to AudioCacheService.registerCache and reports the
 * outcome in a local broadcast whose action ends in the result. AudioCacheUpdater also calls read
 * directly when no map is registered for a file.
 */
package com.bramemex.takbiranidulfitrimp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's private file FILENAME into a new audio cache map and registers it under that
 * name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE as it
 * got them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA + "FILENAME");
        // Starts as ERROR so that IOException, JSONException and IllegalArgumentException (an
        // unknown status name in valueOf) still end in a broadcast.
        String result = "ERROR";
        try {
            AudioCacheService.registerCache(fileName, read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // be told apart from a failed read.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // MERGE_AND_DELETE is passed back as received (false when absent); the loader does nothing
        // with it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.bramemex.takbiranidulfitrimp3offline.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheSaver.EXTRA + "FILENAME", fileName)
                        .putExtra(AudioCacheSaver.EXTRA + "MERGE_AND_DELETE",
                                intent.getBooleanExtra(AudioCacheSaver.EXTRA + "MERGE_AND_DELETE", false)));
    }

    /** The map that AudioCacheSaver wrote to the file; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time until read returns -1 at end of file.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // The map gets the default size and no removal listener; while putJson adds entries, trim
        // may drop the oldest unpinned ones and delete their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.putJson(new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
        return map;
    }
}
