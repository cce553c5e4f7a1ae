/*
 * Robolectric tests drive LiveViewNewActivity against the StandInCamera for UID, reached through a
 * real CameraDevice session. setUp stores the device in the database and in the static lists
 * InitCamActivity.cameraDevices and deviceItems, then brings channel 0 up as the home screen
 * would. open passes the same bundle the home screen sends, and each test then clicks or touches
 * views. Tests wait either for counters on the StandInCamera (talk bytes, pan, tilt) or for
 * replies caught by reply. waitFor idles the main looper, because the camera answers on its own
 * threads. tearDown destroys the activity, gives the camera back its password, and resets the
 * static flags the activity reads.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.StandInCamera;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.IOTC.StandInCameras;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.kalay.camera.CameraDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The live view's jobs on the stand-in plain camera, opened with the extras the home screen sends
 * (NewMultiViewActivity.openLiveView), acting before the 811 key check is handled.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewNewActivityTest {
    private static final String UID = "STANDINPLAIN00000001";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Found by the same UID; its talk byte count and pan and tilt positions show what the camera
     * received.
     */
    private final StandInCamera standIn = StandInCameras.find(UID);
    private CameraDevice camera;
    private DeviceInfo device;
    private ActivityController<LiveViewNewActivity> controller;
    private LiveViewNewActivity activity;
    /**
     * The password the camera holds now. A test that changes it must set this too, so tearDown can
     * change it back to admin123 for the tests that follow.
     */
    private String standInPassword = "admin123";

    @Before
    public void setUp() {
        // The database row comes first because its id goes into the DeviceInfo, and the rename and
        // password tests later read this row back by dev_uid.
        long dbId = new DatabaseHelper(app).addDevice("Front door", UID, "", "", "admin", "admin123", 3, 0, 0, 0);
        camera = new CameraDevice("Front door", UID, "admin", "admin123");
        device = new DeviceInfo(dbId, camera.getUuid(), "Front door", UID, "admin", "admin123", "", 3, 0, null, 0, 0, 0, 1, 0);
        InitCamActivity.cameraDevices.add(camera);
        InitCamActivity.deviceItems.add(device);
        // as the home screen leaves it: session and channel 0 up
        Camera.sdkInitialized = true;
        camera.TK_connect(UID, "admin", "admin123");
        camera.TK_start(0, 0);
        waitFor(() -> camera.TK_isChannelConnected(0));
    }

    @After
    public void tearDown() {
        // controller stays null when a test builds its activity directly or never opens one. The
        // isDestroyed check skips an activity that has already gone through destroy.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        if (!standInPassword.equals("admin123")) {
            // the stand-in cameras live as long as the JVM: give the camera its password back
            camera.TK_disconnect();
            // The session must use the camera's current password before the change request can
            // succeed. Reply 819 is awaited so the password is back to admin123 before the
            // disconnect.
            camera.TK_connect(UID, "admin", standInPassword);
            camera.TK_start(0, 0);
            waitFor(() -> camera.TK_isChannelConnected(0));
            reply(819, () -> camera.changePassword(standInPassword, "admin123"));
        }
        camera.TK_disconnect();
        InitCamActivity.cameraDevices.clear();
        InitCamActivity.deviceItems.clear();
        // These statics outlive the test: open sets the two NewMultiViewActivity flags and a test
        // sets debugMode-driven logging, so each is reset here.
        NewMultiViewActivity.isCallbackBlocked = false;
        NewMultiViewActivity.isDewarpMode = false;
        AppLog.debugEnabled = false;
        Camera.sdkInitialized = false;
    }

    /** Opens the live view with the intent NewMultiViewActivity.openLiveView builds. */
    private void open(String connStatus) {
        // Both flags are set before building, as the home screen does before it opens the live
        // view.
        NewMultiViewActivity.isDewarpMode = true;
        NewMultiViewActivity.isCallbackBlocked = true;
        Bundle bundle = new Bundle();
        bundle.putString("dev_uid", device.uid);
        bundle.putString("dev_uuid", device.uuid);
        bundle.putString("dev_nickname", device.nickname);
        bundle.putString("conn_status", connStatus);
        bundle.putString("view_acc", device.viewAccount);
        bundle.putString("view_pwd", device.viewPassword);
        bundle.putInt("camera_channel", device.channelIndex);
        bundle.putString("OriginallyUID", device.uid);
        bundle.putInt("OriginallyChannelIndex", device.channelIndex);
        // setup() runs create, start and resume, so the activity is live when this returns.
        controller = Robolectric.buildActivity(LiveViewNewActivity.class, new Intent().putExtras(bundle)).setup();
        activity = controller.get();
    }

    /** Opens the live view on the session home left up and waits for the first picture. */
    private void openLive() {
        // Both permissions are granted so the microphone and storage checks pass unless a test
        // denies one.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(app.getString(R.string.connstus_connected));
        VideoMonitor monitor = (VideoMonitor) view(R.id.mVideoMonitor);
        // Waits for a decoded frame with a nonzero width and for recording to be enabled, which
        // the recording test needs before its first click.
        waitFor(() -> monitor.getVideoWidth() > 0 && view(R.id.buttonRecording).isEnabled());
    }

    /** Runs a request and returns the camera's reply of the given type. */
    private byte[] reply(int type, Runnable request) {
        // A one-element array lets the anonymous listener store the reply; a later reply of the
        // same type overwrites it until the listener is removed.
        byte[][] got = new byte[1][];
        InterfaceCtrl.SimpleIRegisterIOTCListener listener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
            @Override
            public void receiveIOCtrlData(Camera c, int avChannel, int msgType, byte[] data) {
                if (msgType == type) got[0] = data;
            }
        };
        // The listener is registered before the request runs, so a reply that comes back at once
        // is not missed.
        camera.TK_registerIOTCListener(listener);
        request.run();
        waitFor(() -> got[0] != null);
        // The listener is removed after each call, so repeated calls inside waitFor do not pile up
        // listeners on the camera.
        camera.TK_unregisterIOTCListener(listener);
        return got[0];
    }

    /** Clicks OK in the change-password dialog with these entries and returns the message shown. */
    private String changePassword(AlertDialog dialog, String old, String pwd, String confirm) {
        ((EditText) dialog.findViewById(R.id.edtOldPassword)).setText(old);
        ((EditText) dialog.findViewById(R.id.edtNewPassword)).setText(pwd);
        ((EditText) dialog.findViewById(R.id.edtConfirmPassword)).setText(confirm);
        // Each failed OK leaves the dialog open with its fields, so one dialog can be filled
        // again.
        dialog.findViewById(R.id.btnOK).performClick();
        // The message is read from the newest AlertDialog, which is the one the OK click opened.
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) message.findViewById(R.id.txtMessage)).getText().toString();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private int background(int id) {
        // Returns the drawable resource id the view's background was created from, so toggled
        // button images can be compared by id.
        return shadowOf(view(id).getBackground()).getCreatedFromResId();
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Both times are now, and the meta state is 0; callers recycle nothing.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /** Idles the main looper until the condition holds (the stand-in answers on its own threads). */
    private static void waitFor(BooleanSupplier condition) {
        // The deadline is 5 seconds of real time. The condition is tested before any idling, so a
        // condition that already holds returns at once.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Posted work, including delayed posts whose time has come, runs between checks. The
            // 10 ms sleep gives the camera threads time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void openShowsVideoStatusAndDebugPanel() {
        device.debugMode = 1;
        openLive();
        assertEquals(View.GONE, view(R.id.rl_online).getVisibility());
        assertEquals(app.getString(R.string.connstus_connected), ((TextView) view(R.id.btn_ConnectionStatus)).getText().toString());
        assertEquals("Front door", ((TextView) view(R.id.tvTitle)).getText().toString());
        // statistics arrive once a second and fill the debug panel
        waitFor(() -> view(R.id.pnlCameraInfo).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) view(R.id.txtBitRate)).getText().toString().endsWith("Kbps"));
    }

    /**
     * Robolectric's AudioRecord shadow (a final class, so it is replaced, not extended) gives a
     * minimum buffer that is no whole number of 16-bit stereo frames; this one gives whole frames and
     * reads silence, so the app's microphone check and the talk thread run.
     */
    @Implements(AudioRecord.class)
    public static class WholeFrameAudioRecord {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // Gives a quarter second of 16-bit samples. For example, 8000 Hz in stereo gives 8000
            // / 4 * 2 * 2 = 8000 bytes, which is 2000 whole frames of 4 bytes.
            return sampleRate / 4 * channelCount * 2;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
            // Fills the requested range with zeros and reports it all read, so each read is a full
            // buffer of silence.
            java.util.Arrays.fill(data, offset, offset + size, (byte) 0);
            return size;
        }
    }

    @Test
    @Config(shadows = WholeFrameAudioRecord.class)
    public void soundAndTalkWithTheirPermissionCheck() {
        openLive();
        view(R.id.btnSound).performClick();
        // The first click switches sound on (the _h image), and the second switches it back to the
        // switch image.
        assertEquals(R.drawable.btn_tb_sound_h, background(R.id.btnSound));
        view(R.id.btnSound).performClick();
        assertEquals(R.drawable.btn_tb_sound_switch, background(R.id.btnSound));

        // without the microphone permission a tap only asks for it
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        view(R.id.btnSpeaker).performClick();
        // The tap requests RECORD_AUDIO, and the button keeps its off image.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(R.drawable.btn_call_on_switch, background(R.id.btnSpeaker));

        // with it the microphone check passes and the camera receives the talk audio until talk off
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        view(R.id.btnSpeaker).performClick();
        assertEquals(R.drawable.btn_lv_talking_h, background(R.id.btnSpeaker));
        // The count is taken once talk is on. More than 1000 further bytes show that audio reaches
        // the camera.
        long talked = standIn.getTalkBytes();
        waitFor(() -> standIn.getTalkBytes() > talked + 1000);
        view(R.id.btnSpeaker).performClick();
        assertEquals(R.drawable.btn_call_on_switch, background(R.id.btnSpeaker));
        // The 300 ms lets in-flight audio land. The count must then stay the same for another 500
        // ms, which shows the talk thread stopped.
        sleep(300);
        long stopped = standIn.getTalkBytes();
        sleep(500);
        assertEquals(stopped, standIn.getTalkBytes());
    }

    @Test
    public void ptzPressHoldReleaseAndRoundPad() {
        openLive();
        view(R.id.btn_ptz).performClick();
        assertEquals(View.VISIBLE, view(R.id.dl_rmv).getVisibility());

        // a short press moves one step
        View up = view(R.id.iv_lv_ptz_up);
        // A single down and up must raise the tilt by at least one step.
        int tilt = standIn.getPtzTilt();
        up.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        up.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 1));
        waitFor(() -> standIn.getPtzTilt() > tilt);

        // a held press repeats until released
        View left = view(R.id.iv_lv_ptz_left);
        int pan = standIn.getPtzPan();
        left.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        // Real time lets the camera threads work, and the looper clock is moved 450 ms so delayed
        // repeat posts run. The pan must then drop by more than one step, which a single press
        // would not do.
        sleep(450);
        ShadowLooper.idleMainLooper(450, java.util.concurrent.TimeUnit.MILLISECONDS);
        waitFor(() -> standIn.getPtzPan() < pan - 1);
        left.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 1));
        // 300 ms lets the last command land. The pan must then hold for 1200 ms after release.
        sleep(300);
        int stopped = standIn.getPtzPan();
        sleep(1200);
        assertEquals(stopped, standIn.getPtzPan());

        // the round pad: a tap on its right quarter pans right
        View pad = view(R.id.dl_rmv);
        // For example, a 400-pixel-wide pad gives x = 340, on the vertical middle, which lies in
        // the right quarter.
        float x = pad.getWidth() * 0.85f, y = pad.getHeight() / 2f;
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        waitFor(() -> standIn.getPtzPan() > stopped);

        view(R.id.btn_ptz).performClick();
        assertEquals(View.GONE, view(R.id.dl_rmv).getVisibility());
    }

    @Test
    public void qualityPanelAutoHidesAndTheReplySetsTheLabel() {
        openLive();
        view(R.id.buttonQVGA).performClick();
        assertEquals(View.VISIBLE, view(R.id.videoQualityLayout).getVisibility());
        // Real time passes first so the panel's hide timer can expire; waitFor then idles the
        // looper until the panel is gone.
        sleep(2200);
        waitFor(() -> view(R.id.videoQualityLayout).getVisibility() == View.GONE);

        view(R.id.buttonQVGA).performClick();
        // Picking a quality closes the panel at once. The label changes only when the camera's
        // reply is handled.
        view(R.id.btnMIN).performClick();
        assertEquals(View.GONE, view(R.id.videoQualityLayout).getVisibility());
        String low = app.getString(R.string.txt_1080_low);
        waitFor(() -> low.equals(((TextView) view(R.id.txtResolution)).getText().toString()));
    }

    @Test
    public void snapshotAndRecording() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openLive();
        File shots = new File(Environment.getExternalStorageDirectory(), "Snapshot/" + UID + "/CH1");
        view(R.id.buttonSnapshot).performClick();
        // Snapshots go to Snapshot/UID/CH1 under external storage, and the test waits for exactly
        // one file there.
        waitFor(() -> shots.list() != null && shots.list().length == 1);
        String shot = new File(shots, shots.list()[0]).getAbsolutePath();
        // The saved file must also be handed to the media scanner.
        waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(shot));

        File videos = new File(Environment.getExternalStorageDirectory(), "Record/" + UID + "/CH1");
        TextView timer = (TextView) view(R.id.tvRecording);
        // 300 MB free or less: refused
        view(R.id.buttonRecording).performClick();
        assertEquals(app.getString(R.string.recording_tips_size), ShadowToast.getTextOfLatestToast());
        // Registers free and available blocks for the storage root so that the second click passes
        // the free-space check.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 512000, 256000, 256000);
        view(R.id.buttonRecording).performClick();
        assertEquals(R.drawable.btn_lv_record_stop, background(R.id.buttonRecording));
        waitFor(() -> view(R.id.layoutRecording).getVisibility() == View.VISIBLE && timer.getText().length() > 0);
        // Recording runs a little over a second so the file has content before it is stopped.
        sleep(1100);
        view(R.id.buttonRecording).performClick();
        waitFor(() -> view(R.id.layoutRecording).getVisibility() != View.VISIBLE);
        assertTrue(videos.list().length > 0 && new File(videos, videos.list()[0]).length() > 0);
    }

    @Test
    public void ledTogglesFollowTheRepliesAndBatteryShows() {
        openLive();
        // the status reply (battery 80) on open sets the battery icon
        waitFor(() -> shadowOf(((android.widget.ImageView) view(R.id.bat_level_display)).getDrawable()) != null
                && shadowOf(((android.widget.ImageView) view(R.id.bat_level_display)).getDrawable()).getCreatedFromResId() == R.drawable.bat_level_00);
        view(R.id.buttonIrled).performClick();
        waitFor(() -> background(R.id.buttonIrled) == R.drawable.btn_lv_led_ir_h);
        view(R.id.buttonStaled).performClick();
        // The LED image is recorded after one click; the second click must change it, whatever
        // state the camera reported first.
        int led = background(R.id.buttonStaled);
        view(R.id.buttonStaled).performClick();
        waitFor(() -> background(R.id.buttonStaled) != led);
    }

    @Test
    public void flipSendsTheOppositeOfTheCameraMode() {
        // the camera shows the picture upside down (mode 3); the screen reads the mode on open (883)
        reply(881, () -> camera.setPtzUpDown(0, (byte) 3));
        openLive();
        // (our own 883 comes after the screen's, which is then queued for the main looper)
        assertEquals(3, reply(883, () -> camera.requestVideoMode(0))[4]);
        // Lets the screen handle its own queued 883 reply before the first click, so the click
        // works from mode 3.
        shadowOf(Looper.getMainLooper()).idle();
        view(R.id.buttonUpdown).performClick();
        // Each poll sends a new 883 request. From mode 3 the first click gives 0, the next gives
        // 1, and the third gives 0 again.
        waitFor(() -> reply(883, () -> camera.requestVideoMode(0))[4] == 0);
        view(R.id.buttonUpdown).performClick();
        waitFor(() -> reply(883, () -> camera.requestVideoMode(0))[4] == 1);
        shadowOf(Looper.getMainLooper()).idle();
        view(R.id.buttonUpdown).performClick();
        waitFor(() -> reply(883, () -> camera.requestVideoMode(0))[4] == 0);
    }

    @Test
    public void weakPasswordPromptsAChangeWithItsChecksThen819() {
        // a weak password (digits only) on the camera and in the app
        reply(819, () -> camera.changePassword("admin123", "12345678"));
        // The device entry, the tearDown record and the database row all get the new password, so
        // the screen connects with it.
        standInPassword = device.viewPassword = "12345678";
        new DatabaseHelper(app).updatePassword(UID, "12345678");
        open(app.getString(R.string.connstus_connected));
        // a tap on the connected video asks for a stronger password
        view(R.id.rl_online).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof WifiPasswordDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();

        // Each refused entry returns the message shown: empty old field, wrong old password, a
        // confirmation that differs, and a new password equal to the old one.
        assertEquals(app.getString(R.string.tips_all_field_can_not_empty), changePassword(change, "", "abcd1234", "abcd1234"));
        assertEquals(app.getString(R.string.tips_old_password_is_wrong), changePassword(change, "1234", "abcd1234", "abcd1234"));
        assertEquals(app.getString(R.string.tips_new_passwords_do_not_match), changePassword(change, "12345678", "abcd1234", "abcd4321"));
        assertEquals(app.getString(R.string.tips_old_password_is_sametonewpwd), changePassword(change, "12345678", "12345678", "12345678"));
        // Both abc123 and abcdefgh are refused, and the message shown is the txt_Change_Password
        // string.
        assertEquals(app.getString(R.string.txt_Change_Password), changePassword(change, "12345678", "abc123", "abc123"));
        assertEquals(app.getString(R.string.txt_Change_Password), changePassword(change, "12345678", "abcdefgh", "abcdefgh"));
        // After six refusals the change dialog is still open.
        assertTrue(change.isShowing());

        // a good change: reply 819 saves it and reconnects with it
        changePassword(change, "12345678", "abcd1234", "abcd1234");
        // A valid change closes the dialog at once. The device password is set only when reply 819
        // arrives, which waitFor watches for.
        assertFalse(change.isShowing());
        waitFor(() -> "abcd1234".equals(device.viewPassword));
        // Recorded only after the camera accepted the change, so tearDown restores from the right
        // password.
        standInPassword = "abcd1234";
        assertEquals(app.getString(R.string.txt_Change_Password_Success),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtMessage)).getText().toString());
        // The new password must also be in the device row of the database.
        try (Cursor c = new DatabaseHelper(app).getDatabase().rawQuery("SELECT view_pwd FROM device WHERE dev_uid = ?", new String[]{UID})) {
            assertTrue(c.moveToFirst());
            assertEquals("abcd1234", c.getString(0));
        }
    }

    @Test
    public void fullScreenTapsAndRotationBack() {
        openLive();
        view(R.id.btnFullScreen).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric does not rotate by itself, so the landscape qualifiers and a configuration
        // change follow the requested orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app.getResources().getConfiguration());
        View monitor = view(R.id.mVideoMonitor);
        // In landscape each ACTION_UP on the monitor toggles the toolbar: the first hides it and
        // the title bar, and the second shows the toolbar again.
        monitor.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
        assertEquals(View.INVISIBLE, view(R.id.toolbarLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.layoutTitleBar).getVisibility());
        monitor.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
        assertEquals(View.VISIBLE, view(R.id.toolbarLayout).getVisibility());
        // pinching back to 1.0 rescales the picture to the screen
        ((VideoMonitor) monitor).scaleReset();
        // back in landscape turns the screen to portrait, it does not leave
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        // Puts the qualifiers back to portrait.
        RuntimeEnvironment.setQualifiers("+port");
    }

    @Test
    public void renameRefusesAnEmptyName() {
        openLive();
        view(R.id.tvTitle).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) dialog.findViewById(R.id.edtText);
        // An empty name keeps the dialog open.
        dialog.findViewById(R.id.btnOK).performClick();
        assertTrue(dialog.isShowing());
        name.setText("Porch");
        dialog.findViewById(R.id.btnOK).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Porch", ((TextView) view(R.id.tvTitle)).getText().toString());
        try (Cursor c = new DatabaseHelper(app).getDatabase().rawQuery("SELECT dev_nickname FROM device WHERE dev_uid = ?", new String[]{UID})) {
            assertTrue(c.moveToFirst());
            assertEquals("Porch", c.getString(0));
        }
    }

    @Test
    public void wrongPasswordDialogReconnectsThenTheKeyCheckCloses() {
        // With the session down and a wrong password saved, the screen connects on its own and
        // fails. The empty conn_status means no status is handed over.
        camera.TK_disconnect();
        device.viewPassword = "wrong1234";
        open("");
        String wrong = app.getString(R.string.connstus_wrong_password);
        TextView status = (TextView) view(R.id.btn_ConnectionStatus);
        // The status text changes when the camera refuses the wrong password.
        waitFor(() -> wrong.contentEquals(status.getText()));
        view(R.id.rl_online).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edtText)).setText("admin123");
        dialog.findViewById(R.id.btnOK).performClick();
        // the channel comes up with the right password; the 811 reply that follows has no key
        waitFor(() -> activity.isFinishing());
        assertEquals("admin123", device.viewPassword);
        assertEquals(app.getString(R.string.connstus_connected), status.getText().toString());
    }

    @Test
    public void buttonsOpenEventListSettingsAndWifi() {
        openLive();
        view(R.id.btnEventlist).performClick();
        Intent events = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventListActivity.class.getName(), events.getComponent().getClassName());
        assertEquals(device.uuid, events.getStringExtra("dev_uuid"));
        view(R.id.buttonSetwifi).performClick();
        Intent wifi = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetWiFiActivity.class.getName(), wifi.getComponent().getClassName());
        assertEquals(UID, wifi.getStringExtra("dev_uid"));
        view(R.id.bar_right_imgBtn).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditDeviceActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(device.uuid, edit.getStringExtra("dev_uuid"));
        // EditDevice's delete result closes the live view
        shadowOf(activity).receiveResult(edit, Activity.RESULT_FIRST_USER, new Intent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFromSettingsOffersPlayWhoseTapShowsNewFrames() {
        openLive();
        view(R.id.bar_right_imgBtn).performClick();
        // The activity is stopped and then restarted after 200 ms of real time, as it is when
        // coming back from settings; the play overlay must then show.
        controller.pause().stop();
        sleep(200);
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.rl_online).getVisibility());
        // Counts frames on a one-element array that the listener can write. Requiring more than
        // one shows that frames keep coming after the tap.
        int[] frames = {0};
        camera.TK_registerIOTCListener(new InterfaceCtrl.SimpleIRegisterIOTCListener() {
            @Override
            public void receiveFrameData(Camera c, int avChannel, android.graphics.Bitmap frame) {
                frames[0]++;
            }
        });
        view(R.id.rl_online).performClick();
        waitFor(() -> frames[0] > 1 && view(R.id.rl_online).getVisibility() == View.GONE);
    }

    @Test
    public void voiceControlSendsTheSpokenDirection() {
        openLive();
        view(R.id.btnSpeaker).performLongClick();
        assertEquals(View.VISIBLE, view(R.id.layout_speech).getVisibility());
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(recognizer);
        int pan = standIn.getPtzPan();
        Bundle results = new Bundle();
        ArrayList<String> texts = new ArrayList<>();
        texts.add("turn right");
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, texts);
        // Delivers "turn right" as the recognition result, which must raise the camera's pan.
        shadowOf(recognizer).triggerOnResults(results);
        waitFor(() -> standIn.getPtzPan() > pan);
    }

    @Test
    public void backSavesTheThumbnailAndFinishes() {
        openLive();
        File thumb = new File(Environment.getExternalStorageDirectory(), "Thumbnail/" + UID + "/Snapshot/Snapshot.png");
        // Back in portrait saves the thumbnail to Thumbnail/UID/Snapshot/Snapshot.png before
        // finishing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(thumb::exists);
        // The looper clock moves a second on, so that delayed work after the thumbnail runs.
        // Finishing also clears NewMultiViewActivity.isCallbackBlocked, which open had set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        assertFalse(NewMultiViewActivity.isCallbackBlocked);
    }

    @Test
    public void eventForADeviceNoLongerStoredCloses() {
        // as when the system starts the screen again in a fresh process, whose device lists are empty
        InitCamActivity.cameraDevices.clear();
        InitCamActivity.deviceItems.clear();
        Intent event = new Intent().putExtra("dev_uid", UID).putExtra("dev_uuid", device.uuid).putExtra("event_type", "1");
        // Only create runs, and controller stays null, so tearDown leaves this activity alone. The
        // screen is already finishing by the end of create.
        activity = Robolectric.buildActivity(LiveViewNewActivity.class, event).create().get();
        assertTrue(activity.isFinishing());
    }
}
