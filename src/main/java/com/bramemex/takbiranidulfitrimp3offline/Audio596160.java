/*
 * Runs one audio playlist screen. It builds or loads the track list, shows it in a RecyclerView
 * under a bar of playback controls, and passes taps, menu choices and context-menu actions to a
 * bound AudioService and AudioCacheService, either by direct calls or by started intents. The
 * services answer through local broadcasts, which the inner receivers turn into UI updates. A
 * playlist manager service loads, expands and saves the playlist file and hands each result over
 * through Audio596160_PlaylistManager's current-playlist slot. Receivers are registered in
 * onStart, and onStop unregisters them and unbinds both services, so most code first checks
 * audioService and audioCacheService for null. The playlist field, shared with the service when
 * both match, drives the list rows, autoplay, cache syncing and the mode indicators, while shuffle
 * and repeat modes persist in shared preferences.
 */
package com.bramemex.takbiranidulfitrimp3offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the view click listener for the control bar and the adapter's item-click and
 * context-menu callbacks. All state lives in instance fields that the service connections,
 * receivers and the background CacheSyncTask read and write.
 */
public class Audio596160
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnContextMenuListener {

    // ================================================================================
    // Constants
    // ================================================================================

    private static final long AUTO_EXPAND_TIMEOUT = 24*60*60*1000L;

    /**
     * Ids for managed dialogs passed to showDialog and removeDialog. onCreateDialog builds each
     * dialog once, and onPrepareDialog fills it every time it is shown.
     */
    private static final int DLG_TRACK_INFO = 2;
    /**
     * Progress dialog shown while track metadata is fetched; onPrepareDialog for this id is what
     * starts the fetch task.
     */
    private static final int DLG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone request.
     */
    private static final int REQ_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids, with the list position carried as the item id. SET_RINGTONE,
     * SET_NOTIFICATION_SOUND and SET_ALARM_SOUND are also passed to requestPermissions as request
     * codes, so onRequestPermissionsResult switches on these same values to pick the sound type.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    /**
     * SHARE builds a plain-text ACTION_SEND from buildDescription for the chosen row.
     */
    private static final int SHARE = 4;
    /**
     * TRACK_INFO opens the progress dialog and then the track info dialog for the chosen row.
     */
    private static final int TRACK_INFO = 6;
    /**
     * The three remote-item groups start, queue or cancel a download of the item's URI through the
     * cache service or its intents.
     */
    private static final int REMOTE_ITEM_DOWNLOAD = 11;
    private static final int REMOTE_ITEM_QUEUE_DOWNLOAD = 12;
    private static final int REMOTE_ITEM_CANCEL_DOWNLOAD = 13;
    /**
     * PLAY_TRACK and PLAY_AUDIO_STREAM share one case in onContextItemSelected and both call
     * playTrack.
     */
    private static final int PLAY_TRACK = 14;
    private static final int PLAY_AUDIO_STREAM = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int RESET = 18;
    /**
     * DELETE_FROM_CACHE removes the item's cache entry through the bound service, or through a
     * DELETE intent when none is bound.
     */
    private static final int DELETE_FROM_CACHE = 19;

    // ================================================================================
    // Static data
    // ================================================================================

    private static boolean sFirstLaunch = true;

    /**
     * Static, so every instance of this activity shares it; used only by isParentReachable here.
     */
    private static AndromoActivity.Helper sHelper = new AndromoActivity.Helper();

    // ================================================================================
    // Member data
    // ================================================================================

    int toolbarThemeId = -1;

    /**
     * Swatch color from onToolbarSwatchReady, painted as the music-controls background.
     */
    private int toolbarColor;

    /**
     * -1 means no request is pending. Otherwise holds SET_RINGTONE, SET_NOTIFICATION_SOUND or
     * SET_ALARM_SOUND while a permission dialog or the settings screen is open. Every outcome path
     * (grant, denial, cancel, result) resets it to -1.
     */
    private int pendingPermissionRequest = -1;

    /**
     * Playlist position that the pending sound request applies to; -1 when none is pending. Read
     * back in onRequestPermissionsResult and onActivityResult.
     */
    private int pendingItemIndex = -1;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. onServiceDisconnected
     * leaves it set, so serviceBound is the flag for an active connection.
     */
    private AudioService audioService;

    /**
     * Each receiver field is non-null only while registered. onStart registers a receiver only
     * when its field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when the cache service connects. Also read by CacheSyncTask on its background thread.
     */
    private AudioCacheService audioCacheService;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created in onCreate. Every receiver here is registered with it, so they only hear broadcasts
     * sent within this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Compared with
     * the no_track string to decide whether a new title may replace it, and saved across
     * recreation.
     */
    private String statusText;

    /**
     * Reloaded from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True while the track info dialog is open. The dialog's OK and cancel listeners clear it, and
     * onCreate uses it to load the saved playlist with a zero max age.
     */
    boolean showingTrackInfo;

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause, prev and next icons and for the title and time texts.
     * applyThemeColors replaces this starting value.
     */
    private int activeIconColor = -536870913;

    /**
     * Tint for the shuffle and repeat indicators when their mode is off. Blended from the toolbar
     * theme in applyThemeColors.
     */
    private int inactiveIconColor = -536870913;

    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * serviceBinding marks a bindService call already made, so onStart does not bind a second time
     * before the connection arrives.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Set on cache service connection and cleared on disconnection or in onStop, which unbinds
     * only when it is true.
     */
    private boolean cacheServiceBound;

    /**
     * Feature switches for the context menu. onCreateContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks it again.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; when false, it removes
     * the item.
     */
    private boolean shareInActionBar = true;

    /**
     * Found lazily by id and set to null in onStop, so the next start looks it up again in the
     * current layout.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Text shown in the track info dialog. fillTrackInfo sets these fields, onSaveInstanceState
     * saves them, and onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState find the dialog's child
     * views through it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog's ScrollView. Saved on recreation, reset to 0 for newly
     * fetched info, and applied in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Holds the most recently started sync task so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Next visibility for the current-time view; the blink runnable flips it on each run.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread. showTrackInfo and
     * onPrepareDialog use it to run dialog work there after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Item whose info is being fetched. Non-null means a fetch is under way; it is saved as a
     * Parcelable so onCreate can see this after recreation.
     */
    AudioItem pendingItem;

    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    MetadataTask pendingTask;

    /**
     * URI checked by isNewHtml. A live item whose URI equals it skips the remote fetch and shows
     * empty metadata. volatile makes a write from any thread visible to the others.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isSaved reported a stored playlist. Gates loading and expanding in
     * onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * True only on a first creation that did not come from a notification. Cleared after the first
     * automatic play attempt in refreshAdapter or onServiceConnected.
     */
    private boolean autoPlayOnStart;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Assigned in onCreate before any method that calls getAdapter on it can run.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item. Null before the menu exists and whenever the menu drops the refresh
     * action.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when the refresh spinner should be showing but the menu item did not exist yet;
     * onCreateOptionsMenu replays it. Also saved across recreation.
     */
    private boolean refreshInProgress;

    /**
     * Whether the options menu keeps the refresh item. True only when a saved, expandable playlist
     * exists.
     */
    private boolean needRefreshAction;

    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Used once and
     * then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The playlist this screen shows. It may be the same object as the service's playlist once
     * onServiceConnected adopts a matching one.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingLoad;

    // ----------------------------------------
    // Service lifecycle
    // ----------------------------------------

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on connection: stores the service, redraws the playback UI, then reconciles
        // playlists and performs any pending autoplay. The UI refresh comes first so the seek bar
        // and buttons show the service's state before a new track starts.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceRef.get() may yield null, which is why every use below checks audioService
            // first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A connection to a service that is paused on this playlist starts the blinking time,
            // the same as a Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayState() == AudioService.PlayState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                // If the service has no playlist yet, send ours to it; otherwise use the service's
                // playlist when it matches ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted only when it matches ours. Both sides
                // then share one object, so current index and shuffle state stay in step; a
                // non-matching service playlist is left playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resets the service's queue position and turns off resume-on-load before
                        // any new play request.
                        audioService.queueIndex = 0;
                        audioService.setResumeOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced with ours, so play intents
                    // can index into it.
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setResumeOnLoad(false);
                }
                // An explicit track from the launching intent wins over starting at track 0. Both
                // flags are cleared, so autoplay happens at most once per launch. playTrack hands
                // our playlist to the service even when the service held a different one.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            // The indicators read modes from preferences, so they are correct even when no
            // playlist is loaded yet.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Runs CacheSyncTask once the shared cache file has loaded and the playlist is there. The
     * cache service's LOADED broadcast and the playlist manager's broadcasts call it again, so it
     * runs after whichever comes last.
     */
    private void startCacheSync() {
        // A loadingFileName equal to the shared cache file means that file is still loading. The
        // LOADED broadcast will call this method again once it finishes.
        if (playlist != null && audioCacheService != null
                && !"audio_cache.dat".equals(audioCacheService.loadingFileName)) {
            // A new task is made for each call because an AsyncTask instance can execute only
            // once. The activity reference is set before execute so doInBackground can read it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Runs on connection: moves the service onto the shared cache file, starts a merge of this
        // screen's own cache file into it, and attempts a cache sync.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Switch the service to the shared cache file, saving the previous one first.
            if (audioCacheService.currentCache != null) {
                // Example: an open cache named "x.dat" is saved and closed before switching to the
                // shared file with false. An open cache with a null or empty name switches
                // directly with true. When the shared file is already current, nothing happens.
                if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                    if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                        audioCacheService.switchCache("audio_cache.dat", true);
                    } else {
                        audioCacheService.saveCache(audioCacheService.currentFileName);
                        audioCacheService.closeCache(audioCacheService.currentFileName);
                        audioCacheService.switchCache("audio_cache.dat", false);
                    }
                }
            } else {
                // No cache is open yet, so the shared file is opened directly.
                audioCacheService.switchCache("audio_cache.dat", false);
            }

            // Merge this activity's own cache file into the shared one.
            // This activity's own cache file is merged into the shared one at most once, as
            // recorded by isNotFound. It is never merged into itself. The loader is asked to delete
            // the file after merging.
            if (!AudioCacheService.isNotFound(audioCacheService, "Audio596160_cache.dat")
                    && !"Audio596160_cache.dat".equals(audioCacheService.currentFileName)) {
                // The merge runs in AudioCacheLoader, started through the cache service's context
                // with the file name and the merge-and-delete flag.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FILENAME", "Audio596160_cache.dat");
                intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // May do nothing yet when the playlist is still loading or the shared file is still
            // being read; those events call startCacheSync again.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing cacheServiceBound stops onStop from unbinding a connection that is already
            // gone.
            cacheServiceBound = false;
            pendingLoad = null;
        }
    };

    // Blinks the current time while playback is paused.
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Applies the current flag and then flips it, so successive runs alternate visible
                // and invisible. resetTitleBlink forces the view back to VISIBLE.
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while a track plays. It re-posts itself only while isPlaying
     * is true, so it stops on its own after a pause or stop. refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 is the service's value for no position: the bar gets -1 and the text
                    // shows 0:00. Example: position 65000 is passed to TimeFormatter.format for
                    // the label.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio596160.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // ================================================================================
    // Private methods
    // ================================================================================

    private String buildDescription(AudioItem item) {
        // Builds the share text "title (artist, album, year) uri", leaving out empty parts, and
        // wraps it in the listening_to string. Example: title "T", artist "A", no album, year "Y"
        // and URI "u" give "T (A, Y) u". With no title only the URI is used, and a null item gives
        // an empty description inside the format.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one detail exists, and the
                // first detail present has no leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // hasUri decides whether the URI follows the title; a space separates them only
                // when the title is non-empty.
                if (item.hasUri()) {
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    description = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Sets a sound after making sure WRITE_EXTERNAL_STORAGE is granted. It first records the
     * request and item so permission callbacks can finish it later. If the permission is missing,
     * it either explains why in a confirm dialog or asks straight away, using requestType as the
     * request code. Once the permission is held it calls setRingtone with the matching
     * RingtoneManager type and clears the pending request.
     */
    private void handleSetRingtoneRequest(int requestType, int itemIndex) {
        pendingPermissionRequest = requestType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale path asks again only after the user confirms; requestPermissions then
            // reports to onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio596160.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel or any other button drops the pending request, so
                                        // no later callback acts on it.
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
                // Returns with the request still pending; the dialog listeners or
                // onRequestPermissionsResult finish or clear it.
                return;
            }
            // No explanation needed, we can request write file permission.
            ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            return;
        }
        // Any requestType other than the three SET_* values sets nothing and only clears the
        // pending state.
        switch (requestType) {
            case SET_RINGTONE:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_SOUND:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_SOUND:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Starts the playlist manager's LOAD action on this screen's playlist JSON file with a max age
     * in milliseconds. Its outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. Callers pass AUTO_EXPAND_TIMEOUT, which is 24*60*60*1000 = 86,400,000
     * ms (one day), or 0 while track info is being shown or fetched.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.bramemex.takbiranidulfitrimp3offline.Audio596160.PlaylistManager.action.LOAD",
                null, this, Audio596160_PlaylistManager.class);
        intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.PlaylistManager.extra.FILENAME",
                "Audio596160_playlist.json");
        intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for one item. With real metadata, the stream title follows the item
     * title after a blank line, and a five-line status block is built: online or offline, current
     * and total listeners, peak, maximum and bitrate. Without metadata, only the title and
     * description appear. Artist, album and year are always set to empty strings, so those
     * sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        // StreamMetadata.none() is compared by identity, so only that very instance counts as no
        // metadata, the same as null.
        if (metadata != null && metadata != StreamMetadata.none()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.totalListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Final step of a track info fetch. The pending fields are cleared first, so the progress
     * dialog's cancel listener and onSaveInstanceState no longer see a fetch in progress. The
     * dialog work is posted to the handler so it runs on the main thread after the caller returns.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DLG_GET_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    // Newly fetched info starts scrolled to the top; only a restored dialog keeps
                    // a saved scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds the dialog on first use and calls onPrepareDialog every
                    // time, which copies the fields just filled into its views.
                    showDialog(DLG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button for a mode. SEQUENTIAL resets the icon and uses the inactive tint.
     * SHUFFLE keeps the current icon and uses the active tint. Any other value resets the icon,
     * tints it inactive and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the message if there is one. Menu
     * callers pass null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles our playlist, which produces the shuffleOrder
                // copied to the service below.
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleOrderSet = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        // The service adopts our order only when the sizes agree or it has no
                        // items, so both play the same sequence. Example: our order of 10 and a
                        // service list of 10 are copied; a service list of 12 shuffles itself
                        // instead.
                        if (audioServicePlaylist.items == null ||
                                audioServicePlaylist.items.size() == 0 ||
                                playlist.shuffleOrder.size() == audioServicePlaylist.items.size()) {
                            // The list is copied, so later changes to one playlist's order do not
                            // alter the other's.
                            audioServicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            shuffleOrderSet = true;
                        }
                    }
                }
                if (!shuffleOrderSet) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat icon and tint for a mode. OFF uses the plain icon with the inactive tint,
     * ONE_TRACK the repeat-one icon, and ALL_TRACKS the plain icon, both active. Any other value
     * falls back to inactive and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and to this screen's playlist, updates the indicator,
     * stores the mode under REPEAT_MODE and toasts the message when one is given. Menu callers
     * pass null to stay quiet.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // ----------------------------------------
    // Dialogs
    // ----------------------------------------

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener that tells them apart by the which argument. Back
        // or a tap outside goes to the cancel listener instead, so callers must clear pending
        // state in both.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows exactly one of play and pause. playing is forced to false when the service plays
     * another playlist, so this screen then offers play. The buttons are looked up lazily and
     * kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a bound cache service or a file name. Otherwise true when the named file
     * exists in the service's cache directory. Called from CacheSyncTask's background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * A null URI is never new. With lastBadHtml null, every non-null URI counts as new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * From Android M on, writing system sound settings needs the user to allow it on a system
     * screen. The request is recorded first; OK opens that screen for REQ_WRITE_SETTINGS, and
     * onActivityResult rechecks and resumes the pending request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int itemIndex) {
        pendingPermissionRequest = requestType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.bramemex.takbiranidulfitrimp3offline"));
                            startActivityForResult(intent, REQ_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    // Hands the playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service after carrying over the service's current track and
        // play state. When the service has no playlist, newPlaylist goes over unchanged. Otherwise
        // the service playlist is compared with this screen's playlist, by identity first and then
        // field by field.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                boolean same = true;
                if (playlist != servicePlaylist) {
                    if (playlist != null) {
                        if (!EqualsUtil.equal(servicePlaylist.title, playlist.title)
                                || !EqualsUtil.equal(servicePlaylist.playlistId, playlist.playlistId)
                                || !EqualsUtil.equal(servicePlaylist.source, playlist.source)
                                || !EqualsUtil.equal(servicePlaylist.audioFolder, playlist.audioFolder)
                                || !EqualsUtil.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
                                || !EqualsUtil.equal(servicePlaylist.timestamp, playlist.timestamp)
                                || !EqualsUtil.equal(servicePlaylist.repeatMode, playlist.repeatMode)
                                || !EqualsUtil.equal(servicePlaylist.status, playlist.status)
                                || !EqualsUtil.equal(servicePlaylist.items, playlist.items)
                                || !EqualsUtil.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // A differing service playlist that does not match newPlaylist is left alone, and
                // the method returns without handing anything over.
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item being
                    // played. Otherwise newPlaylist is searched for that item, first with equals
                    // and then by a case-insensitive URI match.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int k = 0; k < size; k++) {
                                    if (currentItem.equals(newPlaylist.items.get(k))) {
                                        index = k;
                                        break;
                                    }
                                }
                            }
                            // URI fallback example: a current item with "A.MP3" finds the entry
                            // whose URI is "a.mp3" even when other fields differ.
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int k = 0; k < size; k++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(k).uri)) {
                                            index = k;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 is rejected by isValidIndex, so newPlaylist keeps its own
                    // current index when nothing was found.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the play state keeps a playing or paused track shown correctly after the
                // swap.
                newPlaylist.playerState = audioService.getPlayState();
            }
            // queueIndex is reset to 0 whenever a playlist is handed to the service, here and at
            // every other setPlaylist call.
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    // ----------------------------------------
    // Toast
    // ----------------------------------------

    private void showToast(String text) {
        // Null or empty text shows nothing. The first call makes the Toast, and later calls only
        // swap its text and show it again.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Picks icon tints and applies them to the control bar. A foreground of -1 means none was
     * given: a toolbar theme attribute, if set, supplies one; otherwise activeIconColor keeps its
     * earlier value. The inactive tint blends the theme style with the active color, or equals it
     * when no toolbar theme is set. onCreate calls this with -1, and onToolbarSwatchReady calls it
     * with the swatch's foreground.
     */
    private void applyThemeColors(int foreground) {
        if (foreground == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                foreground = ThemeUtils.pickForeground(ThemeUtils.getThemeStyle(this, toolbarTheme));
                activeIconColor = foreground;
            }
        } else {
            activeIconColor = foreground;
        }

        // Apply blended color to inactive icons, depending on toolbar theme.
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.blendColor(ThemeUtils.getThemeStyle(this, toolbarTheme), activeIconColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeIconColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeIconColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // Shuffle and repeat are both tinted inactive here whatever their mode;
            // updateShuffleIndicator and updateRepeatIndicator set the mode-specific tint.
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks, in order: storage is mounted, a playlist exists, the index is valid, the item is not
     * a live stream, and a phone radio is present for the ringtone type. Each failure shows a long
     * toast and stops. Only after all pass is the work handed to SetRingtoneService, which reports
     * back through SetRingtoneReceiver's actions.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        // An out-of-range index gives a null item and the could-not-get-item toast.
        AudioItem selectedItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

        if (selectedItem != null) {
            if (selectedItem.streamInfo.isLive()) {
                Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            // Notification and alarm sounds may still be set on a device without a phone radio;
            // only the ringtone type is refused.
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
        } else {
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // The item, the playlist's audio folder and the RingtoneManager type travel as extras.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Looked up once and kept until the view is found.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Selects and plays a track. The index goes to this screen's playlist, then the item is read
     * from the adapter. When the service exists, it gets our playlist and a play intent with the
     * index. Without audioService nothing plays; only the selection moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setResumeOnLoad(false);
            // startService delivers the play request and keeps the service running after this
            // screen unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the view lets refreshPlaybackUi's null check replace the title with the new
            // track's.
            trackTitleView = null;
            // The same intent binds when the connection is gone, and onServiceConnected then
            // refreshes the UI; otherwise the refresh happens at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Looked up lazily; also the view that the pause blink shows and hides.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other type throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = null;
        int id = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
        }
        if (id != 0) {
            name = getString(id);
        }
        return name;
    }

    /**
     * statusText is recorded even when the view is not found, so later comparisons and saved state
     * still see the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // ----------------------------------------
    // Playlist management
    // ----------------------------------------

    private void expandPlaylist() {
        // Rebuilds the playlist from the bundled resource arrays. A template playlist with id,
        // source, modes and owner is stored in the manager's current-playlist slot, then the
        // EXPAND action is started with the four array ids, the JSON file name and
        // save-after-expanding. The refresh spinner shows until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING broadcast hides it.
        Intent intent = new Intent("com.bramemex.takbiranidulfitrimp3offline.Audio596160.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio596160_PlaylistManager.class
        );
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistId = "Audio596160/playlist_0";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Stored before startService so the manager finds the template when it handles the EXPAND
        // action.
        Audio596160_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio596160_track_files);
        intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio596160_track_titles);
        intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio596160_track_descriptions);
        intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio596160_track_types);
        intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.PlaylistManager.extra.FILENAME",
                "Audio596160_playlist.json");
        intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Points the list at the current playlist, restores its scroll and then tries autoplay.
     * Autoplay runs only when audioService exists and the service is active, or is paused on
     * another playlist. Without a service both flags stay set for onServiceConnected to use.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An explicit track is consumed even when the condition below blocks playback, so it
            // is never tried twice.
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive()
                        || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No autoplay request: return without clearing anything.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive()
                        || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    // ----------------------------------------
    // Shared prefs
    // ----------------------------------------

    private SharedPreferences getPrefs() {
        // A fixed file name rather than this class's own getPreferences file, so any screen that
        // opens the same name shares the stored modes. List positions live in the separate
        // getPreferences file.
        return getSharedPreferences("com.bramemex.takbiranidulfitrimp3offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored value defaults to OFF, so the fallbacks to the playlist, the service default and
     * OFF are reached only when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getDefaultRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for shuffle. The stored value defaults to SEQUENTIAL, so the later fallbacks
     * matter only when getPrefs gives null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getDefaultShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored name must match a RepeatMode constant, because valueOf throws
     * IllegalArgumentException for any other string.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    // ----------------------------------------

    private void restoreListPosition() {
        // Scrolls to the saved first visible row, or row 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (NO_POSITION), along
     * with the playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Also finds the seek bar when onStop had cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Uses matches, not identity, so an equivalent copy held by the service counts. False when
     * either side is null, and the receivers and controls use that to ignore another playlist's
     * playback.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M the permission was granted at install time, so the answer there is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // PHONE_TYPE_NONE marks a device without a phone radio. That device gets no ringtone menu
        // entry, and setRingtone refuses the ringtone type.
        TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // If the device has no telephony manager, assume it does have a phone.
        return telephonyMgr == null || telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The running flag stops a second post while blinking. The first toggle comes after
     * intervalMillis, and resetTitleBlink stops it.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && !titleBlinker.running) {
            titleBlinker.handler.postDelayed(titleBlinker.runnable, titleBlinker.intervalMillis);
            titleBlinker.running = true;
        }
    }

    /**
     * Only a read-write mount counts here, while CacheSyncTask also accepts a read-only mount.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // ----------------------------------------
    // Refresh Action
    // ----------------------------------------

    private void showRefreshAction() {
        // Expands the refresh item into its action view when the menu exists. Otherwise it only
        // records the request, and onCreateOptionsMenu calls this again once the item exists.
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshInProgress = pending;
    }

    /**
     * Also clears any recorded request, so a later menu rebuild does not show the spinner again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. When the service plays this
     * playlist, the bar is enabled and filled and gets a seek listener. Otherwise everything
     * resets to 0:00 and no_track, the blink stops, and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown or it reads no_track, so any
                    // other text set through setTrackTitle, such as an error message, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int pos = audioService.getPosition();
                    // -1 from getPosition means no position yet, shown as 0 and 0:00;
                    // getDuration's -1 is handled the same way for the total.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second poll only while playing; the updater stops
                        // itself afterwards.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the updater and broadcasts
                        // arrive with fromUser false. A drag while another playlist plays only
                        // moves the label.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // No time indicator if no service or different playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();
            // Redrawing the rows lets them drop whatever state they showed from the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is placed in the manager's current-playlist slot before the SAVE action starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bramemex.takbiranidulfitrimp3offline.Audio596160.PlaylistManager.action.SAVE",
                null,
                this,
                Audio596160_PlaylistManager.class);
        intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.PlaylistManager.extra.FILENAME",
                "Audio596160_playlist.json");
        Audio596160_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the modes from getShuffleMode and getRepeatMode, preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void resetTitleBlink() {
        // Does nothing until the current-time view has been looked up; then it stops the blinker
        // and leaves the time visible.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.reset();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // ================================================================================
    // Event handlers
    // ================================================================================

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group id is the action and item id is the row position, which onContextItemSelected reads
     * back from getItemId. Rows outside the playlist get no menu, and a null item gets the generic
     * title and no track info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the feature switch and a phone radio.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596160_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * False here means this screen leaves custom window coloring to its own theme handling.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" argument.
        return sHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: the permission is rechecked with canWriteSettings
     * rather than trusting resultCode. When granted and a request is pending, it continues to the
     * storage-permission step. When refused, the request is dropped. The base class still receives
     * every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingItemIndex != -1)) {
                    handleSetRingtoneRequest(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control-bar taps by view id. Play hands this playlist to the service and plays
     * its current index, or 0 without a playlist. Pause and stop only send their intents. Prev and
     * next move the service's track when it plays this playlist; otherwise they only move the
     * local selection without playing. Shuffle toggles and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();
            if (itemId == R.id.play) {
                // Before the service connects, taps on play, pause and stop do nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 matches the value onStart binds with.
                    intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (itemId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Moves the selection only in this screen's playlist; redrawing the rows shows
                    // the new current track.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, so it flips whatever the preferences hold,
                // even before a playlist exists.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateContextMenu. An item id of -1 and any unknown
     * group go to the base class; handled groups return true even when their checks stop them from
     * acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case TRACK_INFO:
                    if (playlist != null) {
                        // Only records the item and shows the progress dialog; onPrepareDialog
                        // starts the fetch for pendingItem.
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            pendingItem = selectedItem;
                            showDialog(DLG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings permission comes first. handleSetRingtoneRequest then
                        // checks the storage permission, so one sound request can pass through two
                        // permission prompts.
                        if (canWriteSettings()) {
                            handleSetRingtoneRequest(SET_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE, itemId);
                        }
                    }
                    break;
                case SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleSetRingtoneRequest(SET_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;
                case SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleSetRingtoneRequest(SET_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM_SOUND, itemId);
                        }
                    }
                    break;
                case SHARE:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                // With no playlist or item, a toast is shown and intent stays
                                // null, so no chooser starts.
                                String text = buildDescription(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, Branding.getBrandName(this, toolbarThemeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case REMOTE_ITEM_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        // Applies only to remote, non-live items.
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.streamInfo.isLive()) {
                            // Each PendingIntent gets a fresh request code from UniqueIds.
                            // PendingIntents that differ only in extras would otherwise be reused
                            // and overwrite each other.
                            int requestCode = UniqueIds.next();
                            String title = selectedItem.title;
                            // This intent plays the item once downloaded. It carries the index,
                            // playlist id, manager prefix, an optional title, and a nested
                            // PendingIntent that reloads the playlist JSON so the service can
                            // rebuild the playlist.
                            Intent playIntent = new Intent("com.bramemex.takbiranidulfitrimp3offline.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.PLAYER_TYPE", 0);
                            playIntent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.PLAYLIST_ID",
                                    playlist.playlistId);
                            playIntent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio596160_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio596160_PlaylistManager.createLoadIntent(this,
                                    "Audio596160_playlist.json");
                            playIntent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                            PendingIntent resultIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (resultIntent != null) {
                                // The bound service downloads directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the play PendingIntent starts the
                                // cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(selectedItem.uri, false, true, resultIntent);
                                } else {
                                    intent = new Intent("com.bramemex.takbiranidulfitrimp3offline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FROM_URI",
                                            selectedItem.uri);
                                    intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.AUTOPLAY", true);
                                    intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.AUTOPLAY_INTENT",
                                            resultIntent);
                                    startService(intent);
                                }
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case REMOTE_ITEM_QUEUE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.streamInfo.isLive()) {
                            if (audioCacheService != null) {
                                // Queues the download with no autoplay; when unbound, the DOWNLOAD
                                // intent says AUTOPLAY false.
                                audioCacheService.download(selectedItem.uri);
                            } else {
                                intent = new Intent("com.bramemex.takbiranidulfitrimp3offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case REMOTE_ITEM_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String uri = selectedItem.uri;
                            // Cancels only an item that is QUEUED or DOWNLOADING in the current
                            // cache, and only while the cache service is bound.
                            if (audioCacheService.currentCache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheItemStatus status = audioCacheService.currentCache.getStatus(uri);
                                if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.bramemex.takbiranidulfitrimp3offline.FileDownloader.action.CANCEL",
                                            null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FROM_URI", uri);
                                    // The cancel intent also names the current cache file and the
                                    // time of the request.
                                    cancelIntent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.AUDIO_CACHE_FILENAME",
                                            audioCacheService.currentFileName);
                                    audioCacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case PLAY_TRACK:
                case PLAY_AUDIO_STREAM:
                    playTrack(itemId);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_TRACK:
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.queueIndex = 0;
                        audioService.setResumeOnLoad(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case STOP_TRACK:
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.queueIndex = 0;
                        audioService.setResumeOnLoad(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case RESET: {
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        // Resetting the current track also seeks to 0. Any other track only has
                        // its cached size set to 0, and the rows are redrawn when either change
                        // was made.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.queueIndex = 0;
                            audioService.setResumeOnLoad(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                            }
                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case DELETE_FROM_CACHE: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // Direct call when bound, otherwise a DELETE intent for the item's
                            // URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                intent = new Intent("com.bramemex.takbiranidulfitrimp3offline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio596160_activity_title);

        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id. onToolbarSwatchReady later finds it by
            // R.id.music_controls.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                // Failed to inflate - hide the view stub so it doesn't waste space in layout.
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Row content changes never resize the RecyclerView, so layout can skip measuring it
        // again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarThemeId == -1) {
            // -1 is the unset marker; the default brand theme id is then used for share fallback
            // text.
            toolbarThemeId = Branding.getDefaultThemeId(this);
        }

        boolean trackInfoActive;
        if (savedInstanceState != null) {
            // Restore the state.
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // Keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pendingItem means a fetch was under way, so it counts as active track info
            // when choosing the load's max age.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores a spinner that was waiting for the menu, plus the refresh and expandable
            // flags.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // A rotation (saved state present) or a notification tap leaves current playback alone;
        // only a fresh, ordinary launch autoplays.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Builds or loads only when the manager is idle. A busy manager will broadcast its result
        // to PlaylistManagerReceiver once onStart registers it.
        if (!Audio596160_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isSaved(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a normal start passes 86,400,000 ms (one day); an open or pending track
                // info dialog passes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? AUTO_EXPAND_TIMEOUT : 0L);
            } else {
                // Build the playlist from the hard-coded track list.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistId = "Audio596160/playlist_0";
                builder.state = Playlist.Builder.State.IDLE;

                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio596160_track_files);
                String[] titles = res.getStringArray(R.array.Audio596160_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio596160_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio596160_track_types);
                builder.items = null;
                builder.state = Playlist.Builder.State.IDLE;
                boolean cancelled = false;
                // All four arrays must exist and have equal lengths; otherwise items stays null
                // and the playlist has no tracks. Example: 5 files with 4 titles gives no items.
                if (files != null
                        && titles != null
                        && descriptions != null
                        && trackTypes != null
                        && files.length == titles.length
                        && files.length == descriptions.length
                        && files.length == trackTypes.length) {
                    builder.items = new ArrayList<>(files.length);
                    int n = files.length;
                    for (int i = 0; i < n; i++) {
                        if (builder.state == Playlist.Builder.State.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        String file = files[i];
                        // Each track type string must name an AudioItem.Type constant, because
                        // valueOf throws IllegalArgumentException otherwise.
                        AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
                        AudioItem.Builder itemBuilder = new AudioItem.Builder();
                        itemBuilder.file = file;
                        itemBuilder.title = titles[i];
                        itemBuilder.description = descriptions[i];
                        itemBuilder.type = type;
                        AudioItem item = itemBuilder.build();
                        builder.items.add(item);
                    }
                }
                if (!cancelled) {
                    // Timestamp and DONE state are set once the loop completed without
                    // cancellation.
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.DONE;
                }
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // audioService is still null in onCreate, so autoplay waits for
                // onServiceConnected.
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation the saved values stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isSaved(this);
            }

            // An expansion already running shows the spinner, or records it until the menu exists.
            if (Audio596160_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make sure that media volume (not ringer or call volume) is used.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the foreground from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. Both the OK button
     * and cancel clear showingTrackInfo. Cancelling the progress dialog cancels any running fetch
     * and removes the dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DLG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DLG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel does nothing when no task is pending, for example after the
                        // result has already arrived.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DLG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content banner again once the base class reports its delayed ad load.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
            {
                // Saves the scroll position before expanding so the rebuilt list can restore it.
                saveListPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String url = "";
                if (audioService != null && audioService.hasTrack()) {
                    String streamTitle = audioService.getTrackTitle();
                    if (streamTitle != null && streamTitle.length() > 0
                            && !streamTitle.equals(getString(R.string.no_track))) {
                        // Example: title "T" and URI "u" give the listening_to text for "T", a
                        // space, and "u". The title part is left out when it is empty or equals
                        // no_track.
                        url = getString(R.string.listening_to, streamTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (url.length() > 0) {
                            url += " ";
                        }
                        url += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    url = buildDescription(playlist.getCurrentItem());
                }

                if (url.length() == 0) {
                    url = getString(R.string.listening_to, Branding.getBrandName(this, toolbarThemeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting waits until the dialog has laid out its text, so
                                // scrollTo has content height to scroll within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DLG_GET_TRACK_INFO: {
                // pendingItem is null when the dialog is shown again with no fetch under way; the
                // dialog is then removed on the next main-thread turn.
                final AudioItem item = pendingItem;
                if (item != null) {
                    MetadataVisitor visitor = new MetadataVisitor() {
                        @Override
                        public void visit(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    // A live item whose URI equals lastBadHtml skips the network and shows the
                    // info with StreamMetadata.none().
                    if (item.streamInfo.isLive()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(visitor);
                            pendingTask = remoteTask;
                            remoteTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.none());
                        }
                        break;
                    }
                    pendingItem = item;
                    if (item.isAssetFile()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(visitor);
                        pendingTask = assetTask;
                        try {
                            String itemUri = item.uri;
                            // Assets sit under the playlist's audio folder when one is set.
                            // Example: folder "a" and URI "b.mp3" open "a/b.mp3". While the
                            // playlist is still loading, the URI is opened as it is.
                            String audioFolder = playlist != null ? playlist.audioFolder : null;
                            String path = audioFolder != null && !"".equals(audioFolder)
                                    ? audioFolder + "/" + itemUri : itemUri;
                            // The task receives an asset file descriptor rather than a path.
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // openFd throws IOException when the asset cannot be opened; the fetch
                            // is abandoned and the progress dialog removed.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DLG_GET_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Neither live nor an asset, so the item's URI goes to the file metadata task.
                    FileMetadataTask fileTask = new FileMetadataTask(visitor);
                    pendingTask = fileTask;
                    fileTask.execute(item.uri);
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DLG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem checkedItem = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatSubmenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio596160_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AUTO_EXPAND_TIMEOUT);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog only while it is shown; otherwise no value is
        // written and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type can be changed in preferences, so refresh it here.
        playerType = PodcastPreferences.getPlayerType(this);

        // Make sure the audio service starts so we can bind to it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.bramemex.takbiranidulfitrimp3offline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.bramemex.takbiranidulfitrimp3offline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The service receiver listens for state, now-playing text, position, track change and
            // error broadcasts.
            IntentFilter filter = new IntentFilter("com.bramemex.takbiranidulfitrimp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.bramemex.takbiranidulfitrimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bramemex.takbiranidulfitrimp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.bramemex.takbiranidulfitrimp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.bramemex.takbiranidulfitrimp3offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bramemex.takbiranidulfitrimp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bramemex.takbiranidulfitrimp3offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            // The manager receiver listens for loaded, not-loaded, saved, expanded and error
            // broadcasts for this screen's playlist.
            IntentFilter filter = new IntentFilter("com.bramemex.takbiranidulfitrimp3offline.Audio596160.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bramemex.takbiranidulfitrimp3offline.Audio596160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bramemex.takbiranidulfitrimp3offline.Audio596160.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bramemex.takbiranidulfitrimp3offline.Audio596160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bramemex.takbiranidulfitrimp3offline.Audio596160.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bramemex.takbiranidulfitrimp3offline.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio596160_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            // serviceBinding is cleared too, so the next onStart binds again.
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int foreground) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foreground);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ----------------------------------------
    // Broadcast receivers
    // ----------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramemex.takbiranidulfitrimp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.bramemex.takbiranidulfitrimp3offline.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Reacts to playlist manager results. On LOADED or EXPANDED it adopts the manager's current
     * playlist with the stored modes, syncs it to the service, refreshes the list and indicators,
     * and starts a cache sync. NOT_LOADED starts an expansion instead. An ERROR with status
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramemex.takbiranidulfitrimp3offline.Audio596160.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Updated playlist is available.
                boolean playlistMatchesService =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));
                // Preserve any shuffle or repeat mode the user changed while the playlist was loading.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sourcePlaylist = Audio596160_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may carry the service's current track into the new
                    // playlist; the later setPlaylist then hands it over once more when the old
                    // one matched.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Saving writes the stored modes back into the playlist file.
                    savePlaylist();
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayState() == AudioService.PlayState.Paused) {
                        startTitleBlink();
                    }
                    startCacheSync();
                }
            } else if ("com.bramemex.takbiranidulfitrimp3offline.Audio596160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // If we can't load a previously expanded playlist, expand it again.
                expandPlaylist();
            } else if ("com.bramemex.takbiranidulfitrimp3offline.Audio596160.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistMatchesService =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));
                // Preserve any shuffle or repeat mode the user changed while the playlist was expanding.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sourcePlaylist = Audio596160_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    startCacheSync();
                }
                // The spinner is hidden even when the manager gave no playlist.
                hideRefreshAction();
            } else if ("com.bramemex.takbiranidulfitrimp3offline.Audio596160.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.
            } else if ("com.bramemex.takbiranidulfitrimp3offline.Audio596160.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant, because valueOf throws
                    // IllegalArgumentException otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's LOADED action only.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * LOADED: the cache service's map now holds a file's entries, so they are synced.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    /**
     * Turns audio service broadcasts into UI updates. Every broadcast is ignored while the service
     * plays another playlist or is not connected.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If a different playlist is playing, ignore any broadcasts from the service.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.bramemex.takbiranidulfitrimp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.STATE");
                intent.getIntExtra("com.bramemex.takbiranidulfitrimp3offline.extra.PLAYER_TYPE", 0);
                // The state name must name a PlayState constant. Preparing shows the service's
                // title and the pause button and zeroes progress. Stopped resets progress and the
                // buttons and blanks the title unless it reads no_track. Playing redraws
                // everything. Paused shows play and starts the blink.
                switch (AudioService.PlayState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bramemex.takbiranidulfitrimp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.bramemex.takbiranidulfitrimp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.bramemex.takbiranidulfitrimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Once stopped, a title other than no_track is blanked
                // instead, so a stale name is not shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayState() == AudioService.PlayState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.bramemex.takbiranidulfitrimp3offline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.bramemex.takbiranidulfitrimp3offline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.bramemex.takbiranidulfitrimp3offline.extra.ERROR_MESSAGE");
                if (message != null) {
                    // The error message replaces the title, and refreshPlaybackUi leaves it until
                    // the title reads no_track again.
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the files on storage and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's fields from
         * its worker thread through this reference.
         */
        Audio596160 activity;

        /**
         * Walks the playlist on a worker thread and corrects each item's cache entry. A pinned
         * entry whose file is gone is unpinned; an unpinned DOWNLOADED entry is pinned when its
         * file exists and reset to NONE when it does not. With a service present it also resumes
         * queued downloads and marks the playing item. Returns whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean dirty = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // A read-only mount counts, because only file existence is checked.
                boolean mounted = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    // currentTrack is false when the service plays another playlist; then no item
                    // gets a playing or paused status below.
                    boolean currentTrack =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentTrack ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItemMatches =
                                    currentItem != null &&
                                            item.uri != null &&
                                            currentItem.uri != null &&
                                            AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // If the file no longer exists, clear the pinned flag.
                                    if (!(mounted && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (mounted && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // QUEUED items resume downloading only when downloads are allowed
                                // and the item is remote and not live.
                                if (downloadAllowed && status == CacheItem.CacheItemStatus.QUEUED) {
                                    // Resume download.
                                    if (item.isRemote() && !item.streamInfo.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!currentTrack || !currentItemMatches)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The service's current item becomes STREAMING or PLAYING while it
                            // plays, or PAUSED while paused; other states leave it unchanged.
                            if (currentTrack && currentItemMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the pin and file checks run; play statuses are left
                    // alone.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // If the file no longer exists, clear the pinned flag.
                                    if (!(mounted && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (mounted && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean dirty) {
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
