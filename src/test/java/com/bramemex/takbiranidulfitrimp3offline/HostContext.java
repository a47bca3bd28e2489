package com.bramemex.takbiranidulfitrimp3offline;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Binds the app's services the way Android does, through the Host: the service is created on
 * the first bind, and the connection hears of it on the main thread. Robolectric's own
 * ContextImpl shadow does the rest.
 */
@Implements(className = "android.app.ContextImpl")
public class HostContext extends ShadowContextImpl {

    @Implementation
    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        new Handler(Looper.getMainLooper()).post(
                () -> connection.onServiceConnected(intent.getComponent(), Host.bind(intent)));
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
    }
}
