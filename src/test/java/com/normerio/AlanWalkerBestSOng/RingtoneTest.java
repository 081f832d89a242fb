/*
 * Exercises the screens' context-menu path that sets a track as the ringtone, notification sound
 * or alarm sound. The item's group picks the sound type (1, 2 or 3) and its id picks the row.
 * Before starting SetRingtoneService, the screen checks the phone type, external storage, the list
 * and the kind of track, and asks for write-settings access and the storage permission. Tests act
 * as the user: they flip the WRITE_SETTINGS app-op, grant or deny storage, press dialog buttons,
 * and call onActivityResult and onRequestPermissionsResult by hand. runService then runs the
 * started service and waits for its outcome, and defaultSound reads the MediaStore row the system
 * setting points at.
 */
package com.normerio.AlanWalkerBestSOng;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a track as ringtone, notification sound or alarm sound from the screens' context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Broadcast prefixes of SetRingtoneService and of the Audio553176 playlist manager, whose
     * expansion some tests wait for.
     */
    private static final String SERVICE = "com.normerio.AlanWalkerBestSOng.SetRingtoneService.";
    private static final String MANAGER = "com.normerio.AlanWalkerBestSOng.Audio553176.PlaylistManager.broadcast.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;

    @Before
    public void listen() {
        // Records the service's success and error broadcasts and the manager's expansion. External
        // storage starts out mounted.
        broadcasts = TestHost.record(SERVICE + "RINGTONE_SET", SERVICE + "ERROR", MANAGER + "PLAYLIST_EXPANDED");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The screens bind both services on start.
        TestHost.bindServices();
    }

    @Test
    public void ringtoneAsksBothPermissionsThenSetsTheAsset() throws Exception {
        Audio553174 screen = Robolectric.buildActivity(Audio553174.class).setup().get();
        // With write-settings access denied, choosing the ringtone first brings up an explanation
        // dialog before anything else happens.
        setCanWrite(screen, false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // Item on row 0, group 1: set the first track as the ringtone. The rationale flag set
        // above makes a storage explanation dialog follow later.
        screen.onContextItemSelected(TestHost.entry(screen, 0, 1));
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Request code 50 is what onActivityResult is later called with when the user returns from
        // the settings screen.
        assertEquals(50, settings.requestCode);

        setCanWrite(screen, true);
        // Even with RESULT_CANCELED, the flow goes on because write access is now allowed. Next
        // comes the storage explanation, and then a permission request whose code, 1, equals the
        // group.
        screen.onActivityResult(50, Activity.RESULT_CANCELED, null);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        runService("RINGTONE_SET");
        // The copied file sits in the Ringtones directory and has the same byte length as the
        // audio/morning.wav asset. The title is "Morning" and IS_RINGTONE reads 1.
        String[] sound = defaultSound(Settings.System.RINGTONE, MediaStore.Audio.Media.IS_RINGTONE);
        assertEquals(Environment.DIRECTORY_RINGTONES, new File(sound[0]).getParentFile().getName());
        assertEquals(app.getAssets().openFd("audio/morning.wav").getLength(), new File(sound[0]).length());
        assertEquals("Morning 1", sound[1] + " " + sound[2]);
        assertEquals("ringtone: Morning", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationSoundCopiesARemoteTrack() throws Exception {
        try (TestServer server = new TestServer()) {
            // Serves the 9-byte body "RIFF tone". That is why the copied file is expected to be 9
            // bytes long.
            server.put("/remote.wav", "RIFF tone", "audio/x-wav");
            Audio553176 screen = Robolectric.buildActivity(Audio553176.class).setup().get();
            // The expandable screen has no list until its manager expands it, so the remote row
            // only exists after this.
            expand();
            shadowOf(screen).grantPermissions(STORAGE);
            // Row 2, group 2 sets the remote track as the notification sound, since storage is
            // already granted.
            screen.onContextItemSelected(TestHost.entry(screen, 2, 2));
            runService("RINGTONE_SET");
        }
        String[] sound = defaultSound(Settings.System.NOTIFICATION_SOUND, MediaStore.Audio.Media.IS_NOTIFICATION);
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, new File(sound[0]).getParentFile().getName());
        assertEquals(9, new File(sound[0]).length());
        assertEquals("Remote track 1", sound[1] + " " + sound[2]);
    }

    @Test
    public void aTrackThatCannotBeFetchedEndsInError() throws Exception {
        try (TestServer server = new TestServer()) {
            Audio553176 screen = Robolectric.buildActivity(Audio553176.class).setup().get();
            expand();
            shadowOf(screen).grantPermissions(STORAGE);
            // Row 2, group 3 targets the alarm sound. This server serves no file, so the copy
            // fails and the service sends ERROR.
            screen.onContextItemSelected(TestHost.entry(screen, 2, 3));
            runService("ERROR");
        }
        // The failed run leaves the alarm setting unset.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void cancelOrDenialDropsTheRequest() {
        Audio553174 screen = Robolectric.buildActivity(Audio553174.class).setup().get();
        setCanWrite(screen, false);
        screen.onContextItemSelected(TestHost.entry(screen, 0, 2));
        // The negative button drops the request, so a later settings result starts nothing, even
        // with every permission now in place.
        click(DialogInterface.BUTTON_NEGATIVE);
        setCanWrite(screen, true);
        shadowOf(screen).grantPermissions(STORAGE);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertEquals(0, TestHost.runStarted(SetRingtoneService.class));

        shadowOf(screen).denyPermissions(STORAGE);
        screen.onContextItemSelected(TestHost.entry(screen, 0, 2));
        // Group 2 asks for storage with request code 2. After the denial, a later grant and
        // settings result start nothing.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(screen).grantPermissions(STORAGE);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertEquals(0, TestHost.runStarted(SetRingtoneService.class));
    }

    @Test
    public void checksStopWithAToast() throws Exception {
        Audio553174 first = Robolectric.buildActivity(Audio553174.class).setup().get();
        shadowOf(first.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(first).grantPermissions(STORAGE);
        // On a phone type of NONE, TestHost.entry gives null, so a hand-built item is used
        // instead.
        assertNull(TestHost.entry(first, 0, 1));
        first.onContextItemSelected(item(0, 1));
        assertEquals(first.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // Row 7 is past the end of the list, which gives the could-not-get-item toast.
        first.onContextItemSelected(item(7, 3));
        assertEquals(first.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Unmounted storage stops the notification-sound request, with a toast naming the sound
        // type.
        first.onContextItemSelected(item(0, 2));
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        try (TestServer server = new TestServer()) {
            Audio553176 second = Robolectric.buildActivity(Audio553176.class).setup().get();
            shadowOf(second).grantPermissions(STORAGE);
            // Before the expansion the second screen has no list, which gives the no-playlist
            // toast.
            second.onContextItemSelected(item(0, 2));
            assertEquals(second.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
            expand();
            // Row 3 is a live stream, which cannot be set as the alarm sound.
            second.onContextItemSelected(TestHost.entry(second, 3, 3));
            assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
        }
        // None of the failed checks started SetRingtoneService.
        assertEquals(0, TestHost.runStarted(SetRingtoneService.class));
    }

    /** The MediaStore row that a default-sound setting names: its file, title and type flag. */
    private String[] defaultSound(String setting, String flag) {
        // The setting holds a content URI for the chosen sound. Querying it gives the file path,
        // the title and the type flag, read as a string.
        Uri uri = Uri.parse(Settings.System.getString(app.getContentResolver(), setting));
        try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, flag}, null, null, null)) {
            assertTrue(row.moveToFirst());
            return new String[]{row.getString(0), row.getString(1), row.getString(2)};
        }
    }

    private static void setCanWrite(Activity screen, boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package to allowed or errored. The
        // screens read this as whether system settings may be written.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static MenuItem item(int row, int group) {
        // The item id is the row and the group id the sound type, matching what TestHost.entry
        // builds.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the work that the button press posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the expandable screen's playlist manager until its list is expanded. */
    private void expand() throws Exception {
        TestHost.await(broadcasts, "PLAYLIST_EXPANDED", TestHost::runManager);
    }

    /** Runs the SetRingtoneService intent a screen started and waits for its broadcast with this outcome. */
    private void runService(String outcome) throws Exception {
        // Hands SetRingtoneService the intent the screen started. The outcome may arrive after
        // other work, so the wait keeps running the looper.
        TestHost.runStarted(SetRingtoneService.class);
        TestHost.await(broadcasts, "SetRingtoneService." + outcome, TestHost::idle);
    }
}
