package com.bramemex.takbiranidulfitrimp3offline;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system's connectivity service about the active network. Its callers have no Context
 * at hand, so it takes the process's application.
 */
final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** Downloads run only while online and not roaming. */
    static boolean isDownloadAllowed() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && !info.isRoaming();
    }

    private static NetworkInfo activeNetwork() {
        Application application;
        try {
            application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
        ConnectivityManager manager = application == null ? null
                : (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
