package com.bramemex.takbiranidulfitrimp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part for the app under Robolectric, which records started services but runs none:
 * it creates a service on its first intent or bind (with HostContext), hands each started intent
 * to it, and destroys a service once it stopped itself after its last intent. MediaPlayer's shadow, which stands in
 * for the device's decoder, is told that every data source plays for TRACK_MILLIS. The device's
 * external storage is mounted, and its media store is a HostMediaStore.
 */
public final class Host {

    public static final int TRACK_MILLIS = 5000;

    private static final Map<String, Service> running = new HashMap<>();
    private static final Map<Service, Integer> lastStartIds = new HashMap<>();
    private static int startId;
    static HostMediaStore mediaStore;

    private Host() {
    }

    /**
     * Readies the host for a new application, as in a new process: the services of the last one
     * take no more intents, and the static state that Robolectric does not reset is cleared.
     */
    public static void start() {
        for (Service service : running.values()) {
            if (service instanceof IntentService) {
                ReflectionHelpers.<Looper>getField(service, "mServiceLooper").quit();
            }
        }
        running.clear();
        lastStartIds.clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio596160_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mediaStore = new HostMediaStore();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    /** Starts the app from the manifest's launcher intent and lets it settle. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<T> controller = Robolectric.buildActivity(
                (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        settle();
        return controller;
    }

    /** Adds to the list every local broadcast of the app's with one of these actions. */
    public static void collectBroadcasts(final List<Intent> broadcasts, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The binder of the service that the intent names, which is created when it isn't running. */
    static IBinder bind(Intent intent) {
        return service(intent.getComponent().getClassName()).onBind(intent);
    }

    /** The running service of that class, created when there is none. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> serviceClass) {
        return (T) service(serviceClass.getName());
    }

    private static Service service(String className) {
        Service service = running.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(className, service);
        }
        return service;
    }

    /** Runs the main looper and hands out started intents until neither has anything left. */
    public static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                break;
            }
            Service service = service(intent.getComponent().getClassName());
            lastStartIds.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
        }
        for (Iterator<Service> it = running.values().iterator(); it.hasNext(); ) {
            Service service = it.next();
            ShadowService shadow = shadowOf(service);
            if (shadow.isStoppedBySelf() && Integer.valueOf(shadow.getStopSelfId()).equals(lastStartIds.get(service))) {
                it.remove();
                service.onDestroy();
            }
        }
    }

    /** Settles until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app did not get there in time");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
