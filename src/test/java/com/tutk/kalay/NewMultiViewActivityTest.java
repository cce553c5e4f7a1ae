/*
 * Robolectric tests that drive NewMultiViewActivity, the home screen, against the cameras in
 * StandInCameras and, where push matters, a local KpnsServer. They cover the camera list, polling
 * status, notifications, the screens each tap opens, removal, LAN search offers, the drawer and
 * password change. Each test seeds devices through DatabaseHelper, then calls launch. launch waits
 * for the licence check's network-error dialog and then sets InitCamActivity.iotcInitialized so
 * polling can go on. The helpers find dialogs and views by their text, drain started intents and
 * replay touches with a hold time. tearDown resets the static state in InitCamActivity, Camera and
 * PushRegistry, because it outlives each test.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.kpns.KpnsServer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.melvirex.cn.CNPushMessageReceiver;
import com.melvirex.cn.PushRegistry;
import com.ruidemi.xgafcm.R;
import com.tencent.bugly.crashreport.CrashReport;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.StandInCamera;
import com.tutk.IOTC.StandInCameras;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.tutkpush.TutkPush;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** The home screen's jobs, from its start against the stand-in cameras. */
@RunWith(RobolectricTestRunner.class)
public class NewMultiViewActivityTest {
    /**
     * Each UID is 20 characters long. add() takes characters 7 to 10 as the nickname suffix, so
     * BELL gives "Cam BELL" and DVR gives "Cam DVR0".
     */
    private static final String PLAIN = "STANDINPLAIN00000001", BELL = "STANDINBELL000000002", DVR = "STANDINDVR0000000003",
            FISHEYE = "STANDINFISHEYE000004", OFFLINE = "STANDINOFFLINE000005";
    /**
     * Robolectric's application, used for the database, shared preferences, broadcasts and the
     * system-service shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch or directly by a test; tearDown pauses, stops and destroys it whenever it was
     * set.
     */
    private ActivityController<NewMultiViewActivity> controller;
    private NewMultiViewActivity home;
    /**
     * Only pushBound sets this, so tearDown stops a server only in the tests that registered for
     * push.
     */
    private KpnsServer kpns;
    /**
     * Cameras a test took offline. The StandInCameras objects are shared across tests, so tearDown
     * must bring these back online.
     */
    private final List<StandInCamera> unplugged = new ArrayList<>();

    @After
    public void tearDown() {
        for (StandInCamera camera : unplugged) camera.setOnline(true);
        // Destroying the activity here keeps its polling and receivers from running into the next
        // test.
        if (controller != null) controller.pause().stop().destroy();
        if (kpns != null) kpns.stop();
        PushRegistry.setAppId(null);
        // These statics persist in the test process; without clearing them, the next test would
        // start with this test's devices and initialized flags.
        InitCamActivity.iotcInitialized = false;
        Camera.sdkInitialized = false;
        InitCamActivity.cameraDevices.clear();
        InitCamActivity.deviceItems.clear();
    }

    private void add(String uid, String pwd, int type) {
        // The arguments are nickname, UID, two empty strings, account "admin", password, 3, 0, the
        // device type and 0. The tests pass type 0 for PLAIN and OFFLINE, 1 for BELL, 2 for DVR
        // and 3 for FISHEYE. The tap test shows that type 2 opens ChannelViewActivity and type 3
        // opens FisheyeLiveViewActivity.
        new DatabaseHelper(app).addDevice("Cam " + uid.substring(7, 11), uid, "", "", "admin", pwd, 3, 0, type, 0);
    }

