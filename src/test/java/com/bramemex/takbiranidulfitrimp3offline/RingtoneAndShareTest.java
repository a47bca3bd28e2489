/*
 * Checks the row menu actions that make the second bundled track the ringtone, notification sound
 * or alarm, and both share actions, under different grants. Each test launches the screen with the
 * write-settings app-op and the storage permission set as wanted, then picks a row menu entry by
 * its title. Setting a sound is checked end to end: the default URI for that type points into
 * HostMediaStore, whose stored path must be a full copy of the bundled asset in the matching
 * public folder.
 */
package com.bramemex.takbiranidulfitrimp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RingtoneAndShareTest {

    private Application app;
    private Audio596160 activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Both grants are set before the launch; passing false for storage just leaves it ungranted.
     */
    private void launch(boolean canWriteSettings, boolean storageGranted) throws Exception {
        allowWriteSettings(canWriteSettings);
        if (storageGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        activity = Host.<Audio596160>launch().get();
    }

    private void allowWriteSettings(boolean allowed) {
        // Write-settings access is an app-op, so it is set on AppOpsManager for this app's uid and
        // package, with MODE_ERRORED meaning refused.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The default sound of that type is the second bundled track, copied into that folder. */
    private void assertSetAs(int type, String folder) throws Exception {
        // Waits for a default to appear rather than reading it straight after the pick.
        Host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The URI's id n maps to HostMediaStore row n - 1, the same rule its insert uses.
        String path = Host.mediaStore.rows.get((int) android.content.ContentUris.parseId(uri) - 1)
                .getAsString(MediaStore.MediaColumns.DATA);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(folder), "takbir_2.mp3").getPath(), path);
        try (InputStream bundled = app.getAssets().open("takbir_2.mp3")) {
            // A byte-for-byte match with the asset shows the file is a full copy.
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(new File(path).toPath()));
        }
    }

    private void pick(int titleId) {
        // Row position 1 is the second row, whose track is takbir_2.mp3.
        TrackInfoTest.pickFromRowMenu(activity, 1, titleId);
        Host.settle();
    }

    @Test
    public void aTrackBecomesTheRingtoneNotificationSoundAndAlarm() throws Exception {
        launch(true, true);
        // The three picks reuse the same track, and each is checked against its own type and
        // folder.
        pick(R.string.audio_context_menu_ringtone);
        assertSetAs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
        pick(R.string.audio_context_menu_notification_sound);
        assertSetAs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        pick(R.string.audio_context_menu_alarm_sound);
        assertSetAs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void withoutWriteSettingsTheUserIsSentToTheSettingsScreenFirst() throws Exception {
        launch(false, true);
        pick(R.string.audio_context_menu_ringtone);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining the explanation dialog must start no settings screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        pick(R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Accepting opens the system write-settings screen for a result; the app-op is granted
        // before RESULT_OK comes back, and the ringtone pick then completes.
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        Host.settle();
        assertSetAs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
    }

    @Test
    public void withoutStorageThePermissionIsAskedFor() throws Exception {
        launch(true, false);
        pick(R.string.audio_context_menu_alarm_sound);
        // Without storage the pick asks only for WRITE_EXTERNAL_STORAGE; the grant is then fed
        // back through onRequestPermissionsResult with the same request code, and the alarm gets
        // set.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Host.settle();
        assertSetAs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void withoutExternalStorageOrTelephonyItSaysSo() throws Exception {
        launch(true, true);
        // With storage removed, setting a sound stops with a toast that names the sound type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        // With no phone type, the row menu built for position 1 must leave out the ringtone entry.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, 1);
        for (int i = 0; i < menu.size(); i++) {
            assertFalse(menu.getItem(i).getTitle().equals(activity.getString(R.string.audio_context_menu_ringtone)));
        }
    }

    @Test
    public void sharingSendsTheTrackAsText() throws Exception {
        launch(true, true);
        // Row share puts title and file, joined by a space, inside listening_to, e.g. "Takbiran 2
        // takbir_2.mp3".
        pick(R.string.audio_context_menu_share);
        Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Takbiran 2 takbir_2.mp3"),
                shared.getStringExtra(Intent.EXTRA_TEXT));

        // The options menu share puts only the current track's title inside listening_to and
        // appends its file after that.
        shadowOf(activity).clickMenuItem(R.id.share);
        shared = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, "Takbiran 1") + " takbir_1.mp3",
                shared.getStringExtra(Intent.EXTRA_TEXT));
        // startsWith lets a parameter such as a charset follow text/plain.
        assertTrue(shared.getType().startsWith("text/plain"));
    }
}
