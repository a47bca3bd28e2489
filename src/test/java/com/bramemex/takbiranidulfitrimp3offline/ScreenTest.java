/*
 * Robolectric tests of the main screen, each starting from a fresh Host and a launched activity.
 * The first checks what a first launch shows: the three-track bundled playlist, the first track's
 * title and the visible shuffle indicator and seek bar. The second lets playback run, recreates
 * the screen and checks that the new screen shows the same track while the audio service keeps its
 * place.
 */
package com.bramemex.takbiranidulfitrimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private ActivityController<Audio596160> controller;
    private Audio596160 activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        controller = Host.launch();
        activity = controller.get();
    }

    /**
     * Reads the text of a TextView in the current activity, so `activity` must point at the live
     * instance.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheBundledPlaylistAndPlaysTheFirstTrack() {
        assertEquals("Takbiran Idul Fitri", activity.getSupportActionBar().getTitle().toString());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Takbiran 2", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        // The header shows the first bundled track, so playback starts on row 0 without any tap.
        assertEquals("Takbiran 1", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.indicator_shuffle).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seekbar).getVisibility());
    }

    @Test
    public void recreationKeepsTheStateAndThePlayback() {
        // Advances the main looper by 1500 ms so the playing track moves forward before the
        // recreate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        controller.recreate();
        Host.settle();
        // After recreate the controller holds a new activity, and the old reference would point at
        // the destroyed one.
        activity = controller.get();
        assertEquals("Takbiran 1", text(R.id.track_title));
        // A position of at least 1500 shows that recreation did not restart or stop the track.
        assertTrue(Host.service(AudioService.class).getPosition() >= 1500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }
}