    /** Starts the home screen behind the licence check, with the permissions granted. */
    private void launch(Intent intent) throws Exception {
        // Set before setup() so that the activity's creation already sees it set; tearDown clears
        // it again.
        Camera.sdkInitialized = true;
        // Granting these before setup() lets the start go past the permission request. The first
        // test shows that denying the first entry finishes the screen.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // setup() runs the activity through create, start and resume, so the licence check and the
        // first poll are already underway.
        controller = Robolectric.buildActivity(NewMultiViewActivity.class, intent).setup();
        home = controller.get();
        // The flag is set only after the refusal dialog appears. Otherwise the refusal, which
        // clears iotcInitialized (as the cancel test shows), would undo it and polling would not
        // report camera states.
        await(() -> dialogWith(home.getString(R.string.tips_failed_connect_network)) != null);
        InitCamActivity.iotcInitialized = true;
    }

    /**
     * Calls the condition up to 400 times, 50 ms apart, which is about 20 seconds. The final call
     * is asserted, so the condition must have no side effects.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            // Runs the work that background threads posted to the main looper, which is where the
            // list, the dialogs and the broadcasts get updated.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    /** The shown dialog holding a view with this text, or null. */
    private static Dialog dialogWith(CharSequence text) {
        // ShadowDialog keeps every dialog ever shown, so isShowing() skips dismissed ones. The
        // first match in shown order wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text.toString()) != null) return dialog;
        }
        return null;
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given string. Buttons
     * and EditTexts match too, because they are TextViews.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Intent started(Class<?> screen) {
        // Consumes started intents until one targets the given class. Intents passed over are
        // dropped, including action-only ones such as the settings intent. A later call therefore
        // sees only newer starts, and it returns null once the queue is empty.
        for (Intent intent; (intent = shadowOf(home).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) return intent;
        }
        return null;
    }

    private View row(int index) {
        // The tests rely on rows being children of cam_list_ll in the same order as
        // InitCamActivity.deviceItems, which is the order the devices were added.
        return ((LinearLayout) home.findViewById(R.id.cam_list_ll)).getChildAt(index);
    }

    private String rowStatus(int index) {
        // The connection status label of a row is its btn_left text.
        return ((TextView) row(index).findViewById(R.id.btn_left)).getText().toString();
    }

    /**
     * Sends a down event, advances the main looper's clock by holdMillis, then sends an up event
     * at that time at point (1, 1). A 100 ms hold acts as a tap. A 700 ms hold acts as a long
     * press: in the removal test, nothing opens even though performClick follows.
     */
    private void tap(View image, long holdMillis) {
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        image.dispatchTouchEvent(MotionEvent.obtain(0, holdMillis, MotionEvent.ACTION_UP, 1, 1, 0));
        image.performClick();
    }

