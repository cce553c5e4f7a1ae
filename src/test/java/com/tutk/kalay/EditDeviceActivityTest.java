/*
 * Exercises EditDeviceActivity and the settings screens it opens, using SettingsTestBase helpers
 * to set up a device and build screens. A sub-screen is reached by clicking a row, taking the
 * intent the edit screen started and building that screen from it. Its result then goes back
 * through receiveResult, which is how the edit screen learns of a change. Device replies come
 * asynchronously and are waited for with until. tearDown resets the static debug flag, the static
 * cameraDevice, the push app id and BELL's device password, which tests change and would otherwise
 * leak into later tests.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.kpns.KpnsServer;
import com.melvirex.cn.CNPushMessageReceiver;
import com.melvirex.cn.PushRegistry;
import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.StandInCamera;
import com.tutk.IOTC.StandInCameras;
import com.tutk.tutkpush.TutkPush;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class EditDeviceActivityTest extends SettingsTestBase {

    @After
    public void tearDown() throws Exception {
        AppLog.debugEnabled = false;
        EditDeviceActivity.cameraDevice = null;
        PushRegistry.setAppId(null);
        // Restored by reflection because the password test changes BELL's password on the device
        // itself.
        Field password = StandInCamera.class.getDeclaredField("password");
        password.setAccessible(true);
        password.set(StandInCameras.find(BELL), "admin123");
    }

    private EditDeviceActivity edit() {
        return start(EditDeviceActivity.class, liveViewIntent(EditDeviceActivity.class));
    }

    private static void back(Activity a) {
        // Back goes through onKeyDown, where the screen sets its result.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void openShowsTheDoorbellRowsAndRecordingModeAndBackReturnsZero() throws Exception {
        camera(BELL, 1);
        EditDeviceActivity a = edit();
        TextView recording = a.findViewById(R.id.tvRecording);
        // The recording mode comes from the device after setup, so the text stays empty until it
        // answers.
        until(() -> recording.length() > 0);
        assertEquals("Full-time", recording.getText().toString());
        assertTrue(a.findViewById(R.id.layoutEvent).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutRingtone).getVisibility());
        // For BELL, the event row is enabled and the ringtone row shown while the notification row
        // stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.layoutNotification).getVisibility());
        back(a);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // The default of true makes this fail if PWDChange is missing, not only if it is true.
        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra("PWDChange", true));
    }

    @Test
    public void passwordChangeReconnectsWithTheNewOneAndBackReturnsFive() throws Exception {
        camera(BELL, 1);
        EditDeviceActivity a = edit();
        a.findViewById(R.id.layoutPwd).performClick();
        Intent open = started(a, SecurityPasswordActivity.class);
        SecurityPasswordActivity p = start(SecurityPasswordActivity.class, open);
        ((EditText) p.findViewById(R.id.edtOldPassword)).setText("admin123");
        ((EditText) p.findViewById(R.id.edtNewPassword)).setText("newpass12");
        ((EditText) p.findViewById(R.id.edtConfirmPassword)).setText("newpass12");
        // The password screen checks the fields, sends the change and finishes with RESULT_OK and
        // the new password in extra new.
        p.findViewById(R.id.btnOK).performClick();
        until(p::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals("newpass12", shadowOf(p).getResultIntent().getStringExtra("new"));

        // With that result, the edit screen reconnects with newpass12 and keeps it in
        // dev.viewPassword; back then returns 5 with PWDChange true.
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        until(() -> cam.TK_isSessionConnected() && cam.TK_isChannelConnected(0));
        assertEquals("newpass12", dev.viewPassword);
        back(a);
        assertEquals(5, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("PWDChange", false));
    }

    @Test
    public void passwordScreenChecksInputAndTheCameraAnswer() throws Exception {
        camera(BELL, 1);
        SecurityPasswordActivity p = start(SecurityPasswordActivity.class, liveViewIntent(SecurityPasswordActivity.class));
        // Each row holds old, new, confirm and the name of the string the message dialog must
        // show. For example, the third row differs only in case and gets
        // tips_new_passwords_do_not_match.
        String[][] cases = {
                {"", "newpass12", "newpass12", "tips_all_field_can_not_empty"},
                {"wrongpw1", "newpass12", "newpass12", "tips_old_password_is_wrong"},
                {"admin123", "newpass12", "NewPass12", "tips_new_passwords_do_not_match"},
                {"admin123", "admin123", "admin123", "tips_old_password_is_sametonewpwd"},
                {"admin123", "short1", "short1", "txt_Change_Password"},
        };
        for (String[] c : cases) {
            ((EditText) p.findViewById(R.id.edtOldPassword)).setText(c[0]);
            ((EditText) p.findViewById(R.id.edtNewPassword)).setText(c[1]);
            ((EditText) p.findViewById(R.id.edtConfirmPassword)).setText(c[2]);
            p.findViewById(R.id.btnOK).performClick();
            // Looks the expected message up by resource name, so the table can name strings.
            int id = app.getResources().getIdentifier(c[3], "string", app.getPackageName());
            assertEquals(c[3], app.getString(id), latestDialogText());
        }
        // The app's stored password is not the camera's: the camera refuses (819 result != 0).
        dev.viewPassword = "stale1234";
        ((EditText) p.findViewById(R.id.edtOldPassword)).setText("stale1234");
        ((EditText) p.findViewById(R.id.edtNewPassword)).setText("newpass12");
        ((EditText) p.findViewById(R.id.edtConfirmPassword)).setText("newpass12");
        // The refusal comes back from the device asynchronously, and the screen must stay open on
        // it.
        p.findViewById(R.id.btnOK).performClick();
        until(() -> app.getString(R.string.tips_edit_camera_fail).equals(latestDialogText()));
        assertFalse(p.isFinishing());
    }

    @Test
    public void recordingModeIsSentAndShown() throws Exception {
        camera(PLAIN, 0);
        EditDeviceActivity a = edit();
        TextView recording = a.findViewById(R.id.tvRecording);
        until(() -> recording.length() > 0);
        a.findViewById(R.id.layoutRecording).performClick();
        Intent open = started(a, SetRecModeActivity.class);
        SetRecModeActivity r = start(SetRecModeActivity.class, open);
        String[] modes = app.getResources().getStringArray(R.array.recording_mode_cam);
        ListView list = r.findViewById(R.id.lvRecMode);
        // Picks the mode after the checked one, wrapping among three: checked 2 gives 0.
        int mode = (list.getCheckedItemPosition() + 1) % 3;
        // The edit screen passes its shown mode as extra mode, so both screens agree before the
        // change.
        assertEquals(modes[open.getIntExtra("mode", -1)], recording.getText().toString());
        shadowOf(list).performItemClick(mode);
        assertEquals(mode, shadowOf(r).getResultIntent().getIntExtra("mode", -1));
        // The forwarded result updates the text; a fresh edit screen then reads the same mode back
        // from the device.
        shadowOf(a).receiveResult(open, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
        assertEquals(modes[mode], recording.getText().toString());

        TextView again = edit().findViewById(R.id.tvRecording);
        until(() -> again.length() > 0);
        assertEquals(modes[mode], again.getText().toString());
    }

    @Test
    public void eventSettingShowsTheCamerasLevelAndSendsTheNewOne() throws Exception {
        camera(PLAIN, 0);
        EditDeviceActivity a = edit();
        until(() -> a.findViewById(R.id.layoutEvent).isEnabled());
        a.findViewById(R.id.layoutEvent).performClick();
        Intent open = started(a, EventSettingsActivity.class);
        EventSettingsActivity e = start(EventSettingsActivity.class, open);
        ListView list = e.findViewById(R.id.lvEvent);
        until(() -> list.getCheckedItemPosition() >= 0);
        // Next level after the checked one, wrapping among five: checked 4 gives 0.
        int level = (list.getCheckedItemPosition() + 1) % 5;
        shadowOf(list).performItemClick(level);
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, null);

        // A new EventSettingsActivity from the same intent must check the new level once the
        // device answers.
        ListView again = start(EventSettingsActivity.class, open).findViewById(R.id.lvEvent);
        until(() -> again.getCheckedItemPosition() == level);
    }

    @Test
    public void deviceInformationShowsTheReply() throws Exception {
        camera(PLAIN, 0);
        EditDeviceActivity a = edit();
        a.findViewById(R.id.layoutInfo).performClick();
        DeviceInformationActivity i = start(DeviceInformationActivity.class, started(a, DeviceInformationActivity.class));
        TextView model = i.findViewById(R.id.txtModel);
        until(() -> model.length() > 0);
        // The edit screen isn't consulted here; these strings are the device's info reply as the
        // information screen formats it.
        assertEquals("Model: STANDIN-0", model.getText().toString());
        assertEquals("Version: 1.0.0.0", ((TextView) i.findViewById(R.id.txtVersion)).getText().toString());
        assertEquals("Storage: 30436 MB", ((TextView) i.findViewById(R.id.txtTotal)).getText().toString());
    }

    @Test
    public void ringtonePickIsStoredForPushNotifications() throws Exception {
        camera(BELL, 1);
        EditDeviceActivity a = edit();
        a.findViewById(R.id.layoutRingtone).performClick();
        ToneListActity t = start(ToneListActity.class, started(a, ToneListActity.class));
        ListView list = t.findViewById(R.id.lvTone);
        // The first tone is checked by default; item 3 finishes the screen and stores ring03.wav
        // under sound.
        assertEquals(0, list.getCheckedItemPosition());
        shadowOf(list).performItemClick(3);
        assertTrue(t.isFinishing());
        assertEquals("ring03.wav", app.getSharedPreferences("tone_shpreference", 0).getString("sound", null));
    }

    @Test
    public void syncTimeShowsTheAnswerOrTimesOut() throws Exception {
        camera(BELL, 1);
        EditDeviceActivity a = edit();
        a.findViewById(R.id.layout_sync).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        // Loading stays shown until the device answers with the Settings saved toast.
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_loading).getVisibility());
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.layout_loading).getVisibility());

        tearDownCameras();
        camera(OFFLINE, 0);
        EditDeviceActivity b = edit();
        b.findViewById(R.id.layout_sync).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        // OFFLINE gets no answer, so within 20 s the screen shows Timed out and hides loading.
        until(() -> "Timed out".equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals(View.GONE, b.findViewById(R.id.layout_loading).getVisibility());
    }

    @Test
    public void resetReturnsToTheHomeScreen() throws Exception {
        camera(FISHEYE, 3);
        EditDeviceActivity a = edit();
        a.findViewById(R.id.layoutResetDevice).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        // The screen then finishes, starts NewMultiViewActivity with needsRefresh set, and the
        // session ends.
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_loading).getVisibility());
        until(a::isFinishing, 1000);
        started(a, NewMultiViewActivity.class);
        assertTrue(NewMultiViewActivity.needsRefresh);
        until(() -> !cam.TK_isSessionConnected());

        tearDownCameras();
        camera(OFFLINE, 0);
        EditDeviceActivity b = edit();
        b.findViewById(R.id.layoutResetDevice).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        // Without an answer, loading hides after the timeout and a txtTimeout message dialog
        // shows.
        until(() -> b.findViewById(R.id.layout_loading).getVisibility() == View.GONE, 20000);
        assertEquals(app.getString(R.string.txtTimeout), latestDialogText());
    }

    @Test
    public void debugSwitchIsSavedToTheDeviceRow() throws Exception {
        camera(DVR, 2);
        EditDeviceActivity a = edit();
        // The switch sets the static AppLog.debugEnabled at once and writes 1 to debug_mode.
        a.findViewById(R.id.swDebugMode).performClick();
        assertTrue(AppLog.debugEnabled);
        assertEquals(1, deviceColumn("debug_mode"));
    }

    // The click loads TpnsTask, whose static block runs once per sandbox; a sandbox of its own keeps
    // PushNotifierTest's check that loading it leaves the default HTTPS verifier independent of order.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pushSwitchUnbindsAndBindsAndIsSaved() throws Exception {
        KpnsServer kpns = new KpnsServer();
        String url = TutkPush.kpnsGlobalUrl;
        // Points the push URL at a local KpnsServer; finally restores the old URL and stops the
        // server.
        TutkPush.kpnsGlobalUrl = kpns.start();
        try {
            camera(DVR, 2);
            CNPushMessageReceiver.startHandled = false;
            CNPushMessageReceiver.kpnsMapped = false;
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e12ab34cd");
            TutkPush.INSTANCE.initDefault(app);
            // The token callback maps the DVR on the server, and the test waits for that, so the
            // first click unbinds.
            TutkPush.INSTANCE.getCallback().onTokenReceived("fcm", "token-s");
            until(() -> kpns.mappedUids().contains(DVR));
            EditDeviceActivity a = edit();
            View push = a.findViewById(R.id.swNotificationMode);
            assertEquals(View.VISIBLE, a.findViewById(R.id.layoutNotification).getVisibility());
            // Each click flips the mapping and writes notification_mode: 0 after unbinding, 1
            // after binding again.
            push.performClick();
            until(() -> !kpns.mappedUids().contains(DVR));
            assertEquals(0, deviceColumn("notification_mode"));
            assertEquals(View.GONE, a.findViewById(R.id.layout_loading).getVisibility());
            push.performClick();
            until(() -> kpns.mappedUids().contains(DVR));
            assertEquals(1, deviceColumn("notification_mode"));
        } finally {
            kpns.stop();
            TutkPush.kpnsGlobalUrl = url;
        }
    }

    @Test
    public void deleteTellsTheHomeScreenToRemoveTheDevice() throws Exception {
        camera(BELL, 1);
        // The controller lets the screen be destroyed, after which the camera must hold no simple
        // IOTC listeners.
        ActivityController<EditDeviceActivity> screen = Robolectric.buildActivity(EditDeviceActivity.class, liveViewIntent(EditDeviceActivity.class)).setup();
        EditDeviceActivity a = screen.get();
        a.findViewById(R.id.layoutRemove).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        assertTrue(a.isFinishing());
        screen.pause().stop().destroy();
        assertTrue(cam.getSimpleIOTCListeners().isEmpty());
        assertEquals(1, shadowOf(a).getResultCode());
        // The delete reaches home as a deleteReceiver broadcast carrying the UID and uuid, with
        // result code 1.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("deleteReceiver", sent.getAction());
        assertEquals(BELL, sent.getStringExtra("dev_uid"));
        assertEquals(dev.uuid, sent.getStringExtra("dev_uuid"));
    }
}
