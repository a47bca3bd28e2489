/*
 * Handles one intent at a time. It reads the audio item, its asset folder and a ringtone type from
 * the extras, then copies the track's bytes into the public Alarms, Notifications or Ringtones
 * folder for that type. It registers the copy in the media store with the matching kind flag and
 * makes it the system default for that type. The outcome goes out as one local broadcast:
 * RINGTONE_SET on success, or ERROR carrying the exception text when an IOException or
 * SecurityException occurs anywhere on that path.
 */
package com.bramemex.takbiranidulfitrimp3offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (bundled, on the device, or downloaded to the audio cache) to the public
 * Ringtones, Notifications or Alarms folder, adds it to the media store as that kind of sound and
 * makes it the default one. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and action name is this prefix plus a suffix, so senders and receivers must
     * build the same full strings.
     */
    private static final String PREFIX = "com.bramemex.takbiranidulfitrimp3offline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When the type extra is missing, the type falls back to an ordinary ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The success intent is built up front and is only swapped for the ERROR intent in the
        // catch block.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Any type other than alarm or notification, including an unknown value, lands in the
            // Ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                    item.uri.substring(item.uri.lastIndexOf('/') + 1));
            // The result of mkdirs is not checked. A folder that cannot be made surfaces when
            // FileOutputStream opens, as an IOException caught below.
            target.getParentFile().mkdirs();
            // Both streams are closed before the media store entry is made, so the store records a
            // complete file. An existing file of the same name is overwritten.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // getContentUriForPath picks the media store volume (internal or external) from where
            // the file lies.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            // A null insert result is turned into an IOException so it is reported through the
            // same ERROR broadcast.
            if (uri == null) {
                throw new IOException("The media store did not take " + target);
            }
            // Changing the system default can throw SecurityException when the app lacks
            // permission to write settings, which the catch below reports.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Chooses the source by item kind, in this order: a bundled asset, a remote track (which must
     * already be in the shared audio_cache.dat cache), or else the uri taken as a local file path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAssetFile()) {
            // A null or empty folder opens the asset at item.uri itself; otherwise it opens
            // "folder/uri".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            AudioCacheMap cache = AudioCacheService.getCacheFor("audio_cache.dat");
            // A missing cache map and an uncached uri both give the localized not-downloaded
            // message, which reaches the ERROR broadcast.
            if (cache == null || !cache.isCached(item.uri)) {
                throw new IOException(getString(R.string.ringtone_not_downloaded));
            }
            return new FileInputStream(cache.getPath(item.uri));
        }
        return new FileInputStream(item.uri);
    }
}
