/*
 * Saves a registered audio cache map to private storage as UTF-8 JSON, on a worker thread.
 * onHandleIntent first puts the service in the foreground through startWork and looks up the map
 * for FILENAME in AudioCacheService. It then writes the map with write(), broadcasts SAVED or
 * ERROR and leaves the foreground. AudioCacheUpdater shares startWork and write.
 */
package com.bramemex.takbiranidulfitrimp3offline;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the audio cache map registered under FILENAME to the app's private file of that name,
 * then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Prefix of every extra key used by the loader, the saver and the updater.
     */
    static final String EXTRA = "com.bramemex.takbiranidulfitrimp3offline.extra.";

    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs before the work because a service started with startForegroundService must call
        // startForeground soon, or the system stops it.
        startWork(this);
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheFor(fileName);
        // When no map is registered under the name, nothing is written, any existing file keeps
        // its content, and the result stays ERROR.
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.bramemex.takbiranidulfitrimp3offline.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FILENAME", fileName));
        // Removes the notification that startWork showed.
        stopForeground(true);
    }

    /** Puts a service started with startForegroundService in the foreground while it works. */
    static void startWork(Service service) {
        // Posted on the channel audio_cache, with the system's download-done icon.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build();
        service.startForeground(NOTIFICATION_ID, notification);
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // MODE_PRIVATE replaces the file's earlier content instead of appending, so the file holds
        // one toJson array.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