    private static void nextSecond() throws InterruptedException {
        // Busy-waits until the wall-clock second changes, so the next event is raised in a later
        // whole second than the one before. The tests call it between events that are each
        // expected to take effect.
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) Thread.sleep(20);
    }

    @Test
    public void startShowsTheEmptyListAsksPermissionsStartsPushAndBuglyAndReportsTheLicenceRefusal() throws Exception {
        // With notifications disabled, the start shows its notification prompt dialog, which is
        // checked by its text below.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // No permissions are granted and Camera.sdkInitialized is not set here, unlike in launch.
        controller = Robolectric.buildActivity(NewMultiViewActivity.class).setup();
        home = controller.get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_no_device).getVisibility());
        // With nothing granted, the start requests its permissions with request code 100.
        assertEquals(100, shadowOf(home).getLastRequestedPermission().requestCode);
        assertNotNull(dialogWith("请设置允许通知"));
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
        await(() -> dialogWith(home.getString(R.string.tips_failed_connect_network)) != null);
        // The positive button on the licence refusal dialog opens the system settings action.
        dialogWith(home.getString(R.string.tips_failed_connect_network)).findViewById(R.id.btnPositive).performClick();
        assertEquals("android.settings.SETTINGS", shadowOf(home).getNextStartedActivity().getAction());

        // permissions granted: push registration starts (its FCM token request fails here: 103)
        home.onRequestPermissionsResult(100, home.PERMISSIONS, new int[] {0, 0, 0});
        // Extras may be null for unrelated broadcasts, so they are checked before reading
        // bundle_broadcast.
        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getExtras() != null && i.getExtras().getInt("bundle_broadcast") == 103));
        // A result of -1 is PackageManager.PERMISSION_DENIED and 0 is PERMISSION_GRANTED. Denying
        // only the first permission is enough to finish the screen.
        home.onRequestPermissionsResult(100, home.PERMISSIONS, new int[] {-1, 0, 0});
        assertTrue(home.isFinishing());

        // Cancel on the network-error dialog exits
        NewMultiViewActivity second = Robolectric.buildActivity(NewMultiViewActivity.class).setup().get();
        // A second, independent instance is needed because the first one is already finishing.
        await(() -> dialogWith(second.getString(R.string.tips_cancel)) != null);
        dialogWith(second.getString(R.string.tips_cancel)).findViewById(R.id.btnNegative).performClick();
        assertTrue(second.isFinishing());
    }

    @Test
    public void pollingShowsEachCamerasStateAndDeviceEventsReachTheUser() throws Exception {
        // FISHEYE gets a password that fails, and OFFLINE is a UID that never comes online, so the
        // rows cover every status.
        add(PLAIN, "admin123", 0);
        add(BELL, "admin123", 1);
        add(DVR, "admin123", 2);
        add(FISHEYE, "wrong999", 3);
        add(OFFLINE, "admin123", 0);
        launch(new Intent());
        // Right after launch, before any poll result arrives, the first row reads "connecting".
        assertEquals(home.getString(R.string.connstus_connecting), rowStatus(0));
        await(() -> rowStatus(3).equals(home.getString(R.string.connstus_wrong_password))
                && rowStatus(0).equals(home.getString(R.string.connstus_station_connected)));
        await(() -> rowStatus(4).equals(home.getString(R.string.connstus_disconnect)));
        // The row label for a connected camera is connstus_station_connected, while the DeviceInfo
        // stores connstus_connected.
        assertEquals(home.getString(R.string.connstus_station_connected), rowStatus(2));
        assertEquals(home.getString(R.string.connstus_connected), InitCamActivity.deviceItems.get(0).connStatus);
        assertEquals(home.getString(R.string.connstus_wrong_password), InitCamActivity.deviceItems.get(3).connStatus);
        // A connected device leaves at least one row in the mapping table.
        try (Cursor mapped = new DatabaseHelper(app).getDatabase().rawQuery("SELECT dev_uid FROM mapping", null)) {
            assertTrue(mapped.moveToFirst());
        }

        // two motion events in a row: two notifications
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Event 1 on the plain camera produces one notification per event.
        StandInCameras.find(PLAIN).raiseEvent(1);
        await(() -> shadowOf(manager).getAllNotifications().size() == 1);
        nextSecond();
        StandInCameras.find(PLAIN).raiseEvent(1);
        await(() -> shadowOf(manager).getAllNotifications().size() == 2);

        // the doorbell rings while the app is in front: the call screen opens
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, NewMultiViewActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        nextSecond();
        // Event 1 raised on the type-1 doorbell arrives at the call screen as event_type "2000".
        StandInCameras.find(BELL).raiseEvent(1);
        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(b -> "pushReceiver".equals(b.getAction())));
        // Idling delivers the "pushReceiver" broadcast to its receiver, which is what starts the
        // call screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = started(PhoneCallActivity.class);
        assertEquals(BELL, call.getStringExtra("dev_uid"));
        assertEquals("2000", call.getStringExtra("event_type"));
        assertEquals("Cam BELL", call.getStringExtra("dev_nickname"));
    }

    @Test
    public void tapOpensTheViewOfTheCamerasTypeAndShareShowsTheUidAsQrCode() throws Exception {
        add(PLAIN, "admin123", 0);
        add(DVR, "admin123", 2);
        add(FISHEYE, "admin123", 3);
        add(BELL, "admin123", 1);
        launch(new Intent());
        // A 100 ms hold on a type-0 row opens LiveViewNewActivity with channel 0 and the row's
        // stored password.
        tap(row(0).findViewById(R.id.item_image), 100);
        Intent live = started(LiveViewNewActivity.class);
        assertEquals(PLAIN, live.getStringExtra("dev_uid"));
        assertEquals(PLAIN, live.getStringExtra("OriginallyUID"));
        assertEquals(InitCamActivity.deviceItems.get(0).uuid, live.getStringExtra("dev_uuid"));
        assertEquals("admin123", live.getStringExtra("view_pwd"));
        assertEquals(0, live.getIntExtra("camera_channel", -1));
        // Opening a camera view sets this static flag.
        assertTrue(NewMultiViewActivity.isCallbackBlocked);
        tap(row(1).findViewById(R.id.item_image), 100);
        Intent channels = started(ChannelViewActivity.class);
        assertEquals(DVR, channels.getStringExtra("dev_uid"));
        assertEquals("admin", channels.getStringExtra("view_acc"));
        tap(row(2).findViewById(R.id.item_image), 100);
        Intent fisheye = started(FisheyeLiveViewActivity.class);
        assertEquals(FISHEYE, fisheye.getStringExtra("dev_uid"));
        assertEquals(0, fisheye.getIntExtra("OriginallyChannelIndex", -1));
        assertEquals(InitCamActivity.deviceItems.get(2).uuid, fisheye.getStringExtra("dev_uuid"));

        // Share on row 1, the DVR, shows a dialog whose image holds the UID as a QR code.
        row(1).findViewById(R.id.img_dev_share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        Bitmap qr = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.imgView)).getDrawable()).getBitmap();
        // Reads a 200×200 area of the bitmap, so the bitmap must be at least that large or
        // getPixels throws.
        int[] pixels = new int[200 * 200];
        qr.getPixels(pixels, 0, 200, 0, 0, 200, 200);
        // ZXing turns the ARGB pixels into luminance, binarizes them and decodes the symbol; the
        // text must equal the DVR UID.
        assertEquals(DVR, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, pixels)))).getText());
    }

    /** Registers for push with the stand-in KPNS server and binds the uid. */
    private void pushBound(String uid) throws Exception {
        // A fixed ANDROID_ID gives the push registration a known device identifier.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e12ab34cd");
        kpns = new KpnsServer();
        // start() returns the server's URL, so TutkPush sends its requests to this local server.
        TutkPush.kpnsGlobalUrl = kpns.start();
        // Both static flags are cleared so that the wait below sees only this registration's
        // mapping.
        CNPushMessageReceiver.kpnsMapped = false;
        CNPushMessageReceiver.startHandled = false;
        TutkPush.INSTANCE.initDefault(app);
        // Simulates an FCM token arriving, which starts the KPNS registration.
        TutkPush.INSTANCE.getCallback().onTokenReceived("fcm", "token-home");
        await(() -> CNPushMessageReceiver.kpnsMapped);
        // Binding the UID maps it on the server; the removal test checks that removal unmaps it
        // again.
        PushRegistry.bindDevice(uid, "Cam");
    }

    @Test
    public void longPressRemovesTheCameraEverywhereAndDeleteBroadcastRemovesToo() throws Exception {
        pushBound(DVR);
        add(PLAIN, "admin123", 0);
        add(DVR, "admin123", 2);
        add(BELL, "admin123", 1);
        add(FISHEYE, "admin123", 3);
        // A thumbnail file and an auth-token preference are created first so the test can check
        // that removal clears them.
        File thumb = new File(Environment.getExternalStorageDirectory(), "Thumbnail/" + DVR + "/Snapshot/Snapshot.png");
        thumb.getParentFile().mkdirs();
        thumb.createNewFile();
        Prefs.put(app, DVR + "_auth_token", Boolean.TRUE);
        launch(new Intent());
        await(() -> rowStatus(2).equals(home.getString(R.string.connstus_station_connected)));

        // A 700 ms hold is a long press: it asks for removal and opens no channel view.
        tap(row(1).findViewById(R.id.item_image), 700);
        assertEquals(null, started(ChannelViewActivity.class));
        dialogWith(home.getString(R.string.tips_remove_camera_confirm)).findViewById(R.id.btnPositive).performClick();
        assertEquals(3, InitCamActivity.deviceItems.size());
        assertEquals(3, ((LinearLayout) home.findViewById(R.id.cam_list_ll)).getChildCount());
        assertTrue(InitCamActivity.uidEntries.isEmpty());
        try (Cursor rows = new DatabaseHelper(app).getDatabase().rawQuery("SELECT * FROM device WHERE dev_uid = ?", new String[] {DVR})) {
            assertEquals(0, rows.getCount());
        }
        assertFalse(thumb.exists());
        assertEquals(Boolean.FALSE, Prefs.get(app, DVR + "_auth_token", Boolean.TRUE));
        // After removal, the viewmode preference for the removed UID reads 1.
        assertEquals(1, app.getSharedPreferences("viewmode", 0).getInt(DVR, 0));
        assertTrue(kpns.mappedUids().isEmpty());

        // an edit screen's "deleteReceiver" removes a plain camera, database row included
        await(() -> rowStatus(1).equals(home.getString(R.string.connstus_station_connected)));
        DeviceInfo plain = InitCamActivity.deviceItems.get(0);
        // setPackage keeps the broadcast inside the app. The receiver finds the camera by uuid and
        // UID and deletes its database row as well.
        app.sendBroadcast(new Intent("deleteReceiver").setPackage(app.getPackageName()).putExtra("dev_uuid", plain.uuid).putExtra("dev_uid", PLAIN));
        // Idling delivers the broadcast on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, InitCamActivity.deviceItems.size());
        try (Cursor rows = new DatabaseHelper(app).getDatabase().rawQuery("SELECT * FROM device WHERE dev_uid = ?", new String[] {PLAIN})) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void lanSearchOffersANewCameraAddsItAndAsksForWifiAndAddButtonsOpenTheSearch() throws Exception {
        // With no devices stored, the LAN search offers the first online camera not yet listed,
        // here PLAIN.
        launch(new Intent());
        Intent offer = started(AddApDeviceActivity.class);
        assertEquals(PLAIN, offer.getStringExtra("apuid"));
        Bundle result = new Bundle();
        // The test inserts the database row itself and passes its id back, as the add screen's
        // result does.
        result.putLong("db_id", new DatabaseHelper(app).addDevice("Front", PLAIN, "", "", "admin", "admin123", 3, 0, 0, 0));
        result.putString("dev_nickname", "Front");
        result.putString("dev_uid", PLAIN);
        result.putString("view_acc", "admin");
        result.putString("view_pwd", "admin123");
        // -1 is Activity.RESULT_OK. The result adds the camera to the list and hides the no-device
        // layout.
        shadowOf(home).receiveResult(offer, -1, new Intent().putExtras(result));
        assertEquals(1, InitCamActivity.deviceItems.size());
        assertEquals(View.GONE, home.findViewById(R.id.layout_no_device).getVisibility());
        // The Wi-Fi prompt for the new camera appears on the next resume; its positive button
        // opens SetWiFiActivity.
        controller.pause().resume();
        dialogWith(home.getString(R.string.txt_connect_router)).findViewById(R.id.btnPositive).performClick();
        Intent wifi = started(SetWiFiActivity.class);
        assertEquals(PLAIN, wifi.getStringExtra("dev_uid"));

        // refresh finds the next new camera; "no" on the Wi-Fi prompt opens its live view
        home.findViewById(R.id.btn_refresh).performClick();
        // 300 ms of looper time lets the refreshed search finish. PLAIN is now listed, so BELL is
        // offered next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        offer = started(AddApDeviceActivity.class);
        assertEquals(BELL, offer.getStringExtra("apuid"));
        // The same bundle is reused with only the UID and type changed.
        result.putString("dev_uid", BELL);
        result.putInt("dev_type", 1);
        shadowOf(home).receiveResult(offer, -1, new Intent().putExtras(result));
        controller.pause().resume();
        // The negative button on the Wi-Fi prompt opens the new camera's live view instead.
        dialogWith(home.getString(R.string.txt_connect_router)).findViewById(R.id.btnNegative).performClick();
        assertEquals(BELL, started(LiveViewNewActivity.class).getStringExtra("dev_uid"));

        home.findViewById(R.id.btn_plus).performClick();
        Intent search = started(LanSerchActivity.class);
        // The add button opens the LAN search with dev_tmptype 0.
        assertEquals(0, search.getIntExtra("dev_tmptype", -1));
    }

    @Test
    public void cancellingTheOfferedAddResumesPolling() throws Exception {
        add(PLAIN, "admin123", 0);
        launch(new Intent());
        Intent offer = started(AddApDeviceActivity.class);
        // PLAIN is already listed, so the offer is for BELL.
        assertEquals(BELL, offer.getStringExtra("apuid"));
        shadowOf(home).receiveResult(offer, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        await(() -> !InitCamActivity.iotcInitialized); // the resume's licence check refuses again
        // Setting the flag again after the refusal lets polling continue, as in launch.
        InitCamActivity.iotcInitialized = true;
        await(() -> rowStatus(0).equals(home.getString(R.string.connstus_station_connected)));
    }

    @Test
    public void sixteenCamerasAreTheLimit() throws Exception {
        // Sixteen UIDs that never come online; for example, i = 10 gives "NOTONLAN00000000010X",
        // which is 20 characters.
        for (int i = 10; i < 26; i++) add("NOTONLAN000000000" + i + "X", "admin123", 0);
        launch(new Intent());
        // Sixteen stored devices already trigger the limit dialog at launch.
        assertNotNull(dialogWith(home.getString(R.string.txt_ExceedMaxDevice)));
        dialogWith(home.getString(R.string.txt_ExceedMaxDevice)).findViewById(R.id.btnSingle).performClick();
        // At the limit, the add button shows the limit dialog again instead of opening the search.
        home.findViewById(R.id.btnEmp).performClick();
        assertNotNull(dialogWith(home.getString(R.string.txt_ExceedMaxDevice)));
        assertEquals(null, started(LanSerchActivity.class));
    }

    @Test
    public void refreshFindingNothingWithNoCameraListedShowsTheNoDeviceMessage() throws Exception {
        // Only cameras that were online are recorded, so tearDown brings back exactly those.
        for (StandInCamera camera : StandInCameras.all()) {
            if (camera.online) unplugged.add(camera);
        }
        unplugged.forEach(camera -> camera.setOnline(false));
        launch(new Intent());
        String title = home.getString(R.string.no_find_dev_title);
        // With no camera online and none listed, the search shows the no-device dialog, which
        // btnSingle dismisses.
        dialogWith(title).findViewById(R.id.btnSingle).performClick();
        home.findViewById(R.id.btn_refresh).performClick();
        // A refresh at this point shows the same dialog again and offers no camera.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNotNull(dialogWith(title));
        assertEquals(null, started(AddApDeviceActivity.class));
    }

    @Test
    public void drawerOpensAboutTermsPrivacyAndBackClosesItOrExits() throws Exception {
        add(PLAIN, "admin123", 0);
        add(BELL, "admin123", 1);
        add(DVR, "admin123", 2);
        add(FISHEYE, "admin123", 3);
        launch(new Intent());
        home.findViewById(R.id.bar_btn).performClick();
        // One second of looper time lets the drawer's opening animation finish before its buttons
        // are clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.findViewById(R.id.btnAbout).performClick();
        // The About screen is built from the intent the home screen started, so it runs with the
        // extras the home screen sent.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started(AboutActivity.class)).setup().get();
        assertFalse(((TextView) about.findViewById(R.id.tvIOTC)).getText().toString().isEmpty());
        assertFalse(((TextView) about.findViewById(R.id.tvAV)).getText().toString().isEmpty());
        // The version shown is "1.0".
        assertEquals("1.0", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
        home.findViewById(R.id.btnTerms).performClick();
        assertNotNull(find(Robolectric.buildActivity(TermsActivity.class, started(TermsActivity.class)).setup().get().getWindow().getDecorView(), app.getString(R.string.terms_text)));
        home.findViewById(R.id.btn_privacy).performClick();
        assertNotNull(started(PrivacyPolicyActivity.class));

        // Back closes an open drawer (Robolectric draws no frames: the test runs the slide's frames); Back again exits
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Opening the drawer without animation makes it fully open at once.
        drawer.openDrawer(Gravity.START, false);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Advances up to 100 frames of 16 ms each, stopping as soon as the drawer is hidden.
        for (int frame = 0; frame < 100 && drawer.isDrawerVisible(Gravity.START); frame++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertFalse(drawer.isDrawerVisible(Gravity.START));
        assertFalse(home.isFinishing());
        // With the drawer closed, Back finishes the home screen.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
    }

    @Test
    public void passwordChangeChecksItsFieldsAndTheCamerasReplySavesTheNewPassword() throws Exception {
        add(PLAIN, "admin123", 0);
        add(BELL, "admin123", 1);
        add(DVR, "admin123", 2);
        add(FISHEYE, "admin123", 3);
        launch(new Intent());
        // Waiting for row 3 ensures the fourth camera, FISHEYE, is connected; the password change
        // below applies to it.
        await(() -> rowStatus(3).equals(home.getString(R.string.connstus_station_connected)));
        // onConfirm opens the password dialog that submit fills in.
        home.onConfirm();
        assertEquals(home.getString(R.string.tips_all_field_can_not_empty), submit("", "", ""));
        assertEquals(home.getString(R.string.tips_old_password_is_wrong), submit("nope", "abc12345", "abc12345"));
        assertEquals(home.getString(R.string.tips_new_passwords_do_not_match), submit("admin123", "abc12345", "abc99999"));
        // The comparison is case-sensitive, so "abc12345" and "ABC12345" count as different.
        assertEquals(home.getString(R.string.tips_new_passwords_do_not_match), submit("admin123", "abc12345", "ABC12345"));
        assertEquals(home.getString(R.string.tips_old_password_is_sametonewpwd), submit("admin123", "admin123", "admin123"));
        // A letters-only new password gets the txt_Change_Password text as its message.
        assertEquals(home.getString(R.string.txt_Change_Password), submit("admin123", "abcdefgh", "abcdefgh"));
        // The camera's reply leads to the success message and saves the new password.
        assertEquals(home.getString(R.string.txt_Change_Password_Success), submit("admin123", "abc12345", "abc12345"));
        assertEquals("abc12345", InitCamActivity.deviceItems.get(3).viewPassword);
        try (Cursor row = new DatabaseHelper(app).getDatabase().rawQuery("SELECT view_pwd FROM device WHERE dev_uid = ?", new String[] {FISHEYE})) {
            assertTrue(row.moveToFirst());
            assertEquals("abc12345", row.getString(0));
        }
        // OK on the success message opens the live view with the new password.
        dialogWith(home.getString(R.string.txt_Change_Password_Success)).findViewById(R.id.btnSingle).performClick();
        assertEquals("abc12345", started(LiveViewNewActivity.class).getStringExtra("view_pwd"));
        shadowOf(Looper.getMainLooper()).idle();
        // After a second with the live view running, the home screen has no message 1 queued on
        // pollHandler.
        Thread.sleep(1000);
        assertFalse(home.pollHandler.hasMessages(1)); // polling rests while the live view runs
        InitCamActivity.cameraDevices.get(3).changePassword("abc12345", "admin123"); // the stand-in camera outlives the test
        // Gives the password-restore request 300 ms to go out before tearDown.
        Thread.sleep(300);
    }

    /** Fills the open password dialog, sends it, and returns the message shown; OK on an error reopens the dialog. */
    private String submit(String old, String pwd, String confirm) throws Exception {
        // The form must be the most recent dialog when submit is called.
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.edtOldPassword)).setText(old);
        ((EditText) form.findViewById(R.id.edtNewPassword)).setText(pwd);
        ((EditText) form.findViewById(R.id.edtConfirmPassword)).setText(confirm);
        form.findViewById(R.id.btnOK).performClick();
        // Waits until a newer dialog with a txtMessage view appears, because the form itself has
        // none.
        await(() -> ShadowDialog.getLatestDialog() != form && ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage) != null);
        Dialog message = ShadowDialog.getLatestDialog();
        String text = ((TextView) message.findViewById(R.id.txtMessage)).getText().toString();
        // Only AlertMessageDialog messages are dismissed here. The success message is left showing
        // so the test can still find it with dialogWith.
        if (message instanceof AlertMessageDialog) message.findViewById(R.id.btnSingle).performClick();
        return text;
    }

    @Test
    public void notificationOpensItsCamerasViewAndTheCallScreenAnswersAndHangsUp() throws Exception {
        add(PLAIN, "admin123", 0);
        add(BELL, "admin123", 1);
        add(DVR, "admin123", 2);
        add(FISHEYE, "admin123", 3);
        // Binding BELL here lets the test check that it stays mapped after its notification opens
        // the call screen.
        pushBound(BELL);
        // Launching with extras acts like opening a notification: DVR with event "1" opens
        // ChannelViewActivity.
        launch(new Intent().putExtra("dev_uid", DVR).putExtra("event_type", "1"));
        assertEquals(DVR, started(ChannelViewActivity.class).getStringExtra("dev_uid"));
        // newIntent repeats this on the running screen: FISHEYE opens the fisheye view, and BELL
        // with "2000" opens the call screen.
        controller.newIntent(new Intent().putExtra("dev_uid", FISHEYE).putExtra("event_type", "1"));
        assertEquals(FISHEYE, started(FisheyeLiveViewActivity.class).getStringExtra("dev_uid"));
        controller.newIntent(new Intent().putExtra("dev_uid", BELL).putExtra("event_type", "2000"));
        Intent ring = started(PhoneCallActivity.class);
        assertEquals("Cam BELL", ring.getStringExtra("dev_nickname"));
        assertTrue(kpns.mappedUids().contains(BELL));

        await(() -> rowStatus(1).equals(home.getString(R.string.connstus_station_connected)));
        CameraDevice bell = InitCamActivity.cameraDevices.get(1);
        // Building the call screen from the started intent puts the doorbell's CameraDevice into a
        // call, as the next check shows.
        ActivityController<PhoneCallActivity> call = Robolectric.buildActivity(PhoneCallActivity.class, ring).setup();
        assertEquals("Cam BELL", ((TextView) call.get().findViewById(R.id.call_name)).getText().toString());
        assertTrue(bell.isInCall);
        call.get().findViewById(R.id.btn_answer).performClick();
        // Answering starts talk audio, so the camera's received talk bytes must grow.
        long before = StandInCameras.find(BELL).getTalkBytes();
        await(() -> StandInCameras.find(BELL).getTalkBytes() > before);
        // Hanging up ends the call on the device and finishes the call screen.
        call.get().findViewById(R.id.btn_hangup).performClick();
        assertFalse(bell.isInCall);
        assertTrue(call.get().isFinishing());
        // Two readings 300 ms apart must be equal, which shows the talk audio has stopped.
        Thread.sleep(300);
        long after = StandInCameras.find(BELL).getTalkBytes();
        Thread.sleep(300);
        assertEquals(after, StandInCameras.find(BELL).getTalkBytes());
        call.destroy();
    }
}
