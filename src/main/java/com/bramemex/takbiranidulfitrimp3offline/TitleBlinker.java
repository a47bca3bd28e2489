package com.bramemex.takbiranidulfitrimp3offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle every intervalMillis on the main thread while running. The owner starts it by
 * posting runnable and setting running; reset() stops it.
 */
final class TitleBlinker {

    final Handler handler = new Handler(Looper.getMainLooper());

    final long intervalMillis = 500L;

    boolean running;

    final Runnable runnable;

    TitleBlinker(final Runnable toggle) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    toggle.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void reset() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
