/*
 * Drives the player screen through its views and menus, then checks both the screen and the bound
 * AudioService. Each test starts from the fresh launch in setUp, and every helper that clicks or
 * advances time ends with Host.settle before any assertion reads state. Time moves only when the
 * main looper is idled for a set span, so positions, the blinking time and end-of-track behaviour
 * all follow simulated milliseconds.
 */
package com.bramemex.takbiranidulfitrimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Kept so a test can drive the launched screen's lifecycle, as the shuffle and notification
     * tests do.
     */
    private ActivityController<Audio596160> controller;
    private Audio596160 activity;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        Host.start();
        controller = Host.launch();
        activity = controller.get();
        service = Host.service(AudioService.class);
    }

    /**
     * Reads the current text of the view with that id, which must be a TextView or the cast fails.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    /**
     * Positions count the recycler's laid-out children, so position 2 is the third row only while
     * the list shows its top.
     */
    private void tapRow(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.getChildAt(position).performClick();
        Host.settle();
    }

    /**
     * Advances the main looper's clock by millis, running whatever falls due in that span, then
     * settles.
     */
    private void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.settle();
    }

    @Test
    public void freshLaunchPlaysTheFirstTrackAndMarksItsRow() {
        // A fresh launch is on index 0, the seek bar spans the whole track, and time_total shows
        // it as minutes and seconds, here 0:05.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(Host.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:05", text(R.id.time_total));
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Only the current row shows its indicator; the others are INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, recycler.getChildAt(0).findViewById(R.id.row_indicator).getVisibility());
        assertEquals(View.INVISIBLE, recycler.getChildAt(1).findViewById(R.id.row_indicator).getVisibility());
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        tapRow(2);
        assertEquals("Takbiran 3", text(R.id.track_title));
        assertEquals("Takbiran 3", service.getTrackTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        // Two seconds of play come first so the later resume can be checked against a position of
        // at least 2000 ms.
        play(2000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // While paused the current time blinks: hidden 500 ms after the pause, shown again after
        // another 500 ms.
        play(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        play(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming stays on the first track and goes on from where it paused instead of from 0.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.getPosition() >= 2000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextAndPrevMoveThePlayer() {
        // From track 1, next gives track 2; prev twice then goes 2 to 1 to 3, so prev on the first
        // track wraps to the last of the three.
        click(R.id.next);
        assertEquals("Takbiran 2", service.getTrackTitle());
        assertEquals("Takbiran 2", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Takbiran 3", service.getTrackTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopResetsTimesAndTitle() {
        play(2000);
        // Stop is reached through the options menu rather than a view helper, so the settle is
        // done here.
        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.settle();
        assertEquals(AudioService.PlayState.Stopped, service.getPlayState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekingMovesThePosition() {
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser true, as a drag would; 3000 ms
        // shows as 0:03, and the position check allows it to have moved on past 3000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        Host.settle();
        assertTrue(service.getPosition() >= 3000);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleIsSharedWithTheServiceAndKeptAcrossLaunches() throws Exception {
        // With three tracks, turning shuffle on gives the service's playlist a shuffle order of
        // three entries.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(3, service.getPlaylist().shuffleOrder.size());
        // Tears the first screen down fully, so the relaunched screen can only get the shuffle
        // mode from what was kept, not from the old activity.
        controller.pause().stop().destroy();

        Audio596160 relaunched = Host.<Audio596160>launch().get();
        Menu menu = shadowOf(relaunched).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the checked state matches the current mode
        // before it is read.
        relaunched.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatCyclesOffOneAllWithIconAndToast() {
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // The three arrays run in parallel: click i should give messages[i], modes[i] and
        // icons[i], so from OFF the cycle is ONE_TRACK, ALL_TRACKS, then OFF again, with
        // ALL_TRACKS and OFF sharing one icon.
        int[] messages = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(messages[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getPlaylist().repeatMode);
            // getCreatedFromResId tells which drawable resource the indicator was last set from.
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        // Starts on the last track so that running past its end shows what each repeat mode does
        // at the end of the list.
        tapRow(2);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // TRACK_MILLIS + 100 runs just past the end of one track.
        play(Host.TRACK_MILLIS + 100);
        assertEquals("Takbiran 1", service.getTrackTitle());
        assertTrue(service.isPlaying());

        // With repeat one, the end of track 1 plays track 1 again instead of moving on.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        play(Host.TRACK_MILLIS + 100);
        assertEquals("Takbiran 1", service.getTrackTitle());

        // Back on the last track with repeat off, its end stops playback and the title falls back
        // to no_track.
        tapRow(2);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        play(Host.TRACK_MILLIS + 100);
        assertEquals(AudioService.PlayState.Stopped, service.getPlayState());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void theNotificationReturnsToTheScreenWithoutRestartingPlayback() throws Exception {
        // One second of play first lets the check after reopening tell a kept position from one
        // reset to 0.
        play(1000);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        PendingIntent contentIntent = notification.contentIntent;
        // Sending the notification's content intent must start the player screen with the
        // fromNotification extra set to true.
        contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Audio596160.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));

        controller.pause().stop();
        // Builds a new screen from the very intent the notification started, with the old screen
        // paused and stopped.
        Robolectric.buildActivity(Audio596160.class, opened).setup();
        Host.settle();
        assertTrue(service.getPosition() >= 1000);
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        // On a fresh launch this menu item answers only with the no_current_track toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
