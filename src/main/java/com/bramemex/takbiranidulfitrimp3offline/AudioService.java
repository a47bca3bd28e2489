/*
 * Runs one MediaPlayer for the current playlist track and keeps the playlist's index and player
 * state in step with it. Start intents carry PLAY, PAUSE, STOP, PREV and NEXT. PLAY for a playlist
 * that is not held sends the caller's load intent and waits for onPlaylistLoaded or
 * onPlaylistExpanded to hand the playlist over on the main thread. play() builds a fresh player
 * for each track and prepares it asynchronously; onPrepared starts it and enters the foreground,
 * onCompletion moves on, and onError stops. Each state change is broadcast locally, and bound
 * clients read state through the getters.
 */
package com.bramemex.takbiranidulfitrimp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: bundled tracks from the assets, files on the device, and
 * remote files (the audio cache's download when it has one, else streamed). Clients bind it for
 * its state and send it intents to play; it broadcasts its state locally and shows a
 * notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.bramemex.takbiranidulfitrimp3offline.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * Channel id of the playback notification; onCreate creates the channel on Android O and
     * later.
     */
    private static final String CHANNEL = "audio";
    /** The cache file whose downloads are played instead of the stream. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Runs the playlist hand-over on the main thread, whatever thread the static callbacks come
     * from.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The running service, for the playlist manager's static calls. */
    private static AudioService instance;

    /** The track to play once the awaited playlist is loaded. */
    public int queueIndex;
    /**
     * True while a playlist load is awaited; cleared when the awaited playlist is taken or the
     * load intent fails.
     */
    private boolean resumeOnLoad;
    private String awaitedPlaylistId;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer; duration, position and seeking go to
     * the player only then.
     */
    private boolean prepared;
    /**
     * True when a remote item is played from its URI because no cached file was found.
     */
    private boolean streaming;
    private PlayState playState = PlayState.Stopped;
    private boolean active;
    private LocalBroadcastManager broadcaster;

    /** The playlist manager loaded a playlist: play the queued track if it was awaited. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOverLater(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOverLater(playlist);
    }

    private static void handOverLater(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // All checks must pass: a load is awaited, the queued index fits the loaded
                // playlist, and its id is the awaited one. Otherwise the playlist is ignored; for
                // example, index 5 in a 3-track list starts nothing.
                if (service != null && service.resumeOnLoad && loaded.isValidIndex(service.queueIndex)
                        && EqualsUtil.equal(service.awaitedPlaylistId, loaded.playlistId)) {
                    // Cleared first, so a later load of the same playlist does not restart the
                    // track.
                    service.resumeOnLoad = false;
                    service.playlist = loaded;
                    service.play(service.queueIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read by handOverLater; onDestroy clears it only if it still points to this service.
        instance = this;
        active = true;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O on; earlier versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        active = false;
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves the action null, so no branch runs.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause acts only while playing; a request that arrives while Preparing is dropped.
            if (player != null && playState == PlayState.Playing) {
                player.pause();
                setPlayState(PlayState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // moveToPrevious and advance return the new index, and play() stops on an invalid
                // one.
                play(playlist.moveToPrevious());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                play(playlist.advance(Playlist.Advance.MANUAL));
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted until a new
        // intent comes.
        return START_NOT_STICKY;
    }

    /**
     * PLAY for a playlist this service doesn't hold has it loaded first. A paused current track
     * resumes; any other valid track starts, and an invalid index means the current or first one.
     */
    private void handlePlay(Intent intent) {
        // -1 when absent, which the checks below treat as the current track.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // A load is needed only when both an id and a load intent came and the held playlist
        // differs; the index is queued for handOverLater.
        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            queueIndex = index;
            awaitedPlaylistId = playlistId;
            resumeOnLoad = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                resumeOnLoad = false;
                broadcastError(e.toString());
            }
            return;
        }
        // With no playlist held and none requested, PLAY does nothing.
        if (playlist == null) {
            return;
        }
        // Resumes without preparing again: paused on track 2, PLAY with index -1 or 2 continues
        // where it stopped, while index 3 starts track 3 anew.
        if (playState == PlayState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
            player.start();
            setPlayState(PlayState.Playing);
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Falls back to the current index if it is valid, else to 0; on an empty playlist 0 is
            // invalid too, and play() then stops.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        play(index);
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // The old player is released before a new one is made, so only one MediaPlayer is held at
        // a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (currentItem.isAssetFile()) {
                String folder = playlist.audioFolder;
                // With audioFolder set, folder sounds and uri a.mp3 open sounds/a.mp3; otherwise
                // the uri is the asset path.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer allows the descriptor to be closed once setDataSource returns.
                fd.close();
            } else if (currentItem.isRemote()) {
                AudioCacheMap cache = AudioCacheService.getCacheFor(CACHE_FILENAME);
                // The cached path is used only when the map counts the key as cached; if that file
                // no longer exists, the item is streamed from its URI.
                String path = cache != null && cache.isCached(currentItem.uri) ? cache.getPath(currentItem.uri) : "";
                streaming = !new File(path).exists();
                player.setDataSource(streaming ? currentItem.uri : path);
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Listeners get Preparing and the new title before prepareAsync; onPrepared or onError
            // follows later.
            setPlayState(PlayState.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA + "NOW_PLAYING_TEXT", currentItem.title));
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException e) {
            // A failed setDataSource leaves no player behind and reports Stopped and the error
            // text.
            releasePlayer();
            setPlayState(PlayState.Stopped);
            broadcastError(e.toString());
        }
    }

    private void stop() {
        releasePlayer();
        setPlayState(PlayState.Stopped);
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
        // Leaving the foreground removes the notification that onPrepared showed.
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setPlayState(PlayState.Playing);
        // The service enters the foreground only once audio plays.
        startForeground(R.id.audio_play_notification, buildNotification());
    }

    /** Follows the repeat mode: the same track, the next one (wrapping under ALL_TRACKS), or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no playlist, -1 makes play() stop.
        play(playlist != null ? playlist.advance(Playlist.Advance.AUTOMATIC) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setPlayState(PlayState.Stopped);
        broadcastError("MediaPlayer error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private Notification buildNotification() {
        // Opens the playlist's owner screen when one is named, else the app's launch screen, with
        // fromNotification set.
        Intent open = playlist != null && playlist.ownerClassName != null && playlist.ownerClassName.length() > 0
                ? new Intent().setClassName(this, playlist.ownerClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        open.putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setContentText(playlist != null ? playlist.title : "")
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    private void setPlayState(PlayState state) {
        playState = state;
        if (playlist != null) {
            // Mirrored into the playlist so that its playerState matches the service's.
            playlist.playerState = state;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumeOnLoad(boolean resumeOnLoad) {
        this.resumeOnLoad = resumeOnLoad;
    }

    public PlayState getPlayState() {
        return playState;
    }

    public boolean isPlaying() {
        return playState == PlayState.Playing;
    }

    public boolean isPaused() {
        return playState == PlayState.Paused;
    }

    /** Whether the service is running: created and not yet destroyed. */
    public boolean isActive() {
        return active;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** Whether a track is loaded, so that its duration and position are known. */
    public boolean hasTrack() {
        return prepared;
    }

    public int getDuration() {
        // -1 until prepared, since the player cannot report a duration before then.
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            // POSITION_CHANGED goes out only when the seek reached a prepared player.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Kept on the playlist itself, so a playlist that replaces it does not inherit it;
            // with no playlist the call does nothing.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getDefaultShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
