/*
 * Robolectric tests of the track-info entry in a playlist row's long-press menu. Picking it first
 * shows a ProgressDialog, then an AlertDialog once the data has loaded. A local HTTP server stands
 * in for a live stream's host. The only path it serves is /7.html, and the dialog later shows that
 * page's numbers, so the metadata task fetches that path from the stream's host. The `slow` flag
 * and the `release` latch are shared between the test thread and the server's handler thread, so a
 * test can hold a request open to cancel its task mid-flight.
 */
package com.bramemex.takbiranidulfitrimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Counted down once, either by a test or by tearDown, so that a handler blocked in `await`
     * returns before its 10-second limit.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because the server's handler thread reads it while the test thread writes it.
     */
    private volatile boolean slow;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            if (slow) {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            // By the assertions below, 12 and 45 are the current listener figures, 30 is the peak,
            // 100 the maximum and 128 the bitrate. Everything after the sixth comma, "Takbir,
            // live", is the stream title, comma included.
            byte[] body = "<html><body>12,1,30,100,45,128,Takbir, live</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releases a handler that may still be waiting, so stop(0) does not leave it blocked.
        release.countDown();
        server.stop(0);
    }

    /** Long-presses the row and picks the context menu's entry with that title. */
    static void pickFromRowMenu(Audio596160 activity, int position, int titleId) {
        // Builds the menu a long-press would build and matches entries by their localized title.
        // The first match is selected, and an AssertionError is thrown when none matches.
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(activity.getString(titleId))) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("No such entry in the row's menu");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int visibility(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    private static AlertDialog awaitInfoDialog() {
        // The support AlertDialog type rules out the ProgressDialog, which is a framework dialog.
        // Requiring isShowing also skips an info dialog that has already been dismissed.
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aBundledTrackShowsItsTitleAndDescription() throws Exception {
        ActivityController<Audio596160> controller = Host.launch();
        pickFromRowMenu(controller.get(), 1, R.string.audio_context_menu_track_info);
        // Just after the pick the progress dialog is the latest one, so the info loads
        // asynchronously.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        AlertDialog dialog = awaitInfoDialog();
        assertEquals("Takbiran 2", text(dialog, R.id.title_text));
        assertEquals("Takbir with drums", text(dialog, R.id.description_text));
        // A bundled asset has no artist, album, year or server status, so each of these sections
        // is hidden.
        for (int id : new int[]{R.id.artist_heading, R.id.album_text, R.id.year_line, R.id.shoutcast_text}) {
            assertEquals(View.GONE, visibility(dialog, id));
        }

        controller.recreate();
        Host.settle();
        // Robolectric's showDialog keeps no managed dialogs, so it leaves to the host what Android
        // does on restoring them: the screen creates and prepares the dialog again.
        controller.get().showDialog(2);
        AlertDialog restored = (AlertDialog) ShadowDialog.getLatestDialog();
        // The restored dialog must be a new, showing instance built for the same row, not the old
        // dialog.
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals("Takbiran 2", text(restored, R.id.title_text));
    }

    @Test
    public void aBundledTrackSurvivesRecreationWhileTheSavedPlaylistLoads() throws Exception {
        // Saves two ASSET_FILE entries. By the assertions, their rows are titled "Saved 0" and
        // "Saved 1".
        PlaylistManagerTest.savePlaylist(app, 0, "ASSET_FILE", "takbir_1.mp3", "takbir_2.mp3");
        ActivityController<Audio596160> controller = Host.launch();
        // Two rows show that the saved playlist has replaced the three bundled rows.
        Host.await(() -> ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildCount() == 2);
        pickFromRowMenu(controller.get(), 1, R.string.audio_context_menu_track_info);
        // The recreate comes straight after the pick, with no settle. The new screen then shows
        // the dialog while it is still reloading the saved playlist, and it must still resolve row
        // 1.
        controller.recreate();
        controller.get().showDialog(3);
        assertEquals("Saved 1", text(awaitInfoDialog(), R.id.title_text));
    }

    @Test
    public void aLiveStreamShowsItsServersStatus() throws Exception {
        int closedPort;
        // Binds a free loopback port and closes it at once, leaving a port that most likely has no
        // listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // Row 0's stream points at the local server, and row 1's at the closed port.
        PlaylistManagerTest.savePlaylist(app, 0, "LIVE_STREAM", base + "/stream", "http://127.0.0.1:" + closedPort + "/stream");
        Audio596160 activity = Host.<Audio596160>launch().get();
        Host.await(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount() == 2);
        pickFromRowMenu(activity, 0, R.string.audio_context_menu_track_info);
        AlertDialog dialog = awaitInfoDialog();
        String separator = System.getProperty("line.separator");
        // The stream title follows the saved title after a blank line, which is why the separator
        // appears twice.
        assertEquals("Saved 0" + separator + separator + "Takbir, live", text(dialog, R.id.title_text));
        assertEquals(String.join(separator, activity.getString(R.string.metadata_status_online),
                activity.getString(R.string.metadata_current_listeners, 12, 45),
                activity.getString(R.string.metadata_peak_listeners, 30),
                activity.getString(R.string.metadata_max_listeners, 100),
                activity.getString(R.string.metadata_bitrate, 128)), text(dialog, R.id.shoutcast_text));
        // Dismissing lets the next awaitInfoDialog wait for the second row's dialog instead of
        // returning this one.
        dialog.dismiss();

        pickFromRowMenu(activity, 1, R.string.audio_context_menu_track_info);
        AlertDialog withoutServer = awaitInfoDialog();
        assertEquals("Saved 1", text(withoutServer, R.id.title_text));
        // With the server unreachable, the title stays plain and the status section is hidden.
        assertEquals(View.GONE, visibility(withoutServer, R.id.shoutcast_heading));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // Makes the handler block on `release`, which keeps the metadata request and its task in
        // flight.
        slow = true;
        PlaylistManagerTest.savePlaylist(app, 0, "LIVE_STREAM", base + "/stream");
        Audio596160 activity = Host.<Audio596160>launch().get();
        Host.await(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount() == 1);
        pickFromRowMenu(activity, 0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // `pendingTask` is set while the info is loading, and the test keeps a reference to it
        // before cancelling.
        assertNotNull(activity.pendingTask);
        MetadataTask task = activity.pendingTask;
        progress.cancel();
        Host.settle();
        assertTrue(task.isCancelled());
        // Lets the held request finish so that its result reaches a task that has already been
        // cancelled. The sleep and the settles give the background thread time to deliver it.
        release.countDown();
        Host.settle();
        Thread.sleep(200);
        Host.settle();
        // A cancelled task must not open the info dialog even after its response arrives.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
