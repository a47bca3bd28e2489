/*
 * Records one finished download straight into a cache file, on a worker thread in the foreground.
 * For SET_DOWNLOADED it uses the map registered under AUDIO_CACHE_FILENAME, or else reads the map
 * from that file, or else starts an empty one. It sets the key's path, pins the key, marks it
 * DOWNLOADED and writes the map back with AudioCacheSaver.write. The result broadcast carries
 * every incoming extra back.
 */
package com.bramemex.takbiranidulfitrimp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the service's current one, and writes that file. Broadcasts SAVED or ERROR with the extras
 * it got (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startWork(this);
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheSaver.EXTRA + "KEY");
        String path = intent.getStringExtra(AudioCacheSaver.EXTRA + "PATH");
        String result = "ERROR";
        // Any other action skips the update and broadcasts ERROR.
        if ("com.bramemex.takbiranidulfitrimp3offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheFor(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        // No file yet means there are no earlier entries, so an empty map with the
                        // default size is started.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // Pinning keeps trim from dropping this entry and deleting its file; setStatus
                // comes last, so the map's listener is told only once path and pin are in place.
                map.setPath(key, path);
                map.setPinned(key, true);
                map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // putExtras copies every extra of the request, so receivers get KEY, PATH and the autoplay
        // extras back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.bramemex.takbiranidulfitrimp3offline.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
        stopForeground(true);
    }
}
