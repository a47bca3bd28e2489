/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome to the app by local broadcast. onHandleIntent picks a path by action: LOAD reads a file
 * through a Playlist.Serializer and checks its age, EXPAND builds a larger playlist from four
 * string-array resources through a Playlist.Expander seeded from the current playlist, and SAVE
 * writes the current playlist out. The playlist lives in a static field shared with other classes.
 * Every status change goes both to a volatile field and to private SharedPreferences, so other
 * components can poll it with the static read helpers. Cancel requests arrive through
 * onStartCommand on the main thread, which flags the active loader or expander; the worker checks
 * those flags after each stage.
 */
package com.bramemex.takbiranidulfitrimp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio596160_PlaylistManager extends IntentService {
    // --- Constants ---
    private static final String PREFIX = "com.bramemex.takbiranidulfitrimp3offline.Audio596160.PlaylistManager.";
    // Extras use a prefix without the "Audio596160" part.
    private static final String EXTRA_PREFIX = "com.bramemex.takbiranidulfitrimp3offline.PlaylistManager.";
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Applies only when a LOAD intent has no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 1 day
    private static final String PREF_PLAYLIST_MANAGER = "com.bramemex.takbiranidulfitrimp3offline.Audio596160.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // --- Members ---

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the serializer for a load and also for a save, since savePlaylist replaces it;
     * onDestroy checks the status to tell which kind it holds.
     */
    private volatile Playlist.Serializer loader;
    private volatile Playlist.Expander expander;
    /**
     * Only ever set to true, in onStartCommand, so once a cancel arrives every later LOAD or
     * EXPAND on this instance reports a cancelled outcome.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives each service instance; an IntentService stops itself once
     * its queue is empty, and its instance fields go with it.
     */
    private static Playlist currentPlaylist = null;

    public Audio596160_PlaylistManager() {
        super("Audio596160_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
     * when maxAgeMillis > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio596160_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent. valueOf expects an enum constant
     * name, which is what saveStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREF_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREF_STATUS)) {
                String statusStr = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers need no running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** True iff the status is LOADING or EXPANDING. */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** True iff the status is SAVING or EXPANDING. */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this manager, so the service must be created before
        // any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending or running load by writing its state directly. The SAVING check leaves
        // a save's serializer, which also sits in loader, untouched.
        if (this.status != PlaylistStatus.SAVING
                && this.loader != null
                && (this.loader.state == Playlist.Serializer.State.PENDING
                        || this.loader.state == Playlist.Serializer.State.RUNNING)) {
            // cancel a load that is still pending or running.
            this.loader.state
                    = Playlist.Serializer.State.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.Expander.State.PENDING
                || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so pollers see activity even
                // when the request then fails.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // A cancelled expander left from an earlier EXPAND on this instance also
                    // counts as an interruption here.
                    boolean weWereInterrupted = cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled());
                    if (weWereInterrupted) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful load; a stale,
                            // missing or failed file leaves the previous one in place.
                            Audio596160_PlaylistManager.currentPlaylist = loadedPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason for the null result: STALE, NOT_FOUND or
                            // ERROR_LOADING. If the serializer ends in its FAILED state, the
                            // status stays LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist = Audio596160_PlaylistManager.currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;
                    String originalPlaylistId = originalPlaylist.playlistId;
                    String[] filenames;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    // All four resource IDs are required. A missing extra defaults to 0, which is
                    // not a valid resource ID, so getStringArray would throw
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the save flag set passes
                    // here. savePlaylist then rejects it, and an ERROR_SAVING broadcast follows
                    // the EXPANDED one.
                    boolean wantToSaveAfterExpanding = ((!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Checked before any work so that a cancel already flagged skips building the
                    // expanded playlist.
                    boolean weWereCancelled = cancelled;
                    if (weWereCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.playlistId);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.Expander(originalPlaylist.playlistId,
                                    originalPlaylist.title);
                            filenames = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            // Copies the track, repeat, shuffle and position settings, so the
                            // expanded playlist resumes where the original stood.
                            expander.currentTrack = originalPlaylist.currentTrack;
                            expander.repeatMode = originalPlaylist.repeatMode;
                            expander.shuffleMode = originalPlaylist.shuffleMode;
                            expander.playbackPosition
                                    = originalPlaylist.playbackPosition;
                            expandedPlaylist = expander.addTracks(filenames, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                    // Checked again after building, because onStartCommand can cancel the expander
                    // while addTracks or build runs.
                    weWereCancelled = (expander != null && expander.isCancelled());
                    if (weWereCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // swapped for it.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio596160_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                        broadcastManager.sendBroadcast(broadcast);
                        if (wantToSaveAfterExpanding) {
                            // The save moves the status on from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none was loaded, savePlaylist records
                // ERROR_SAVING.
                Playlist playlistToSave = Audio596160_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
            // ACTION_CANCEL is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the loader or expander while the worker is still busy with them.
        if (intent != null && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.Serializer.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service runs onDestroy, which also ends the IntentService worker
            // looper, so intents still queued are dropped. The cancel intent itself, queued by the
            // super call below, matches no branch in onHandleIntent.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // --- Private Methods ---

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;
        loader = new Playlist.Serializer();
        try {
            // Taken before loading, so the time spent reading the file does not add to the
            // computed age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && loader.state != Playlist.Serializer.State.FAILED) {
                long ageMillis = now - loader.timestamp;
                // Example: max age 86,400,000 and a timestamp two days old give an age of
                // 172,800,000, which is stale, so the method returns null. A negative age, from a
                // timestamp in the future, is also treated as stale.
                if (maxAgeMillis > 0
                        && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    newPlaylist = new Playlist(this.loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the new playlist here, before the caller installs it as
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Any of these three cases records ERROR_SAVING without touching the loader field.
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A fresh serializer built from the playlist replaces the loader; because status is
            // SAVING, onDestroy will not cancel it.
            loader = new Playlist.Serializer(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory field and the persisted copy together, so the field and readStatus
     * agree once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void saveStatus(String prefName, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit writes synchronously, so the stored status is in place before the next
                // step of the worker runs.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers which operation failed and how; the filename and playlist ID
        // are added only when known.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent only after Serializer.save returns without an IOException.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
}
