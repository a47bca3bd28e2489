package com.bramemex.takbiranidulfitrimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class ScreenTest {

    private Audio596160 activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        activity = Host.<Audio596160>launch().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheBundledPlaylistAndPlaysTheFirstTrack() {
        assertEquals("Takbiran Idul Fitri", activity.getSupportActionBar().getTitle().toString());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Takbiran 2", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Takbiran 1", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(Host.service(AudioService.class).isPlaying());
    }
}
