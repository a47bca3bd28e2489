/*
 * Keeps one active AudioCacheMap for an Android service, starts FileDownloader jobs for its keys,
 * and has the AudioCacheSaver and AudioCacheLoader services write and read maps by file name
 * through a static name-to-map registry that both sides share. Requests come in as onStartCommand
 * actions or as direct calls through the binder. Results come back as local broadcasts to four
 * inner receivers, which update item status, the pending-key set and the foreground count, then
 * re-broadcast AudioCache events. Status changes stamp lastActivityTime, and saveCurrent writes
 * the map only when that stamp is newer than the last confirmed save. A save or load for a file
 * name already in flight is not started a second time.
 */
package com.bramemex.takbiranidulfitrimp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the current audio cache map, runs downloads into it and has it saved and loaded in the background.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{

   /**
    * Name the current map is saved and loaded under; empty until switchCache sets it. Each
    * download is tagged with it, and FileDownloaderReceiver compares the tag against it to decide
    * whether a broadcast belongs to the current map.
    */
   String currentFileName = "";
   /**
    * Process-wide registry from file name to map, created lazily by registerCache, so readers must
    * allow for null. It is a ConcurrentHashMap, so reads and writes from other threads need no
    * extra locking, but it rejects null keys and values.
    */
   private static Map<String, AudioCacheMap> cacheMaps;
   /**
    * Value passed to every AudioCacheMap constructed in this class.
    */
   static int defaultCacheSize()
   {
      return 1024;
   }
   
   /**
    * Stamped on each item status change and after a load; isUnsaved compares it with lastSaveTime.
    */
   private long lastActivityTime;
   /**
    * Stamped only when AudioCacheSaver confirms SAVED for the save in flight. For example,
    * activity at 5000 and a save at 4000 leaves the map unsaved.
    */
   private long lastSaveTime;
   /**
    * Name given to the running AudioCacheSaver, or "" when none is running. It stops a second save
    * of the same name and keeps closeCache from unregistering a map before the saver has read it.
    * The saver receiver resets it.
    */
   private String savingFileName;
   /**
    * Name given to the running AudioCacheLoader, or "" when idle; loadFile will not start a second
    * load for this name until a loader broadcast clears it.
    */
   String loadingFileName;
   /**
    * Load waiting for the current save to finish; the saver receiver hands it to loadFile on
    * SAVED, CANCELLED or ERROR, and loadFile clears it once that load starts.
    */
   private String queuedFileName = "";
   
   /**
    * Count of downloads this service went foreground for: one increment per started download, one
    * decrement per finish broadcast that is counted. At zero the map is saved and the foreground
    * state dropped. It is clamped at zero so an extra finish cannot push it negative.
    */
   private int foregroundCount;
   /**
    * Built once and reused, so progress updates rewrite the same notification instead of building
    * a new one each time.
    */
   private NotificationCompat.Builder notificationBuilder;
   private NotificationManager notificationManager;
   /**
    * Each call counts one more download and posts the notification again under the same id, so
    * concurrent downloads share one foreground notification.
    */
   private void startForegroundNotification(Notification notification)
   {
      this.foregroundCount++;
      this.startForeground(R.id.audio_download_notification, notification);
   }
   
   /**
    * Each receiver is registered once in onCreate, guarded by a null check, and unregistered and
    * nulled in onDestroy.
    */
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;
   
   /**
    * A null cache removes the entry and a non-null cache replaces it. A null or empty name is
    * ignored, which also keeps null keys out of the ConcurrentHashMap, since that map would throw
    * on them.
    */
   public static void registerCache(String fileName, AudioCacheMap cache)
   {
      if(fileName != null && fileName.length() > 0)
      {
         if(AudioCacheService.cacheMaps == null)
         {
            AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
         }

         if(cache != null)
         {
            AudioCacheService.cacheMaps.put(fileName, cache);
         }
         else
         {
            AudioCacheService.cacheMaps.remove(fileName);
         }
      }
   }
   
   /**
    * Returns the "notfound_" flag that markNotFound stored for this name. It returns false when
    * the flag was never set or the name is empty. fileName must not be null, because length() is
    * called on it first.
    */
   static boolean isNotFound(Context context, String fileName)
   {
      boolean result = false;
      
      if(fileName.length() > 0)
      {
         // Same preferences file and key prefix as markNotFound; both must change together.
         SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if(sharedPreferences != null)
         {
            result = sharedPreferences.getBoolean("notfound_" + fileName, false);
         }
      }
      return result;
   }
   /**
    * Sets the flag to true for a non-empty name; nothing in this class clears it again.
    */
   private static void markNotFound(Context context, String fileName)
   {
      if(fileName != null && fileName.length() > 0)
      {
         SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if(sharedPreferences != null)
         {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
               editor.putBoolean("notfound_" + fileName, true);
               // apply updates the in-memory preferences at once, so a following isNotFound
               // already sees true, while the disk write finishes in the background.
               editor.apply();  // fast async save
            }
         }
      }
   }
   
   /**
    * Saves the current map under the given name even when that name differs from currentFileName,
    * because startSaver registers currentCache under fileName before starting the saver.
    */
   final void saveCache(String fileName)
   {
      this.startSaver(fileName, this.currentCache);
   }
   /**
    * Forgets the map registered under fileName, unless AudioCacheSaver has yet to read it.
    */
   final void closeCache(String fileName)
   {
      // If this name is being saved, the saver still needs getCacheFor to return the map, so the
      // entry is kept.
      if( ! fileName.equals(this.savingFileName))
      {
         AudioCacheService.registerCache(fileName, null);
      }
   }
   /**
    * Writes only when something changed since the last confirmed save. With both stamps still 0 on
    * a fresh service, 0 > 0 is false and nothing is written.
    */
   private void saveCurrent()
   {
      if(this.isUnsaved())
      {
         this.startSaver(this.currentFileName, this.currentCache);
      }
   }
   /**
    * Skips a null or empty name, a null map, or a save for the name already in flight. The saver
    * gets only the file name in its intent, so it can reach the map only through this registry.
    */
   private void startSaver(String fileName, AudioCacheMap cache)
   {
      if(fileName != null && fileName.length() > 0 &&
         cache != null &&
         ! fileName.equals(this.savingFileName))
      {
         Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
         // Registration must come before the saver starts, or getCacheFor in the saver could
         // return null or an older map.
         AudioCacheService.registerCache(fileName, cache);
         serviceIntent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FILENAME", fileName);
         // Set before the start call, so a second request for this name coming in meanwhile is
         // skipped.
         this.savingFileName = fileName;
         // On Android 8 and later, startForegroundService requires the started service to promote
         // itself to the foreground within a short time limit.
         ContextCompat.startForegroundService(this, serviceIntent);
      }
   }
   /**
    * Turns entry removals reported by a map into DELETED broadcasts, or into an ERROR broadcast
    * naming the path when the file could not be deleted. The same listener is attached to every
    * map this service makes current.
    */
   private AudioCacheMap.EntryRemovalListener deleteListener = new AudioCacheMap.EntryRemovalListener()
   {

      @Override
      public final void onEntryRemoved(String key, String path, boolean fileDeleted)
      {

         if(fileDeleted)
         {
            broadcastDeleted(key, path);
         }
         else
         {
            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
         }
      }
   };
   /**
    * Declared after deleteListener, so that field is already set when this initializer runs.
    * cacheStatusListener is declared later and is still null here, which is why onCreate attaches
    * it.
    */
   AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteListener);

   /**
    * Returns null for a null or empty name, an uncreated registry, or a name with no map.
    */
   public static AudioCacheMap getCacheFor(String fileName)
   {
      AudioCacheMap result = null;
      
      if(fileName != null && fileName.length() > 0)
      {
         if(AudioCacheService.cacheMaps != null)
         {
            result = AudioCacheService.cacheMaps.get(fileName);
         }
      }
      return result;
   }
   
   /**
    * Makes the map registered for fileName current. With no registered map, it registers a fresh
    * empty map under the name and starts a load for it. With merge, the registered map takes over
    * the previous current map when the two differ. currentFileName is updated in both branches.
    */
   final void switchCache(String fileName, boolean merge)
   {
      AudioCacheMap existing = AudioCacheService.getCacheFor(fileName);
      if(existing == null)
      {
         // The fresh map gets both listeners before it is registered, so status changes during the
         // load are already broadcast.
         this.currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteListener);
         this.currentCache.statusListener = this.cacheStatusListener;
         // Registered before loadFile, so getCacheFor(fileName) returns this map while the load
         // runs.
         AudioCacheService.registerCache(fileName, this.currentCache);
         this.loadFile(fileName);
      }
      else
      {
         // An adopted map may still carry listeners from an earlier owner, so they are re-pointed
         // at this service.
         existing.deleteListener = AudioCacheService.this.deleteListener;
         existing.statusListener = AudioCacheService.this.cacheStatusListener;
      
         if(merge && this.currentCache != null)
         {
            // Guards against a map taking over itself when the registered map is already the
            // current one.
            if(existing != this.currentCache)
            {
               existing.takeOver(this.currentCache);
            }
         }

         this.currentCache = existing;
      }
      this.currentFileName = fileName;
   }
   private boolean isUnsaved()
   {
      // True when a status change or load happened after the last confirmed save.
      return this.lastActivityTime > this.lastSaveTime;
   }
   final void loadFile(String fileName)
   {
      // Ignores a null or empty name and a repeat of the load already in flight. AudioCacheLoader
      // is started with startService and receives only the name.
      if(fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName))
      {
         Intent serviceIntent = new Intent(this, AudioCacheLoader.class);

         serviceIntent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FILENAME", fileName);
         this.loadingFileName = fileName;
         this.startService(serviceIntent);
         
         // Clears the queued name once its load has started, so the saver receiver does not start
         // the same load again.
         if(fileName.equals(this.queuedFileName))
         {
            this.queuedFileName = "";
         }
      }
   }

   /**
    * Created lazily on the "audio_cache" channel that onCreate sets up on Android 8 and later.
    * Ongoing with alert-once, so repeated progress updates do not sound or vibrate again.
    */
   private NotificationCompat.Builder getNotificationBuilder()
   {
      if(this.notificationBuilder == null)
      {
         this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                  .setContentTitle(this.getString(R.string.status_downloading))
                  .setCategory(NotificationCompat.CATEGORY_SERVICE)
                  .setSmallIcon(android.R.drawable.stat_sys_download)
                  .setTicker("")
                  .setOnlyAlertOnce(true)
                  .setOngoing(true)
                  .setShowWhen(false)
            ;
      }
      return this.notificationBuilder;
   }
   
   /**
    * Each bind gets a new ServiceBinder built around this service, giving direct access to its
    * public methods.
    */
   @Override
   public IBinder onBind(Intent intent)
   {
      return new ServiceBinder<>(this);
   }

   /**
    * Set in onCreate before any receiver registers. Every event goes through
    * LocalBroadcastManager, so broadcasts stay inside this app's process.
    */
   LocalBroadcastManager broadcaster;

   /**
    * Keys whose download was started here or reported as DOWNLOADING. It is null instead of empty,
    * created by trackPending and set back to null when the last key leaves, so every reader checks
    * for null first.
    */
   private Set<String> pendingDownloads;
   /**
    * False for a null key or when nothing is pending.
    */
   final boolean isPending(String key)
   {
      return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
   }

   /**
    * Optional extra listener called after each STATUS_CHANGE broadcast; when it is null the call
    * is skipped.
    */
   private AudioCacheApi.StatusListener statusListener;
   
   /**
    * Attached to each map made current. For every item status change it stamps activity,
    * broadcasts STATUS_CHANGE with the status enum name and the key, then calls the optional
    * external listener.
    */
   private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener()
   {

      @Override
      public final void onStatusChanged(String key, CacheItem.CacheItemStatus status)
      {
         // This stamp is what makes isUnsaved true, so the next saveCurrent writes the change.
         AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
         final Intent intent = new Intent();
         intent.setAction("com.bramemex.takbiranidulfitrimp3offline.AudioCache.broadcast.STATUS_CHANGE");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.STATUS", status.name());
         intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FILE", key);
         AudioCacheService.this.broadcaster.sendBroadcast(intent);
         
         // Copied to a local first, so a change to the field between the null check and the call
         // cannot cause a null call.
         AudioCacheApi.StatusListener statusListener = AudioCacheService.this.statusListener;
         if(statusListener != null)
         {
            statusListener.onStatusChanged(key, status);
         }
      }
   };

   /**
    * DOWNLOADED, ALREADY_IN_CACHE and DELETED all carry the key as FROM_URI and the file path as
    * TO_PATH, so one receiver can read all three the same way.
    */
   final void broadcastDownloaded(String key, String path)
   {
      final Intent intent = new Intent();
      intent.setAction("com.bramemex.takbiranidulfitrimp3offline.AudioCache.broadcast.DOWNLOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FROM_URI", key);
      intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.TO_PATH", path);
      this.broadcaster.sendBroadcast(intent);
   }
   /**
    * Sent by downloadItem when the key is cached and its file still exists, instead of downloading
    * it again.
    */
   private void broadcastAlreadyInCache(String key, String path)
   {
      final Intent intent = new Intent();
      intent.setAction("com.bramemex.takbiranidulfitrimp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FROM_URI", key);
      intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.TO_PATH", path);
      this.broadcaster.sendBroadcast(intent);
   }
   /**
    * Sent from deleteListener and from the deleteItem callback once a file is removed.
    */
   final void broadcastDeleted(String key, String path)
   {
      final Intent intent = new Intent();
      intent.setAction("com.bramemex.takbiranidulfitrimp3offline.AudioCache.broadcast.DELETED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FROM_URI", key);
      intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.TO_PATH", path);
      this.broadcaster.sendBroadcast(intent);
   }
   /**
    * Sent once a load has been applied, for a plain load and for a merge alike.
    */
   final void broadcastLoaded(String fileName)
   {
      final Intent intent = new Intent();
      intent.setAction("com.bramemex.takbiranidulfitrimp3offline.AudioCache.broadcast.LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FILENAME", fileName);
      this.broadcaster.sendBroadcast(intent);
   }
   /**
    * Used for a cancelled save and a cancelled load alike; listeners cannot tell the two apart
    * from this broadcast.
    */
   final void broadcastCancelled(String fileName)
   {
      final Intent intent = new Intent();
      intent.setAction("com.bramemex.takbiranidulfitrimp3offline.AudioCache.broadcast.CANCELLED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FILENAME", fileName);
      this.broadcaster.sendBroadcast(intent);
   }
   /**
    * Carries an empty FILE and no ERROR_MESSAGE, which is how it differs from broadcastErrorFor.
    */
   final void broadcastGenericError()
   {
      final Intent intent = new Intent();
      intent.setAction("com.bramemex.takbiranidulfitrimp3offline.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FILE", "");
      this.broadcaster.sendBroadcast(intent);
   }
   /**
    * Error tied to one key or file, with a readable message.
    */
   final void broadcastErrorFor(String file, String errorMessage)
   {
      final Intent intent = new Intent();
      intent.setAction("com.bramemex.takbiranidulfitrimp3offline.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.ERROR_MESSAGE", errorMessage);
      intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FILE", file);
      this.broadcaster.sendBroadcast(intent);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Obtained first, because every receiver registration below needs it.
      this.broadcaster = LocalBroadcastManager.getInstance(this);
      this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
      
      // Android 8 and later drop notifications posted to a channel that does not exist, so the
      // channel must exist before startForegroundNotification first runs.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         NotificationChannel channel = new NotificationChannel(
                  "audio_cache",
                  this.getString(R.string.audio_manager_notification_channel),
                  NotificationManager.IMPORTANCE_LOW)
            ;
         // Low importance, hidden on the lock screen, with no badge, lights or vibration.
         channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);
         this.notificationManager.createNotificationChannel(channel);
      }
      
      // A null map or the shared AudioCacheMap.emptyMap is replaced with a fresh map, so this
      // service starts with a map of its own.
      if(this.currentCache == null || this.currentCache == AudioCacheMap.emptyMap)
      {
         this.currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteListener);
      }

      // Attached here instead of at the field, because cacheStatusListener was still null when
      // currentCache was initialized.
      this.currentCache.statusListener = this.cacheStatusListener;
      
      // The null checks register each receiver only once per instance; onDestroy nulls them again.
      if(this.downloaderReceiver == null)
      {
         IntentFilter downloadReceiverFilter = new IntentFilter("com.bramemex.takbiranidulfitrimp3offline.FileDownloader.broadcast.DOWNLOADED");
         downloadReceiverFilter.addAction("com.bramemex.takbiranidulfitrimp3offline.FileDownloader.broadcast.DOWNLOADING");
         downloadReceiverFilter.addAction("com.bramemex.takbiranidulfitrimp3offline.FileDownloader.broadcast.PROGRESS");
         downloadReceiverFilter.addAction("com.bramemex.takbiranidulfitrimp3offline.FileDownloader.broadcast.CANCELLED");
         downloadReceiverFilter.addAction("com.bramemex.takbiranidulfitrimp3offline.FileDownloader.broadcast.ERROR");
         downloadReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
         this.broadcaster.registerReceiver(this.downloaderReceiver, downloadReceiverFilter);
      }
      
      if(this.saverReceiver == null)
      {
         IntentFilter saverReceiverFilter = new IntentFilter("com.bramemex.takbiranidulfitrimp3offline.AudioCacheSaver.broadcast.SAVED");
         saverReceiverFilter.addAction("com.bramemex.takbiranidulfitrimp3offline.AudioCacheSaver.broadcast.CANCELLED");
         saverReceiverFilter.addAction("com.bramemex.takbiranidulfitrimp3offline.AudioCacheSaver.broadcast.ERROR");
         saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
         this.broadcaster.registerReceiver(this.saverReceiver, saverReceiverFilter);
         // savingFileName starts out null; resetting it to "" gives the idle value the receivers
         // compare against.
         this.savingFileName = "";
      }
      
      if(this.loaderReceiver == null)
      {
         IntentFilter loaderReceiverFilter = new IntentFilter("com.bramemex.takbiranidulfitrimp3offline.AudioCacheLoader.broadcast.LOADED");
         loaderReceiverFilter.addAction("com.bramemex.takbiranidulfitrimp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         loaderReceiverFilter.addAction("com.bramemex.takbiranidulfitrimp3offline.AudioCacheLoader.broadcast.CANCELLED");
         loaderReceiverFilter.addAction("com.bramemex.takbiranidulfitrimp3offline.AudioCacheLoader.broadcast.ERROR");
         loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
         this.broadcaster.registerReceiver(this.loaderReceiver, loaderReceiverFilter);
         // Same reset for loads, so no stale name blocks loadFile.
         this.loadingFileName = "";
      }
      
      if(this.updaterReceiver == null)
      {
         IntentFilter updaterReceiverFilter = new IntentFilter("com.bramemex.takbiranidulfitrimp3offline.AudioCacheUpdater.broadcast.SAVED");
         updaterReceiverFilter.addAction("com.bramemex.takbiranidulfitrimp3offline.AudioCacheUpdater.broadcast.CANCELLED");
         updaterReceiverFilter.addAction("com.bramemex.takbiranidulfitrimp3offline.AudioCacheUpdater.broadcast.ERROR");
         updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
         this.broadcaster.registerReceiver(this.updaterReceiver, updaterReceiverFilter);
      }
   }
   
   /**
    * Dispatches on the intent action and expects a non-null intent with an action. START and
    * SET_ITEM only keep the service started. START_NOT_STICKY means the system does not recreate
    * the service after killing it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      String action = intent.getAction();
      
      if(action.equals("com.bramemex.takbiranidulfitrimp3offline.AudioCache.action.START"))
      {
      }
      else if(action.equals("com.bramemex.takbiranidulfitrimp3offline.AudioCache.action.SAVE_CACHE"))
      {
         String fileName = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FILENAME");
         // Falls back to currentFileName when the extra is missing or empty. If both are empty,
         // startSaver ignores the request.
         if((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
         {
            fileName = this.currentFileName;
         }
         // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
         // isUnsaved is true.
         boolean onlyIfChanged = intent.getBooleanExtra("com.bramemex.takbiranidulfitrimp3offline.extra.ONLY_IF_CHANGED", false);
         if( ! onlyIfChanged || this.isUnsaved())
         {
            this.saveCache(fileName);
         }
      }
      else if(action.equals("com.bramemex.takbiranidulfitrimp3offline.AudioCache.action.LOAD_CACHE"))
      {
         String fileName = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FILENAME");
         if((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
         {
            // Same fallback as for saving; loadFile ignores a name that is still empty.
            fileName = this.currentFileName;
         }
         this.loadFile(fileName);
      }
      else if(action.equals("com.bramemex.takbiranidulfitrimp3offline.AudioCache.action.SET_ITEM"))
      {
      }
      else if(action.equals("com.bramemex.takbiranidulfitrimp3offline.AudioCache.action.DOWNLOAD"))
      {
         // Missing boolean extras default to false, and a missing AUTOPLAY_INTENT reaches
         // downloadItem as null.
         String key = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FROM_URI");
         boolean overwrite = intent.getBooleanExtra("com.bramemex.takbiranidulfitrimp3offline.extra.OVERWRITE", false);
         boolean autoplay = intent.getBooleanExtra("com.bramemex.takbiranidulfitrimp3offline.extra.AUTOPLAY", false);
         PendingIntent autoplayIntent = intent.getParcelableExtra("com.bramemex.takbiranidulfitrimp3offline.extra.AUTOPLAY_INTENT");
         this.downloadItem(key, overwrite, autoplay, autoplayIntent);
      }
      else if(action.equals("com.bramemex.takbiranidulfitrimp3offline.AudioCache.action.DELETE"))
      {
         // FROM_URI holds the cache key of the item whose file is removed.
         String key = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FROM_URI");
         this.deleteItem(key);
      }
      
      return START_NOT_STICKY;
   }
   /**
    * This setter and the three below forward to the current map and do nothing while it is null,
    * such as after onDestroy.
    */
   public final void setItemSize(String key, int size)
   {
      if(this.currentCache != null)
      {
         this.currentCache.setSize(key, size);
      }
   }
   public final void setItemStatus(String key, CacheItem.CacheItemStatus status)
   {
      if(this.currentCache != null)
      {
         this.currentCache.setStatus(key, status);
      }
   }
   public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheItemStatus status)
   {
      if(this.currentCache != null)
      {
         this.currentCache.setSizeAndStatus(key, size, status);
      }
   }
   public final void setItemPinned(String key, boolean pinned)
   {
      if(this.currentCache != null)
      {
         this.currentCache.setPinned(key, pinned);
      }
   }
   /**
    * Plain download: no overwrite, no autoplay.
    */
   public final boolean download(String key)
   {
      return this.downloadItem(key, false, false, null);
   }
   /**
    * Returns true when the key is already pending, a download was started, or the file is already
    * present. It returns false for a null or empty key, no current map, or no connection. For
    * example, a cached key whose file exists becomes READY and gets ALREADY_IN_CACHE; if its file
    * is gone and the device is online, it is downloaded again.
    */
   public final boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
   {
      boolean result = false;
      // A key already being downloaded reports success without starting a second download, so
      // repeated requests do not stack.
      if(this.isPending(key))
      {
         result = true;
      }
      else
      {
         if(this.currentCache != null)
         {
            if(key != null && key.length() > 0)
            {
               // overwrite forces a new download even for a cached key.
               if(overwrite || ! this.currentCache.isCached(key))
               {
                  // Checked before any state changes, so an offline request leaves the item's
                  // status as it was.
                  if(ConnectivityChecker.isOnline())
                  {
                     this.currentCache.setStatus(key, CacheItem.CacheItemStatus.QUEUED);
                     result = true;
                     // Creates the cache directory if needed. The result is ignored, since mkdirs
                     // returns false when the directory already exists.
                     new File(this.currentCache.getDirectory()).mkdirs();
                     // A fresh path is created and stored in the map; the intent then reads it
                     // back through getPath.
                     String path = this.currentCache.createPath(key);
                     this.currentCache.setPath(key, path);
                     Intent serviceIntent = new Intent(this, FileDownloader.class)
                              .putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FROM_URI", key)
                              .putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.TO_PATH", this.currentCache.getPath(key))
                              .putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.ACCEPT_HEADER", "audio/*")
                              .putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.AUTOPLAY", autoplay)
                              .putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.AUDIO_CACHE_FILENAME", this.currentFileName)
                              .putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.TIMESTAMP", System.currentTimeMillis())
                     ;
                     if(autoplayIntent != null)
                     {
                        serviceIntent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                     }
                     // The downloader always gets OVERWRITE false; the overwrite argument only
                     // decides, above, whether a cached key is downloaded again.
                     serviceIntent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.OVERWRITE", false);
                     
                     ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                     unacceptableMimeTypes.add("text/html");
                     serviceIntent.putStringArrayListExtra("com.bramemex.takbiranidulfitrimp3offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                     // One increment per started download, matched by one decrement in a finish,
                     // cancel or error receiver for this key.
                     this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
                     this.startService(serviceIntent);
                     // Recorded as pending once the downloader has been started, so the next
                     // request for this key returns early.
                     this.trackPending(key);
                  }
                  else
                  {
                     result = false;
                  }
               }
               else
               {
                  // The map can still list a key after its file was removed from disk, so the file
                  // is checked before the key counts as already cached.
                  String path = this.currentCache.getPath(key);
                  File f = new File(path);
                  if(f.exists())
                  {
                     this.currentCache.setStatus(key, CacheItem.CacheItemStatus.READY);
                     result = true;
                     this.broadcastAlreadyInCache(key, path);
                  }
                  else
                  {
                     // file's missing?

                     if(ConnectivityChecker.isOnline())
                     {
                        // Same start sequence as the uncached branch, with a new path replacing
                        // the missing file's path.
                        this.currentCache.setStatus(key, CacheItem.CacheItemStatus.QUEUED);
                        result = true;
                        new File(this.currentCache.getDirectory()).mkdirs();
                        path = this.currentCache.createPath(key);
                        this.currentCache.setPath(key, path);

                        Intent serviceIntent = new Intent(this, FileDownloader.class)
                                 .putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FROM_URI", key)
                                 .putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.TO_PATH", this.currentCache.getPath(key))
                                 .putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.ACCEPT_HEADER", "audio/*")
                                 .putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.AUTOPLAY", autoplay)
                                 .putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.AUDIO_CACHE_FILENAME", this.currentFileName)
                                 .putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.TIMESTAMP", System.currentTimeMillis())
                        ;
                        if(autoplayIntent != null)
                        {
                           serviceIntent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        serviceIntent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.OVERWRITE", false);
                        
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        serviceIntent.putStringArrayListExtra("com.bramemex.takbiranidulfitrimp3offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                        this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
                        this.startService(serviceIntent);
                        this.trackPending(key);
                     }
                     else
                     {
                        result = false;
                     }
                  }
               }
            }
            else
            {
               result = false;
            }
         }
         else
         {
            result = false;
         }
      }
      return result;
   }
   /**
    * Removes the downloaded file of a cached key. It returns true when the key is cached, even if
    * no file or path is found. It returns false for no map, an empty key, no connection, or an
    * uncached key. fileName here is a cache key.
    */
   public final boolean deleteItem(final String fileName)
   {
      boolean result = false;
      if(this.currentCache != null)
      {
         if(fileName != null && fileName.length() > 0)
         {
            if(ConnectivityChecker.isOnline())
            {
               if(this.currentCache.isCached(fileName))
               {
                  final String path = this.currentCache.getPath(fileName);
                  if(path != null && path.length() > 0)
                  {
                     File f = new File(path);
                     if(f.exists())
                     {
                        // FileDeleteTask deletes the file off the calling thread; the callback
                        // runs later and reads currentCache at that time, not at the time of this
                        // call.
                        FileDeleteTask deleteTask = new FileDeleteTask(deleted ->
                           {
                              if(deleted)
                              {
                                 // Unpins the item and sets it back to READY only after the file
                                 // is confirmed gone.
                                 currentCache.setPinned(fileName, false);
                                 currentCache.setStatus(fileName, CacheItem.CacheItemStatus.READY);
                                 broadcastDeleted(fileName, path);
                              }
                              else
                              {
                                 broadcastErrorFor(fileName, getString(R.string.unable_to_delete_file, path));
                              }
                           }
                           )
                        ;
                        deleteTask.execute(path);
                     }
                     else
                     {
                        // The file is already gone, so the item state is reset right away, with no
                        // DELETED broadcast.
                        this.currentCache.setPinned(fileName, false);
                        this.currentCache.setStatus(fileName, CacheItem.CacheItemStatus.READY);
                     }
                  }

                  result = true;
               }
            }
         }
      }
      return result;
   }
   
   /**
    * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
    * tagged with another map's file name. Only keys pending here change the foreground count.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if("com.bramemex.takbiranidulfitrimp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action))
         {
            String key = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.KEY");
            if(key != null && key.length() > 0)
            {
               String path = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.PATH");
               
               // send the autoplay PendingIntent once the download is complete
               boolean autoplay = intent.getBooleanExtra("com.bramemex.takbiranidulfitrimp3offline.extra.AUTOPLAY", false);
               if(autoplay)
               {
                  PendingIntent pendingIntent = intent.getParcelableExtra("com.bramemex.takbiranidulfitrimp3offline.extra.AUTOPLAY_INTENT");
                  if(pendingIntent != null)
                  {
                     try
                     {
                        // A CanceledException means the PendingIntent's owner cancelled it; it is
                        // ignored, so the download bookkeeping below still runs.
                        pendingIntent.send();
                     }
                     catch(PendingIntent.CanceledException e)
                     {
                     }
                  }
               }

               if(AudioCacheService.this.isPending(key))
               {
                  // Emptying the set puts it back to null, which isPending and the other readers
                  // expect.
                  AudioCacheService.this.pendingDownloads.remove(key);
                  if(AudioCacheService.this.pendingDownloads.isEmpty())
                  {
                     AudioCacheService.this.pendingDownloads = null;
                  }
                  // Broadcast in both branches; only pending keys change the count.
                  AudioCacheService.this.broadcastDownloaded(key, path);

                  // Matches the increment made when the download started. At zero the map is
                  // saved, then stopForeground(true) removes the notification.
                  AudioCacheService.this.foregroundCount--;
                  if(AudioCacheService.this.foregroundCount <= 0)
                  {
                     AudioCacheService.this.foregroundCount = 0;
                     AudioCacheService.this.saveCurrent();
                     AudioCacheService.this.stopForeground(true);
                  }
               }
               else
               {
                  AudioCacheService.this.broadcastDownloaded(key, path);
               }
            }
         }
         else  if("com.bramemex.takbiranidulfitrimp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
         {
            // A cancelled update only ends the bookkeeping for a pending key; no event is
            // broadcast.
            String key = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.KEY");
            if(key != null && key.length() > 0)
            {
               if(AudioCacheService.this.isPending(key))
               {
                  AudioCacheService.this.pendingDownloads.remove(key);
                  if(AudioCacheService.this.pendingDownloads.isEmpty())
                  {
                     AudioCacheService.this.pendingDownloads = null;
                  }

                  AudioCacheService.this.foregroundCount--;
                  if(AudioCacheService.this.foregroundCount <= 0)
                  {
                     AudioCacheService.this.foregroundCount = 0;
                     AudioCacheService.this.saveCurrent();
                     AudioCacheService.this.stopForeground(true);
                  }
               }
            }
         }
         else if("com.bramemex.takbiranidulfitrimp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action))
         {
            // Same bookkeeping as a cancel; no error is broadcast here.
            String key = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.KEY");
            if(key != null && key.length() > 0)
            {
               if(AudioCacheService.this.isPending(key))
               {
                  AudioCacheService.this.pendingDownloads.remove(key);
                  if(AudioCacheService.this.pendingDownloads.isEmpty())
                  {
                     AudioCacheService.this.pendingDownloads = null;
                  }

                  AudioCacheService.this.foregroundCount--;
                  if(AudioCacheService.this.foregroundCount <= 0)
                  {
                     AudioCacheService.this.foregroundCount = 0;
                     AudioCacheService.this.saveCurrent();
                     AudioCacheService.this.stopForeground(true);
                  }
               }
            }
         }
      }
   }//class AudioCacheUpdaterReceiver
   
   /**
    * Handles AudioCacheSaver results and ignores any broadcast whose FILENAME is not the save in
    * flight. Any ending frees savingFileName and starts a queued load, if there is one.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if("com.bramemex.takbiranidulfitrimp3offline.AudioCacheSaver.broadcast.SAVED".equals(action))
         {
            String fileName = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FILENAME");
            if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName))
            {
               // Stamping lastSaveTime makes isUnsaved false until the next status change.
               AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
               final Intent savedIntent = new Intent();
               savedIntent.setAction("com.bramemex.takbiranidulfitrimp3offline.AudioCache.broadcast.SAVED");
               savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               savedIntent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FILENAME", fileName);
               AudioCacheService.this.broadcaster.sendBroadcast(savedIntent);
               // Freed so a later save of the same name can start.
               AudioCacheService.this.savingFileName = "";
               
               if(AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0)
               {
                  AudioCacheService.this.loadFile(AudioCacheService.this.queuedFileName);
                  // Cleared after loadFile; loadFile has usually cleared it already when the names
                  // match.
                  AudioCacheService.this.queuedFileName = "";
               }
            }
         }
         else  if("com.bramemex.takbiranidulfitrimp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
         {
            String fileName = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FILENAME");
            if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName))
            {
               // Cancelled saves are reported with the generic CANCELLED broadcast; lastSaveTime
               // is unchanged, so the map still counts as unsaved.
               AudioCacheService.this.broadcastCancelled(fileName);
               AudioCacheService.this.savingFileName = "";
               
               if(AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0)
               {
                  AudioCacheService.this.loadFile(AudioCacheService.this.queuedFileName);
                  AudioCacheService.this.queuedFileName = "";
               }
            }
         }
         else if("com.bramemex.takbiranidulfitrimp3offline.AudioCacheSaver.broadcast.ERROR".equals(action))
         {
            String fileName = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FILENAME");
            if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName))
            {
               // A failed save leaves lastSaveTime unchanged, so the next saveCurrent tries again.
               AudioCacheService.this.broadcastGenericError();
               AudioCacheService.this.savingFileName = "";
               
               if(AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0)
               {
                  AudioCacheService.this.loadFile(AudioCacheService.this.queuedFileName);
                  AudioCacheService.this.queuedFileName = "";
               }
            }
         }
      }
   }//class AudioCacheSaverReceiver
   
   /**
    * Handles AudioCacheLoader results. A LOADED flagged MERGE_AND_DELETE folds another file's map
    * into the current one. A plain LOADED is applied only for currentFileName. Failures flagged
    * MERGE_AND_DELETE send no error broadcast.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if("com.bramemex.takbiranidulfitrimp3offline.AudioCacheLoader.broadcast.LOADED".equals(action))
         {
            String fileName = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FILENAME");
            if(fileName != null && fileName.length() > 0)
            {
               // Trace: with currentFileName "b" and a merge load of "a", the map registered for
               // "a" takes over the current map, becomes current, and is registered under "b".
               // File "a" is deleted and marked not found, and "a" is dropped from the registry.
               if(intent.getBooleanExtra("com.bramemex.takbiranidulfitrimp3offline.extra.MERGE_AND_DELETE", false))
               {
                  // merge the loaded map into the current one, then delete its file and forget it
                  boolean loaded = false;
                  // Skips merging the current file into itself.
                  if( ! fileName.equals(AudioCacheService.this.currentFileName))
                  {
                     AudioCacheMap newCache = AudioCacheService.getCacheFor(fileName);
                     if(newCache != null)
                     {
                        newCache.deleteListener = AudioCacheService.this.deleteListener;
                        newCache.statusListener = AudioCacheService.this.cacheStatusListener;

                        if(newCache != AudioCacheService.this.currentCache)
                        {
                           if(AudioCacheService.this.currentCache != null)
                           {
                              // Skipped when there is no current map, in which case the loaded map
                              // is adopted unchanged.
                              newCache.takeOver(AudioCacheService.this.currentCache);
                           }
                        }

                        AudioCacheService.this.currentCache = newCache;
                        // Registered under the current name, so the next save of that name writes
                        // the merged map.
                        AudioCacheService.registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.currentCache);

                        // getFileStreamPath resolves the name inside the app's private files
                        // directory.
                        File f = AudioCacheService.this.getFileStreamPath(fileName);
                        final String path = f.getAbsolutePath();
                        if(f.exists())
                        {
                           FileDeleteTask deleteTask = new FileDeleteTask(deleted ->
                              {
                              }
                              )
                           ;
                           // The delete result is ignored.
                           deleteTask.execute(path);
                        }
                        // Recorded so isNotFound reports this name as gone after its file was
                        // merged away.
                        AudioCacheService.markNotFound(AudioCacheService.this, fileName);

                        if(AudioCacheService.cacheMaps != null)
                        {
                           // Entry dropped so the merged-away name no longer resolves to a map.
                           AudioCacheService.cacheMaps.remove(fileName);
                        }

                        loaded = true;
                     }
                  }

                  if(loaded)
                  {
                     // Stamped so the merged map counts as unsaved and is written on the next
                     // saveCurrent.
                     AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                     AudioCacheService.this.broadcastLoaded(fileName);
                  }
               }
               else if(fileName.equals(AudioCacheService.this.currentFileName))
               {
                  // A load of the current name adopts the registered map; merge true lets it take
                  // over the map used so far, when the two differ.
                  AudioCacheService.this.switchCache(fileName, true);

                  if(fileName.equals(AudioCacheService.this.queuedFileName))
                  {
                     AudioCacheService.this.queuedFileName = "";
                  }

                  AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                  AudioCacheService.this.broadcastLoaded(fileName);
                  // Cleared only after the map is adopted, so the same name can be loaded again.
                  AudioCacheService.this.loadingFileName = "";
               }
            }
         }
         else  if("com.bramemex.takbiranidulfitrimp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
         {
            String fileName = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FILENAME");
            // Only the load in flight is reported, and clearing its name lets it be retried.
            if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName))
            {
               AudioCacheService.this.broadcastCancelled(fileName);
               AudioCacheService.this.loadingFileName = "";
            }
         }
         else if("com.bramemex.takbiranidulfitrimp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
         {
            String fileName = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FILENAME");
            // In merge mode a missing file is only recorded, not reported as an error.
            if(intent.getBooleanExtra("com.bramemex.takbiranidulfitrimp3offline.extra.MERGE_AND_DELETE", false))
            {
               AudioCacheService.markNotFound(AudioCacheService.this, fileName);
            }
            else
            {
               if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName))
               {
                  // A plain load of a missing file reports a generic error and frees the name.
                  AudioCacheService.this.broadcastGenericError();
                  AudioCacheService.this.loadingFileName = "";
               }
            }
         }
         else if("com.bramemex.takbiranidulfitrimp3offline.AudioCacheLoader.broadcast.ERROR".equals(action))
         {
            // Errors from merge loads are dropped with no broadcast; plain load errors are
            // reported only for the load in flight.
            if( ! intent.getBooleanExtra("com.bramemex.takbiranidulfitrimp3offline.extra.MERGE_AND_DELETE", false))
            {
               String fileName = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FILENAME");
               if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName))
               {
                  AudioCacheService.this.broadcastGenericError();
                  AudioCacheService.this.loadingFileName = "";
               }
            }
         }
      }
   }//class AudioCacheLoaderReceiver
   
   /**
    * These queries read the current map and fall back to a neutral value (false, "" or
    * CacheItem.empty()) while the map is null.
    */
   public final boolean isCached(String key)
   {
      boolean result = false;
      if(this.currentCache != null)
      {
         result = this.currentCache.isCached(key);
      }
      return result;
   }
   public final boolean containsItem(String key)
   {
      boolean result = false;
      if(this.currentCache != null)
      {
         result = this.currentCache.contains(key);
      }
      return result;
   }
   /**
    * Falls back to CacheItem.empty() when there is no current map.
    */
   public final CacheItem getItem(String key)
   {
      CacheItem result;
      if(this.currentCache != null)
      {
         result = this.currentCache.getItem(key);
      }
      else
      {
         result = CacheItem.empty();
      }
      return result;
   }
   public final String getCacheDirectory()
   {
      String result = "";
      if(this.currentCache != null)
      {
         result = this.currentCache.getDirectory();
      }
      return result;
   }
   public final String getItemPath(String key)
   {
      String result = "";
      if(this.currentCache != null)
      {
         result = this.currentCache.getPath(key);
      }
      return result;
   }
   public final String getItemFileName(String key)
   {
      String result = "";
      if(this.currentCache != null)
      {
         result = this.currentCache.getFileName(key);
      }
      return result;
   }
   
   @Override
   public void onDestroy()
   {
      // Receivers are unregistered first, so no broadcast can reach a service that is being torn
      // down.
      if(this.downloaderReceiver != null)
      {
         this.broadcaster.unregisterReceiver(this.downloaderReceiver);
         this.downloaderReceiver = null;
      }

      if(this.saverReceiver != null)
      {
         this.broadcaster.unregisterReceiver(this.saverReceiver);
         this.saverReceiver = null;
         // savingFileName is reset here, so the saveCurrent below is not skipped as a duplicate of
         // an earlier save of the current name.
         this.savingFileName = "";
      }

      if(this.loaderReceiver != null)
      {
         this.broadcaster.unregisterReceiver(this.loaderReceiver);
         this.loaderReceiver = null;
         this.loadingFileName = "";
      }

      if(this.updaterReceiver != null)
      {
         this.broadcaster.unregisterReceiver(this.updaterReceiver);
         this.updaterReceiver = null;
      }

      // Saves only if something changed since the last confirmed save.
      this.saveCurrent();
      
      if(this.currentCache != null)
      {
         // The map can stay reachable through the static registry after this service is gone, so
         // its listeners are detached and it no longer calls back into this instance.
         this.currentCache.statusListener = null;
         this.currentCache.deleteListener = null;
      }
      this.currentCache = null;
      
      super.onDestroy();
   }
   @Override
   public void onLowMemory()
   {
      super.onLowMemory();
   }

   @Override
   public void onTaskRemoved(Intent rootIntent)
   {
      super.onTaskRemoved(rootIntent);
   }
   
   /**
    * Returning true makes the system call onRebind, not onBind, when clients bind again later.
    */
   @Override
   public boolean onUnbind(Intent intent)
   {
      return true;
   }

   /**
    * Creates the set on first use. A key added twice is stored once, so each key counts as pending
    * at most once.
    */
   private void trackPending(String key)
   {
      if(this.pendingDownloads == null)
      {
         this.pendingDownloads = new ArraySet<>();
      }
      this.pendingDownloads.add(key);
   }
   
   private FileDownloaderReceiver downloaderReceiver;
   /**
    * Handles every FileDownloader broadcast. A broadcast changes the current map when its
    * AUDIO_CACHE_FILENAME tag equals currentFileName or the current map already contains the key.
    * A DOWNLOADED tagged for another name is also passed on to AudioCacheUpdater.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         final String intentAudioCacheFileName = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.AUDIO_CACHE_FILENAME");
         // False for an untagged broadcast, and for downloads started under a map that is no
         // longer current.
         boolean isForThisPlaylist = intentAudioCacheFileName != null && intentAudioCacheFileName.equals(AudioCacheService.this.currentFileName);
         
         if("com.bramemex.takbiranidulfitrimp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action))
         {
            String key = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FROM_URI");
            if(key != null && key.length() > 0)
            {
               if(isForThisPlaylist || AudioCacheService.this.currentCache.contains(key))
               {
                  String path = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.TO_PATH");
                  AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADING);

                  // Marks the key pending, so a later downloadItem for it returns true without
                  // starting another download.
                  AudioCacheService.this.trackPending(key);
                  final Intent downloadingIntent = new Intent();
                  downloadingIntent.setAction("com.bramemex.takbiranidulfitrimp3offline.AudioCache.broadcast.DOWNLOADING");
                  downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  downloadingIntent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FROM_URI", key);
                  downloadingIntent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.TO_PATH", path);
                  AudioCacheService.this.broadcaster.sendBroadcast(downloadingIntent);
               }
            }
         }
         if("com.bramemex.takbiranidulfitrimp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action))
         {
            String key = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FROM_URI");
            if(key != null && key.length() > 0)
            {
               if(isForThisPlaylist || AudioCacheService.this.currentCache.contains(key))
               {
                  String path = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.TO_PATH");
                  // Pinned before the status change, so listeners reacting to DOWNLOADED already
                  // see the item pinned.
                  AudioCacheService.this.currentCache.setPinned(key, true);
                  AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);

                  // send the autoplay PendingIntent once the download is complete
                  boolean autoplay = intent.getBooleanExtra("com.bramemex.takbiranidulfitrimp3offline.extra.AUTOPLAY", false);
                  if(autoplay)
                  {
                     PendingIntent pendingIntent = intent.getParcelableExtra("com.bramemex.takbiranidulfitrimp3offline.extra.AUTOPLAY_INTENT");
                     if(pendingIntent != null)
                     {
                        try
                        {
                           pendingIntent.send();
                        }
                        catch(PendingIntent.CanceledException e)
                        {
                        }
                     }
                  }

                  // Counted when tagged for the current map, or otherwise when the key is pending.
                  // For example, a download tagged "b" while "b" is current is counted even if the
                  // key was never tracked as pending.
                  boolean decrementForegroundCount = isForThisPlaylist;
                  if( ! decrementForegroundCount)
                  {
                     decrementForegroundCount = AudioCacheService.this.isPending(key);
                  }

                  // The key leaves the pending set whether or not it was counted.
                  if(AudioCacheService.this.pendingDownloads != null)
                  {
                     AudioCacheService.this.pendingDownloads.remove(key);
                     if(AudioCacheService.this.pendingDownloads.isEmpty())
                     {
                        AudioCacheService.this.pendingDownloads = null;
                     }
                  }

                  AudioCacheService.this.broadcastDownloaded(key, path);
                  if(decrementForegroundCount)
                  {
                     AudioCacheService.this.foregroundCount--;
                     if(AudioCacheService.this.foregroundCount <= 0)
                     {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                     }
                  }
               }

               // Results for another map's file are handed to AudioCacheUpdater with the tag, key
               // and path; its outcome comes back through AudioCacheUpdaterReceiver. A key in the
               // current map but tagged elsewhere gets both treatments.
               if( ! isForThisPlaylist)
               {
                  String path = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.TO_PATH");
                  if(intentAudioCacheFileName != null && intentAudioCacheFileName.length() > 0 &&
                     key != null && key.length() > 0 &&
                     path != null && path.length() > 0)
                  {
                     Intent updaterService = new Intent("com.bramemex.takbiranidulfitrimp3offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                     // Copies every downloader extra first, so AUTOPLAY and AUTOPLAY_INTENT travel
                     // with the request.
                     updaterService.putExtras(intent.getExtras());
                     updaterService.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.AUDIO_CACHE_FILENAME", intentAudioCacheFileName);
                     updaterService.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.KEY", key);
                     updaterService.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.PATH", path);

                     // Started as a foreground service, so it may start even while the app is in
                     // the background on Android 8 and later.
                     ContextCompat.startForegroundService(AudioCacheService.this, updaterService);
                  }
               }
            }
         }
         else  if("com.bramemex.takbiranidulfitrimp3offline.FileDownloader.broadcast.PROGRESS".equals(action))
         {
            String key = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FROM_URI");
            if(key != null && key.length() > 0)
            {
               if(isForThisPlaylist || AudioCacheService.this.currentCache.contains(key))
               {
                  long progressBytes = intent.getLongExtra("com.bramemex.takbiranidulfitrimp3offline.extra.PROGRESS_BYTES", 0L);
                  long totalBytes = intent.getLongExtra("com.bramemex.takbiranidulfitrimp3offline.extra.TOTAL_BYTES", 0L);
                  Notification notification;
                  String path = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.TO_PATH");

                  String fileName = "";
                  if(path != null)
                  {
                     // The notification shows the last path segment, checking '/' first and then
                     // '\'. For example, "/data/a/track.mp3" shows "track.mp3", and a path with no
                     // separator is shown whole.
                     int lastPathSeparatorIndex = path.lastIndexOf('/');
                     if(lastPathSeparatorIndex < 0)
                     {
                        lastPathSeparatorIndex = path.lastIndexOf('\\');
                     }
                     fileName = path;
                     if(lastPathSeparatorIndex >= 0)
                     {
                        fileName = path.substring(lastPathSeparatorIndex + 1);
                     }
                  }
                  // Both byte counts are cast to int for setProgress, with total as the maximum
                  // and progress as the current value.
                  notification = AudioCacheService.this.getNotificationBuilder()
                           .setContentText(fileName)
                           .setProgress((int) totalBytes, (int) progressBytes, false)
                           .build();

                  // Posted under the same id as the foreground notification, so it replaces that
                  // notification in place.
                  AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
               }
            }
         }
         else  if("com.bramemex.takbiranidulfitrimp3offline.FileDownloader.broadcast.CANCELLED".equals(action))
         {
            String key = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FROM_URI");
            if(key != null && key.length() > 0)
            {
               if(isForThisPlaylist || AudioCacheService.this.currentCache.contains(key))
               {
                  // The item is marked CANCELLED even when the download was not counted here.
                  AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheItemStatus.CANCELLED);
                  
                  // Same counting rule as DOWNLOADED: tagged for the current map, or pending.
                  if(isForThisPlaylist || AudioCacheService.this.isPending(key))
                  {
                     if(AudioCacheService.this.pendingDownloads != null)
                     {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if(AudioCacheService.this.pendingDownloads.isEmpty())
                        {
                           AudioCacheService.this.pendingDownloads = null;
                        }
                     }
                     AudioCacheService.this.foregroundCount--;
                     if(AudioCacheService.this.foregroundCount <= 0)
                     {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                     }
                  }
               }
            }
         }
         else if("com.bramemex.takbiranidulfitrimp3offline.FileDownloader.broadcast.ERROR".equals(action))
         {
            String key = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FROM_URI");
            if(key != null && key.length() > 0)
            {
               if(isForThisPlaylist || AudioCacheService.this.currentCache.contains(key))
               {
                  // The item is marked ERROR before anything is reported.
                  AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheItemStatus.ERROR);

                  String errorMessage = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.ERROR_MESSAGE");
                  // A message from the downloader is sent with the key; without one, the generic
                  // error is broadcast.
                  if(errorMessage != null && errorMessage.length() > 0)
                  {
                     AudioCacheService.this.broadcastErrorFor(key, errorMessage);
                  }
                  else
                  {
                     AudioCacheService.this.broadcastGenericError();
                  }
                  
                  // Same counting rule as DOWNLOADED and CANCELLED, so a failed download also ends
                  // its foreground count.
                  if(isForThisPlaylist || AudioCacheService.this.isPending(key))
                  {
                     if(AudioCacheService.this.pendingDownloads != null)
                     {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if(AudioCacheService.this.pendingDownloads.isEmpty())
                        {
                           AudioCacheService.this.pendingDownloads = null;
                        }
                     }
                     AudioCacheService.this.foregroundCount--;
                     if(AudioCacheService.this.foregroundCount <= 0)
                     {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                     }
                  }
               }
            }
         }
      }
   }//class FileDownloaderReceiver
}
