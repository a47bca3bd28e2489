/*
 * Exercises the playlist manager service that loads, expands, saves and cancels the screen's
 * playlist, both by starting it with action intents and by launching the screen. Every broadcast
 * named in setUp is gathered into one list, and each test waits on the newest broadcast of some
 * kind, clearing the list between steps so an older broadcast can't satisfy a later wait. Files
 * are written ahead with savePlaylist, whose age and track count decide whether the manager loads
 * the file, rebuilds it from resources, or can still be cancelled mid-load.
 */
package com.bramemex.takbiranidulfitrimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names are this prefix plus "action." or "broadcast." and the name, e.g.
     * PREFIX + "broadcast.PLAYLIST_SAVED".
     */
    private static final String PREFIX = "com.bramemex.takbiranidulfitrimp3offline.Audio596160.PlaylistManager.";
    /**
     * Extra keys use their own prefix, without the screen's name that PREFIX carries.
     */
    private static final String EXTRA = "com.bramemex.takbiranidulfitrimp3offline.PlaylistManager.extra.";
    /**
     * The same file is written by savePlaylist and read back by the tests' own loaders.
     */
    private static final String FILE = "Audio596160_playlist.json";

    private Application app;
    /**
     * Filled through Host.collectBroadcasts with the broadcast kinds listed in setUp.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        Host.collectBroadcasts(broadcasts, PREFIX + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    /** Saves the screen's playlist of these files, all of one type, as built ageMillis ago. */
    static void savePlaylist(Context context, long ageMillis, String type, String... files) throws Exception {
        // Uses the same playlist id that playThirdTrackLoadingWith names, so a saved file stands
        // for the screen's own playlist.
        Playlist.Expander expander = new Playlist.Expander("Audio596160/playlist_0", "Saved");
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // Every saved track is titled "Saved i" whatever its file, which tells a loaded list
            // apart from one rebuilt from resources, titled "Takbiran n".
            titles[i] = "Saved " + i;
            types[i] = type;
        }
        expander.currentTrack = 1;
        Playlist playlist = expander.addTracks(files, titles, titles, types).build();
        // Backdates the timestamp: an age of two days gets the file treated as STALE on launch,
        // while 0 keeps it fresh.
        playlist.timestamp -= ageMillis;
        new Playlist.Serializer(playlist).save(context, FILE);
    }

    private void savePlaylist(int tracks, long ageMillis) throws Exception {
        String[] files = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            // Cycles through the three bundled files: 5 tracks would give takbir_1, 2, 3, 1, 2.
            files[i] = "takbir_" + (i % 3 + 1) + ".mp3";
        }
        savePlaylist(app, ageMillis, "ASSET_FILE", files);
    }

    /**
     * Scans from the end so the newest broadcast of that kind wins, and returns null when none has
     * arrived.
     */
    private Intent last(String broadcast) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((PREFIX + "broadcast." + broadcast).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * Starts the manager directly; a null file name leaves the extra out, while an empty one is
     * still sent.
     */
    private void send(String action, String fileName) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio596160_PlaylistManager.class);
        if (fileName != null) {
            intent.putExtra(EXTRA + "FILENAME", fileName);
        }
        app.startService(intent);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        return titles;
    }

    @Test
    public void aFreshSavedPlaylistIsLoadedOnLaunch() throws Exception {
        savePlaylist(2, 0);
        Audio596160 activity = Host.<Audio596160>launch().get();
        // Waits for PLAYLIST_LOADED before reading, after which both the screen's adapter and the
        // service should hold the two saved titles.
        Host.await(() -> last("PLAYLIST_LOADED") != null);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("Saved 0", ((AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(0)).title);
        assertEquals("Saved 1", Host.service(AudioService.class).getPlaylist().items.get(1).title);
    }

    @Test
    public void aStaleOrBrokenPlaylistIsExpandedAgainAndSaved() throws Exception {
        // 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, two days, computed as a long.
        savePlaylist(2, 2 * 24 * 60 * 60 * 1000L);
        Host.launch();
        // The file is reported STALE in PLAYLIST_NOT_LOADED, three tracks are rebuilt from
        // resources, and they are saved over the file.
        Host.await(() -> last("PLAYLIST_SAVED") != null);
        assertEquals(PlaylistStatus.STALE.name(), last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(3, Audio596160_PlaylistManager.getCurrentPlaylist().size());
        // Reads the file back apart from the manager to check what was written.
        Playlist.Serializer loader = new Playlist.Serializer();
        loader.load(app, FILE);
        assertEquals(List.of("Takbiran 1", "Takbiran 2", "Takbiran 3"), titles(new Playlist(loader, app)));

        broadcasts.clear();
        // Overwrites the file with cut-off JSON, so the next load is reported as ERROR_LOADING and
        // a rebuilt list is saved again.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{\"id\": ".getBytes());
        }
        send("LOAD", FILE);
        Host.await(() -> last("PLAYLIST_SAVED") != null);
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void refreshShowsTheSpinnerUntilThePlaylistIsExpanded() throws Exception {
        savePlaylist(2, 0);
        Audio596160 activity = Host.<Audio596160>launch().get();
        Host.await(() -> last("PLAYLIST_LOADED") != null);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // Once the saved list has loaded, refresh is visible; choosing it expands its action view
        // until PLAYLIST_EXPANDED, after which the list holds the three bundled tracks.
        assertTrue(refresh.isVisible());
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.await(() -> last("PLAYLIST_EXPANDED") != null);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void leavingTheScreenSavesThePlaylistAndARestartLoadsIt() throws Exception {
        savePlaylist(2, 0);
        ActivityController<Audio596160> controller = Host.launch();
        // Waits for the save that follows launch, then clears, so the next wait only matches the
        // save caused by leaving the screen.
        Host.await(() -> last("PLAYLIST_SAVED") != null);
        broadcasts.clear();
        // Changing the service's current index before leaving shows that the save on stop records
        // the service's state.
        Host.service(AudioService.class).getPlaylist().setCurrentIndex(1);
        controller.pause().stop();
        Host.await(() -> last("PLAYLIST_SAVED") != null);
        Playlist.Serializer loader = new Playlist.Serializer();
        loader.load(app, FILE);
        assertEquals(1, new Playlist(loader, app).getCurrentIndex());

        broadcasts.clear();
        // restart brings the screen back up, and the reload should show the two saved titles
        // rather than the bundled three.
        controller.restart();
        Host.await(() -> last("PLAYLIST_LOADED") != null);
        assertEquals(List.of("Saved 0", "Saved 1"), titles(Audio596160_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void requestsWithoutAFileOrAPlaylistEndInErrors() {
        // With no current playlist: LOAD with an empty name ends in ERROR_LOADING, SAVE in
        // ERROR_SAVING, EXPAND without resource ids in ERROR_EXPANDING, and a file that doesn't
        // exist in NOT_FOUND.
        Audio596160_PlaylistManager.setCurrentPlaylist(null);
        send("LOAD", "");
        Host.await(() -> last("ERROR") != null);
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), last("ERROR").getStringExtra(EXTRA + "STATUS"));
        broadcasts.clear();
        send("SAVE", FILE);
        Host.await(() -> last("ERROR") != null);
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), last("ERROR").getStringExtra(EXTRA + "STATUS"));
        broadcasts.clear();
        send("EXPAND", FILE);
        Host.await(() -> last("ERROR") != null);
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), last("ERROR").getStringExtra(EXTRA + "STATUS"));
        send("LOAD", "missing.json");
        Host.await(() -> last("PLAYLIST_NOT_LOADED") != null);
        assertEquals(PlaylistStatus.NOT_FOUND.name(), last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelDuringALoadEndsItCancelled() throws Exception {
        // 50,000 tracks make the load long enough for the CANCEL sent right after it to find it
        // still running.
        savePlaylist(50000, 0);
        send("LOAD", FILE);
        send("CANCEL", null);
        Host.await(() -> last("ERROR") != null);
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), last("ERROR").getStringExtra(EXTRA + "STATUS"));
        // A cancelled load must send no PLAYLIST_LOADED at all.
        assertEquals(null, last("PLAYLIST_LOADED"));
    }

    /** Asks the audio service to play the screen's third track, loading the playlist with this intent. */
    private void playThirdTrackLoadingWith(Intent load) {
        // Audio service extras share a prefix that differs from the manager's.
        String extra = "com.bramemex.takbiranidulfitrimp3offline.extra.";
        // The load intent reaches the service wrapped in a PendingIntent with request code 1 and
        // no flags, alongside the track index and playlist id.
        app.startService(new Intent("com.bramemex.takbiranidulfitrimp3offline.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 2)
                .putExtra(extra + "PLAYLIST_ID", "Audio596160/playlist_0")
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        // Returns only once the service reports playing.
        Host.await(() -> Host.service(AudioService.class).isPlaying());
    }

    @Test
    public void aPlayRequestForAPlaylistTheServiceLacksLoadsItThenPlays() throws Exception {
        savePlaylist(3, 0);
        // The third saved track is "Saved 2", so playback used the loaded file rather than the
        // bundled titles.
        playThirdTrackLoadingWith(Audio596160_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("Saved 2", Host.service(AudioService.class).getTrackTitle());
        assertEquals(3, Host.service(AudioService.class).getPlaylist().size());
    }

    @Test
    public void aPlayRequestAwaitingAnExpandPlaysFromTheExpandedPlaylist() {
        // Makes the manager's current playlist an empty one under the screen's id, so the play
        // request has only the EXPAND in its load intent to get tracks from.
        Playlist.Builder empty = new Playlist.Builder(app);
        empty.playlistId = "Audio596160/playlist_0";
        Audio596160_PlaylistManager.setCurrentPlaylist(empty.build());
        // The four resource arrays give the files, titles, descriptions and types the expansion
        // builds from; the third title is "Takbiran 3".
        playThirdTrackLoadingWith(new Intent(PREFIX + "action.EXPAND", null, app, Audio596160_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio596160_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio596160_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio596160_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio596160_track_types));
        assertEquals("Takbiran 3", Host.service(AudioService.class).getTrackTitle());
    }
}
