/*
 * Drives ChannelViewActivity under Robolectric the way a user reaches it. Each test stores a DVR
 * row with DatabaseHelper, starts NewMultiViewActivity, taps the row or passes notification
 * extras, and builds the channel screen from the intent home starts. The StandInCameras devices
 * answer on their own threads, so waitFor idles the main looper in a loop until a screen state
 * appears instead of asserting at once. InitCamActivity's static device lists, the two SDK flags
 * and ChannelViewActivity.channelList are shared across tests. For that reason tearDown must run
 * cleanUp and put the DVR's password back to admin123 before the next test.
 * DvrLiveViewNewActivityTest reuses the static helpers here.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.StandInCameras;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The DVR channel screen, opened from the home screen the way a tap on a DVR row (or a DVR's notification) opens it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelViewActivityTest {

    /**
     * UID the StandInCameras registry answers for; tests change its device password by reflection
     * and read its stored rows by it.
     */
    static final String DVR = "STANDINDVR0000000003";

    /** Stores the camera as home lists it, starts home (with a notification's extras, or taps the row) and returns the intent home starts. */
    static Intent openFromHome(String uid, int type, String password, Intent homeIntent, Class<?> screen) {
        // The row is written before home is built so that home lists it when it sets up; the
        // argument after the password is the type, 2 in every DVR test here.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).addDevice("Cam", uid, "", "", "admin", password, 0, 0, type, 0);
        // Both flags are set by hand, and cleanUp sets them back to false so each test starts from
        // the same state.
        InitCamActivity.iotcInitialized = true;
        Camera.sdkInitialized = true;
        Activity home = Robolectric.buildActivity(NewMultiViewActivity.class, homeIntent).setup().get();
        // A null homeIntent means a tap on the row; a notification intent carries its own extras,
        // and home starts the screen from them without a tap.
        if (homeIntent == null) {
            View image = home.findViewById(R.id.item_image);
            long t = SystemClock.uptimeMillis();
            // A down at (5,5) inside the row's image, then an up 50 ms later at the same point,
            // reads as a tap.
            image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            // The view posts its click, so the looper is idled for the click to run and start the
            // next screen.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Drains every intent home started, in order, and returns the first whose component class
        // is the wanted screen; intents for other screens are skipped and consumed.
        for (Intent i = shadowOf(home).getNextStartedActivity(); i != null; i = shadowOf(home).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        // Reached when no started intent targets the screen, including when home started nothing
        // at all.
        throw new AssertionError(screen.getSimpleName() + " not opened");
    }

    /** Idles the main looper until the condition holds (the stand-in cameras answer on their own threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 300 rounds of a 10 ms sleep plus a looper idle, about three seconds of wall time.
        // The sleep lets the device threads run and the idle runs what they posted. A condition
        // already true costs no round.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop so the last idle's effects count; otherwise fails with
        // timed out.
        assertTrue("timed out", condition.call());
    }

    static void cleanUp() {
        // Each device is disconnected before the static lists are emptied, since after clear() the
        // test could no longer reach it.
        for (CameraDevice camera : InitCamActivity.cameraDevices) {
            camera.TK_disconnect();
        }
        InitCamActivity.cameraDevices.clear();
        InitCamActivity.deviceItems.clear();
        InitCamActivity.uidEntries.clear();
        InitCamActivity.iotcInitialized = false;
        Camera.sdkInitialized = false;
        ChannelViewActivity.channelList.clear();
    }

    /** The device's own password (its state), set as its owner would have set it. */
    static void setCameraPassword(String uid, String password) throws Exception {
        // Sets the private password field of the object StandInCameras.find returns, by reflection
        // on its runtime class; this changes what the device accepts without touching the app's
        // stored password.
        java.lang.reflect.Field f = StandInCameras.find(uid).getClass().getDeclaredField("password");
        f.setAccessible(true);
        f.set(StandInCameras.find(uid), password);
    }

    @After
    public void tearDown() throws Exception {
        cleanUp();
        // Restores admin123, the password the other tests open with, so a change made by one test
        // doesn't carry into the next.
        setCameraPassword(DVR, "admin123");
    }

    private ChannelViewActivity open(String password) throws Exception {
        // Opens the DVR (type 2) by a tap on its home row, then builds the channel screen from the
        // intent home started.
        Intent intent = openFromHome(DVR, 2, password, null, ChannelViewActivity.class);
        return Robolectric.buildActivity(ChannelViewActivity.class, intent).setup().get();
    }

    private static void collect(View v, List<View> out, Class<?> type) {
        // Depth-first walk that keeps only views of the type that are shown, so hidden cells and
        // labels don't count. Order follows child order, which keeps the page string stable.
        if (type.isInstance(v) && v.isShown()) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out, type);
        }
    }

    /** The channel cells of the page on screen: their names and how many show video. */
    private static String page(ChannelViewActivity a) {
        ViewPager pager = a.findViewById(R.id.channelviewpager);
        // Reads the fragment at the pager's current index from pagerAdapter, so only the page on
        // screen is described.
        View current = a.pagerAdapter.getItem(pager.getCurrentItem()).getView();
        List<View> names = new ArrayList<>();
        List<View> monitors = new ArrayList<>();
        collect(current, names, TextView.class);
        collect(current, monitors, VideoMonitor.class);
        StringBuilder s = new StringBuilder();
        for (View n : names) s.append(((TextView) n).getText()).append(' ');
        int video = 0;
        // A cell counts as showing video once its VideoMonitor reports a width above zero; four
        // such labelled cells give "CH1 CH2 CH3 CH4 / video 4".
        for (View m : monitors) if (((VideoMonitor) m).getVideoWidth() > 0) video++;
        return s.toString().trim() + " / video " + video;
    }

    private static String lastMessage() {
        // Message text of the latest dialog, or null when that dialog has no txtMessage view, such
        // as an input dialog.
        TextView t = ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage);
        return t == null ? null : t.getText().toString();
    }

    private static int channelRows(String uid) {
        // Counts the DVR's stored channel rows, leaving out rows whose channel_monitor is
        // negative.
        Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getDatabase()
                .rawQuery("SELECT channel_name FROM channel WHERE dev_uid = ? AND channel_monitor >= 0", new String[]{uid});
        int n = c.getCount();
        c.close();
        return n;
    }

    private static String storedDevice(String column) {
        Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getDatabase()
                .rawQuery("SELECT " + column + " FROM device WHERE dev_uid = ?", new String[]{DVR});
        // The result of moveToFirst isn't checked, so the device row must exist; callers pass only
        // fixed column names.
        c.moveToFirst();
        String v = c.getString(0);
        c.close();
        return v;
    }

    @Test
    public void openingStoresTheChannelsShowsEachOnItsCellAndBackDisconnects() throws Exception {
        ChannelViewActivity a = open("admin123");
        // Four stored rows plus four named cells, all with video, mean the screen fetched the
        // channel list and started every channel.
        waitFor(() -> channelRows(DVR) == 4 && page(a).equals("CH1 CH2 CH3 CH4 / video 4"));
        assertEquals(2, a.pagerAdapter.getCount()); // a full page is followed by an empty one
        assertEquals(a.getString(R.string.connstus_connected), ((TextView) a.findViewById(R.id.btn_ConnectionStatus)).getText());

        // Back is sent through onKeyDown, where the screen finishes with RESULT_OK; the session
        // closes afterwards, so the disconnect is waited for rather than asserted.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        waitFor(() -> !InitCamActivity.cameraDevices.get(0).TK_isSessionConnected());
    }

    @Test
    public void gridButtonsPageTheChannelsSwipeWithTheIndicatorAndKeepTheChoice() throws Exception {
        ChannelViewActivity a = open("admin123");
        waitFor(() -> page(a).endsWith("video 4"));
        // view2_btn puts two cells on a page. Four channels make two full pages plus a trailing
        // empty one, 3 in all, and the indicator shows.
        a.findViewById(R.id.view2_btn).performClick();
        assertEquals(3, a.pagerAdapter.getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.indicator).getVisibility());
        waitFor(() -> page(a).equals("CH1 CH2 / video 2"));
        ((ViewPager) a.findViewById(R.id.channelviewpager)).setCurrentItem(1);
        // After the swipe to page 1, only the second pair is laid out and both play.
        waitFor(() -> page(a).equals("CH3 CH4 / video 2"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the buttons come back after a second
        // view9_btn fits all four channels on one page, so there is one page and the indicator is
        // hidden. The choice is stored as 3 under the DVR's UID in the viewmode preferences.
        a.findViewById(R.id.view9_btn).performClick();
        assertEquals(1, a.pagerAdapter.getCount());
        assertEquals(View.GONE, a.findViewById(R.id.indicator).getVisibility());
        assertEquals(3, a.getSharedPreferences("viewmode", 0).getInt(DVR, -1));
    }

    @Test
    public void aStoppedViewSurvivesAChannelStateThatRebuildsItsPages() throws Exception {
        // The device now expects other123 while the app still sends admin123, so the first connect
        // ends on the error layout.
        setCameraPassword(DVR, "other123");
        Intent intent = openFromHome(DVR, 2, "admin123", null, ChannelViewActivity.class);
        ActivityController<ChannelViewActivity> c = Robolectric.buildActivity(ChannelViewActivity.class, intent).setup();
        waitFor(() -> c.get().findViewById(R.id.layout_err).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // home's disconnect after the wrong password
        // Pause, state save and stop, as when the user leaves, all happen while the device still
        // refuses.
        c.pause().saveInstanceState(new Bundle()).stop();
        // the camera takes the app's password again and the home screen's polling reconnects it
        setCameraPassword(DVR, "admin123");
        // Reconnects the shared CameraDevice directly as admin with the right password and starts
        // channel 0. Its answers arrive while the screen is stopped.
        InitCamActivity.cameraDevices.get(0).TK_connect(DVR, "admin", "admin123");
        InitCamActivity.cameraDevices.get(0).TK_start(0, 0);
        // Pages in pagerAdapter while stopped show the rebuild already happened in the background.
        waitFor(() -> channelRows(DVR) == 4 && c.get().pagerAdapter.getCount() > 0);
        // Restart and resume must attach to the rebuilt pages; the page check fails if cells are
        // left without views or video.
        c.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> page(c.get()).equals("CH1 CH2 CH3 CH4 / video 4"));
    }

    @Test
    public void renameRefusesAnEmptyNameAndStoresANewOne() throws Exception {
        ChannelViewActivity a = open("admin123");
        // A click on the title text opens the rename dialog.
        a.findViewById(R.id.bar_text).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        // OK with the field empty shows the empty-field message and leaves the rename dialog open,
        // so the same dialog is used again below.
        rename.findViewById(R.id.btnOK).performClick();
        assertEquals(a.getString(R.string.tips_all_field_can_not_empty), lastMessage());
        ((EditText) rename.findViewById(R.id.edtText)).setText("Garage");
        rename.findViewById(R.id.btnOK).performClick();
        // The new name shows in the bar and is written to the device row's dev_nickname.
        assertEquals("Garage", ((TextView) a.findViewById(R.id.bar_text)).getText().toString());
        assertEquals("Garage", storedDevice("dev_nickname"));
    }

    @Test
    public void wrongPasswordIsAskedForAndTheCameraReconnectsWithIt() throws Exception {
        // wrong99 is what the app stores while the device expects admin123, so the session reports
        // a wrong password.
        ChannelViewActivity a = open("wrong99");
        waitFor(() -> a.findViewById(R.id.layout_err).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.connstus_wrong_password), ((TextView) a.findViewById(R.id.btn_ConnectionStatus)).getText());
        // btn_errPW opens a dialog asking for the password; its OK reconnects with the text
        // entered.
        a.findViewById(R.id.btn_errPW).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.edtText)).setText("admin123");
        ask.findViewById(R.id.btnOK).performClick();
        // getText returns a CharSequence, so it is turned into a String before the comparison.
        waitFor(() -> a.getString(R.string.connstus_connected).equals(((TextView) a.findViewById(R.id.btn_ConnectionStatus)).getText().toString()));
        assertEquals(View.GONE, a.findViewById(R.id.layout_err).getVisibility());
        // The accepted password replaces the stored one in view_pwd.
        assertEquals("admin123", storedDevice("view_pwd"));
        // the stream list and names come with the right password, and every cell shows video
        waitFor(() -> a.pagerAdapter.getCount() > 0 && page(a).equals("CH1 CH2 CH3 CH4 / video 4"));
    }

    @Test
    public void retryConnectsAgainAfterAFailedConnect() throws Exception {
        // Connecting to this UID fails, and the test waits for the retry layout that the failure
        // shows.
        Intent intent = openFromHome("STANDINNOSUCHDVR0009", 2, "admin123", null, ChannelViewActivity.class);
        ChannelViewActivity a = Robolectric.buildActivity(ChannelViewActivity.class, intent).setup().get();
        final int[] connecting = {0};
        // Registered after the screen's first connect began, so the test expects exactly one
        // state-1 report, the one from the retry.
        InitCamActivity.cameraDevices.get(0).TK_registerIOTCListener(new InterfaceCtrl.SimpleIRegisterIOTCListener() {
            @Override
            public void receiveSessionInfo(Camera camera, int state) {
                if (state == 1) connecting[0]++;
            }
        });
        waitFor(() -> a.findViewById(R.id.layout_retry).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.btn_retry).performClick();
        // One new report with the retry layout shown again means the retry connected once more and
        // failed again.
        waitFor(() -> connecting[0] == 1 && a.findViewById(R.id.layout_retry).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aWeakPasswordIsToBeChangedAndTheCameraTakesTheNewOne() throws Exception {
        // admin is both the device's and the app's password, so the screen prompts with a
        // WifiPasswordDialog.
        setCameraPassword(DVR, "admin");
        ChannelViewActivity a = open("admin");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof WifiPasswordDialog);
        // btnPositive accepts the prompt and opens the change dialog that submitChange fills.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        submitChange("admin", "12345678", "12345678");
        // An eight-digit password is refused with the txt_Change_Password message.
        assertEquals(a.getString(R.string.txt_Change_Password), lastMessage());

        // onModify reopens the change dialog after each refusal.
        a.onModify();
        submitChange("admin", "Admin123", "admin123");
        // Admin123 and admin123 differ only in case, and they are refused as not matching, so the
        // comparison is case-sensitive.
        assertEquals(a.getString(R.string.tips_new_passwords_do_not_match), lastMessage());

        a.onModify();
        submitChange("admin", "admin123", "admin123");
        // The device answers the valid change asynchronously; the success message is waited for,
        // and then the new password is in view_pwd.
        waitFor(() -> a.getString(R.string.txt_Change_Password_Success).equals(lastMessage()));
        assertEquals("admin123", storedDevice("view_pwd"));
    }

    /** Fills the change-password dialog on screen and taps OK. */
    private static void submitChange(String old, String password, String confirm) {
        // Takes the latest dialog, so it must run right after the change dialog opened and before
        // any other dialog appears.
        Dialog change = ShadowDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.edtOldPassword)).setText(old);
        ((EditText) change.findViewById(R.id.edtNewPassword)).setText(password);
        ((EditText) change.findViewById(R.id.edtConfirmPassword)).setText(confirm);
        change.findViewById(R.id.btnOK).performClick();
    }

    @Test
    public void leavingBeforeThePasswordChangeIsAnsweredShowsNoTimeoutLater() throws Exception {
        setCameraPassword(DVR, "admin");
        ActivityController<ChannelViewActivity> c = Robolectric.buildActivity(ChannelViewActivity.class,
                openFromHome(DVR, 2, "admin", null, ChannelViewActivity.class)).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof WifiPasswordDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        // The session is dropped before the change is sent, so no answer ever comes and the
        // screen's timeout is armed.
        InitCamActivity.cameraDevices.get(0).TK_disconnect(); // the camera drops off before it answers
        submitChange("admin", "admin123", "admin123");
        // The screen is destroyed first. Idling 21 s of looper time runs any pending callback, and
        // no timeout message may show after destroy.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertFalse(c.get().getString(R.string.txtTimeout).equals(lastMessage()));
    }

    @Test
    public void settingsOpensEditDeviceWhoseDeleteClosesTheScreen() throws Exception {
        ChannelViewActivity a = open("admin123");
        waitFor(() -> a.findViewById(R.id.bar_right_imgBtn).getVisibility() == View.VISIBLE);
        // The settings button is clicked once visible, and the screen starts EditDeviceActivity
        // for a result.
        a.findViewById(R.id.bar_right_imgBtn).performClick();
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(EditDeviceActivity.class.getName(), edit.getComponent().getClassName());
        Activity e = Robolectric.buildActivity(EditDeviceActivity.class, edit).setup().get();
        // Remove and its confirm end EditDeviceActivity with result code 1.
        e.findViewById(R.id.layoutRemove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertEquals(1, shadowOf(e).getResultCode());

        // Delivering that result to the channel screen under the same intent makes the channel
        // screen finish too.
        shadowOf(a).receiveResult(edit, 1, shadowOf(e).getResultIntent());
        assertTrue(a.isFinishing());
    }

    /** A DVR's notification (event_type, event = channel in its first two characters) through home and this screen. */
    static Intent openChannelFromEvent() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Channels CH1..CH4 are stored with index and monitor 0..3; event 02-motion means channel
        // 2, whose row is CH3.
        for (int i = 0; i < 4; i++) db.addChannel(DVR, "CH" + (i + 1), i, i); // stored by an earlier open
        // The notification extras become home's launch intent, and home forwards them to the
        // channel screen.
        Intent notification = new Intent().putExtra("dev_uid", DVR).putExtra("event_type", "1").putExtra("event", "02-motion");
        Intent intent = openFromHome(DVR, 2, "admin123", notification, ChannelViewActivity.class);
        ChannelViewActivity a = Robolectric.buildActivity(ChannelViewActivity.class, intent).setup().get();
        // The channel screen starts the live view for a result during setup, so the intent is read
        // without a wait.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    @Test
    public void anEventLaunchOpensTheLiveViewOfItsChannel() {
        Intent live = openChannelFromEvent();
        assertEquals(DvrLiveViewNewActivity.class.getName(), live.getComponent().getClassName());
        // camera_channel 2 comes from the first two characters of 02-motion; event_type and
        // dev_uid pass through unchanged.
        assertEquals(2, live.getIntExtra("camera_channel", -1));
        assertEquals("1", live.getStringExtra("event_type"));
        assertEquals(DVR, live.getStringExtra("dev_uid"));
    }
}
