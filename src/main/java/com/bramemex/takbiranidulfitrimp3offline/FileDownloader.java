/*
 * Runs queued download intents one at a time on the IntentService worker thread. Each HTTP body is
 * streamed into a ".part" file beside the target, which is renamed into place on success. Cancels
 * are recorded on the main thread in onStartCommand into the static cancelTimes map. The worker's
 * copy loop polls that map once per buffer, so a cancel takes effect while a download is under
 * way. Every outcome goes out as a local broadcast whose action ends in the status name and which
 * carries all the start intent's extras.
 */
package com.bramemex.takbiranidulfitrimp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time. Broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with
 * the extras it was started with. action.CANCEL for FROM_URI stops a download of it that started
 * before the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = AudioCacheSaver.EXTRA;
    private static final String ACTION_CANCEL = "com.bramemex.takbiranidulfitrimp3offline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.bramemex.takbiranidulfitrimp3offline.FileDownloader.broadcast.";

    /** Cancel times by URI; static, as a cancel may reach a newer instance than the download. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken here, on the main thread, as the worker is busy with the download it cancels.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // A missing TIMESTAMP defaults to now, so such a cancel stops any download of this
                // URI that has already started.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand has already recorded the cancel, and the cancel intent still passes
            // through the queue, so there is nothing more to do.
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // Cancel times are compared against this start time: a download started at 1000 stops for
        // a cancel stamped 1500 but not for one stamped 900.
        long started = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Bytes go to a ".part" file, so the target is written only by the final rename.
        File part = new File(target.getPath() + ".part");
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any non-2xx status is an error: 404 / 100 is 4, while 200 and 206 both give 2.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lowercased: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg", so list entries match only in lowercase.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable type " + type + " for " + uri);
            }
            // This is -1 when the server sends no length; done then never equals total, and
            // progress is paced by time alone.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            // The mkdirs result is not checked; if the folder is still missing, FileOutputStream
            // throws and the download ends in ERROR.
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked once per 16 KiB buffer, so a cancel stops the copy within one read.
                    if (isCancelled(uri, started)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // At most one PROGRESS per 250 ms, plus one on reaching total; the first chunk
                    // always sends one because lastProgress starts at 0.
                    if (now - lastProgress >= 250 || done == total) {
                        lastProgress = now;
                        broadcast(new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            }
            // Rechecked so that a cancel landing after the last read still ends as CANCELLED
            // rather than DOWNLOADED.
            if (isCancelled(uri, started)) {
                part.delete();
                broadcast(intent, "CANCELLED");
            } else if (part.renameTo(target)) {
                broadcast(intent, "DOWNLOADED");
            } else {
                // This is thrown inside the try, so a failed rename also deletes the part file and
                // broadcasts ERROR.
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            part.delete();
            broadcast(new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()), "ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isCancelled(String uri, long started) {
        Long cancelled = cancelTimes.get(uri);
        // Because the test is >=, a cancel stamped in the same millisecond as the start counts.
        return cancelled != null && cancelled >= started;
    }

    private void broadcast(Intent extras, String name) {
        // The Intent carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras));
    }
}
