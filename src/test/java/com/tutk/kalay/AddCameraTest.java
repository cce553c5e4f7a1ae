/*
 * Drives the add-camera screens in order: NewMultiViewActivity opens LanSerchActivity, which opens
 * AddDeviceActivity or a QR scan. Robolectric does not pass results between activities by itself,
 * so handBack delivers each finished screen's result by hand. Before each test the static lists on
 * InitCamActivity and the two init flags are reset. waitFor idles the main looper while background
 * connection attempts finish.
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
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.Camera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * Adding a camera from the home screen, against the stand-in cameras, behind the licence check
 * (the test sets InitCamActivity.iotcInitialized itself).
 */
@RunWith(RobolectricTestRunner.class)
public class AddCameraTest {
    /**
     * PLAIN is the camera the app already knows in several tests; DVR is the one added by uid.
     */
    private static final String PLAIN = "STANDINPLAIN00000001";
    private static final String DVR = "STANDINDVR0000000003";
    private ActivityController<NewMultiViewActivity> home;

    @Before
    public void setUp() {
        InitCamActivity.cameraDevices.clear();
        InitCamActivity.deviceItems.clear();
        InitCamActivity.uidEntries.clear();
        // Both flags start true, so the screens behave as after a successful start; the last test
        // clears sdkInitialized to take the refused path.
        InitCamActivity.iotcInitialized = true;
        Camera.sdkInitialized = true;
    }

    @After
    public void tearDown() {
        // Reset so that a later test class starts with the SDK flag off.
        Camera.sdkInitialized = false;
    }

    /** Starts the home screen and waits for its licence check to refuse, then begins behind it. */
    private NewMultiViewActivity startHome() throws InterruptedException {
        home = Robolectric.buildActivity(NewMultiViewActivity.class).setup();
        // This wait must come before setting the flag, or the licence check could clear it again
        // after the test had set it.
        waitFor(() -> !InitCamActivity.iotcInitialized);
        InitCamActivity.iotcInitialized = true;
        return home.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next started activity of the class (skipping others), or fails. */
    private static Intent next(Activity from, Class<?> cls) {
        Intent i;
        // Each call consumes one started intent, so intents of other classes skipped here are gone
        // for later calls.
        while ((i = shadowOf(from).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        throw new AssertionError(cls.getSimpleName() + " not started");
    }

    /** Opens the search screen from the home screen's add button (its intent is kept in searchIntent). */
    private Intent searchIntent;

    private LanSerchActivity openSearch(NewMultiViewActivity nmv, int type) {
        nmv.findViewById(R.id.btn_plus).performClick();
        searchIntent = next(nmv, LanSerchActivity.class);
        // Type 0 leaves dev_tmptype out of the intent; the add-by-uid test passes 2 and expects
        // dev_type 2 in the result.
        if (type != 0) searchIntent.putExtra("dev_tmptype", type);
        LanSerchActivity lan = Robolectric.buildActivity(LanSerchActivity.class, searchIntent).setup().get();
        idle();
        return lan;
    }

    private static String lastMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null ? null : (TextView) d.findViewById(R.id.txtMessage);
        // Returns null when no dialog was shown or the latest dialog has no txtMessage view, so
        // assertEquals against a string fails cleanly.
        return message == null ? null : message.getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s; sleeping before idling gives background work
        // time to post its callbacks.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /** Types uid and code into AddDeviceActivity and taps the check button. */
    private static void submit(AddDeviceActivity add, String uid, String code) {
        // A null uid keeps whatever the screen filled in itself, such as an apuid passed in its
        // intent.
        if (uid != null) ((EditText) add.findViewById(R.id.edtUID)).setText(uid);
        ((EditText) add.findViewById(R.id.edtSecurityCode)).setText(code);
        add.findViewById(R.id.bar_right_imgBtn).performClick();
    }

    /** Hands a finished screen's result to the one that started it. */
    private static void handBack(Activity from, Activity to, Intent started) {
        assertTrue(from.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(from).getResultCode());
        // Delivers the result under the intent that started the finished screen, as
        // onActivityResult would receive it.
        shadowOf(to).receiveResult(started, Activity.RESULT_OK, shadowOf(from).getResultIntent());
    }

    @Test
    public void lanSearchListsTheCamerasNotAddedYet() throws Exception {
        // Saved before the home screen starts, so PLAIN is already known and must not appear among
        // the three search results.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).addDevice("Front", PLAIN, "", "", "admin", "admin123", 3, 0, 0, 0);
        LanSerchActivity lan = openSearch(startHome(), 0);
        ListView list = lan.findViewById(R.id.lstSearchResult);
        assertEquals(3, list.getCount());
        for (int i = 0; i < 3; i++) assertFalse(PLAIN.equals(list.getItemAtPosition(i)));
        assertEquals(View.GONE, lan.findViewById(R.id.txtNoDevice).getVisibility());

        for (int i = 0; i < 3; i++) {
            String uid = (String) list.getItemAtPosition(i);
            InitCamActivity.cameraDevices.add(new com.tutk.kalay.camera.CameraDevice(uid, uid, "admin", "admin123"));
        }
        // With every found uid now in cameraDevices, a fresh search filters out all three and
        // shows the empty-list text.
        lan.findViewById(R.id.btnSearch).performClick();
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, lan.findViewById(R.id.txtNoDevice).getVisibility());
    }

    @Test
    public void addByUidChecksTheInputThenAddsTheDvrAndHomeListsIt() throws Exception {
        new DatabaseHelper(RuntimeEnvironment.getApplication()).addDevice("Front", PLAIN, "", "", "admin", "admin123", 3, 0, 0, 0);
        NewMultiViewActivity nmv = startHome();
        LanSerchActivity lan = openSearch(nmv, 2);
        lan.findViewById(R.id.btnAddByUid).performClick();
        Intent addIntent = next(lan, AddDeviceActivity.class);
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, addIntent).setup().get();

        // Each bad input is tried in turn on the same screen; an empty uid hits the all-fields
        // check first.
        submit(add, "", "admin123");
        assertEquals(text(R.string.tips_all_field_can_not_empty), lastMessage());
        // This is DVR with one zero fewer: 19 characters instead of 20.
        submit(add, "STANDINDVR000000003", "admin123");
        assertEquals(text(R.string.tips_dev_uid_character), lastMessage());
        // The duplicate check ignores case, so lowercase PLAIN still matches the saved camera.
        submit(add, PLAIN.toLowerCase(), "admin123");
        assertEquals(text(R.string.txt_add_camera_duplicated), lastMessage());
        // Dismissing the duplicate dialog leaves the screen ready for the next try, with the
        // loading layout hidden.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSingle).performClick();
        assertEquals(View.GONE, add.findViewById(R.id.layout_loading).getVisibility());
        ((Switch) add.findViewById(R.id.switch_use_authkey)).setChecked(true);
        // With the auth-key switch on and no key typed, the screen asks for the key.
        submit(add, DVR, "admin123");
        assertEquals(text(R.string.please_enter_authkey), lastMessage());
        ((Switch) add.findViewById(R.id.switch_use_authkey)).setChecked(false);

        // A wrong code fails only after the connection attempt, so the message is waited for
        // rather than read at once.
        submit(add, DVR, "wrong");
        waitFor(() -> text(R.string.connstus_wrong_password).equals(lastMessage()));

        ((Switch) add.findViewById(R.id.switch_use_token)).setChecked(true);
        submit(add, DVR, "admin123");
        // Success finishes the screen with its result intent set.
        waitFor(add::isFinishing);
        Intent result = shadowOf(add).getResultIntent();
        assertEquals(DVR, result.getStringExtra("dev_uid"));
        assertEquals("admin123", result.getStringExtra("view_pwd"));
        assertEquals(2, result.getIntExtra("dev_type", -1));
        assertEquals(1, result.getIntExtra("isSupportOTA", -1));
        // the token flag is kept under the UID that was added
        assertEquals(true, Prefs.get(add, DVR + "_auth_token", false));

        SQLiteDatabase db = new DatabaseHelper(add).getDatabase();

        try (Cursor c = db.rawQuery("SELECT _id FROM device WHERE dev_uid = ?", new String[]{DVR})) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(c.getLong(0), result.getLongExtra("db_id", -1));
        }
        // Four channel rows are expected for this dev_type 2 device.
        try (Cursor c = db.rawQuery("SELECT channel_index FROM channel WHERE dev_uid = ?", new String[]{DVR})) {
            assertEquals(4, c.getCount());
        }
        db.close();

        // Results travel back in reverse order: from the add screen to the search screen, then
        // from the search screen to home.
        handBack(add, lan, addIntent);
        handBack(lan, nmv, searchIntent);
        // DVR is at index 1 because the camera saved before startup sits at index 0; the layout
        // shows both.
        assertEquals(DVR, InitCamActivity.cameraDevices.get(1).getUid());
        assertEquals(2, ((LinearLayout) nmv.findViewById(R.id.cam_list_ll)).getChildCount());
    }

    @Test
    public void addFromAScannedQrTextAndFromASearchResult() throws Exception {
        NewMultiViewActivity nmv = startHome();
        LanSerchActivity lan = openSearch(nmv, 0);
        lan.findViewById(R.id.btnScanQr).performClick();
        // The QR button starts an external scanner by intent action, and the test answers it with
        // PLAIN as SCAN_RESULT.
        Intent scan = shadowOf(lan).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(lan).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", PLAIN));
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, next(lan, AddDeviceActivity.class)).setup().get();
        assertEquals(PLAIN, ((EditText) add.findViewById(R.id.edtUID)).getText().toString());
        add.findViewById(R.id.bar_right_imgBtn).performClick();
        // the security code field starts with the default code, which the stand-in refuses
        waitFor(() -> text(R.string.connstus_wrong_password).equals(lastMessage()));

        ListView list = lan.findViewById(R.id.lstSearchResult);
        // The QR attempt failed, so the search screen is still open for a second try from its
        // list.
        list.performItemClick(null, 0, 0);
        Intent addIntent = next(lan, AddDeviceActivity.class);
        assertEquals(list.getItemAtPosition(0), addIntent.getStringExtra("apuid"));
        add = Robolectric.buildActivity(AddDeviceActivity.class, addIntent).setup().get();
        submit(add, null, "admin123");
        waitFor(add::isFinishing);
        assertEquals(list.getItemAtPosition(0), shadowOf(add).getResultIntent().getStringExtra("dev_uid"));
        handBack(add, lan, addIntent);
        handBack(lan, nmv, searchIntent);
        // Only the second attempt succeeded, so only one camera is listed.
        assertEquals(1, InitCamActivity.cameraDevices.size());
    }

    @Test
    public void withTheLicenceRefusedAndTheSdkUninitialisedNothingIsFoundOrAdded() throws Exception {
        // Cleared before the home screen starts, and iotcInitialized is not set back after the
        // licence check either.
        Camera.sdkInitialized = false;
        NewMultiViewActivity nmv = Robolectric.buildActivity(NewMultiViewActivity.class).setup().get();
        waitFor(() -> !InitCamActivity.iotcInitialized);
        LanSerchActivity lan = openSearch(nmv, 0);
        assertEquals(0, ((ListView) lan.findViewById(R.id.lstSearchResult)).getCount());
        lan.findViewById(R.id.btnAddByUid).performClick();
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, next(lan, AddDeviceActivity.class)).setup().get();
        submit(add, DVR, "admin123");
        // With nothing initialised, the connection attempt ends in the timeout message and the
        // screen stays open.
        waitFor(() -> text(R.string.txtTimeout).equals(lastMessage()));
        assertFalse(add.isFinishing());
    }

    @Test
    public void anOfferOfACameraAlreadyListedClosesWithoutAResult() {
        InitCamActivity.cameraDevices.add(new com.tutk.kalay.camera.CameraDevice(PLAIN, PLAIN, "admin", "admin123"));
        // A lowercase apuid still counts as the already listed PLAIN camera.
        Intent offer = new Intent(RuntimeEnvironment.getApplication(), AddApDeviceActivity.class).putExtra("apuid", PLAIN.toLowerCase());
        AddApDeviceActivity ap = Robolectric.buildActivity(AddApDeviceActivity.class, offer).setup().get();
        assertEquals(text(R.string.txt_add_camera_duplicated), lastMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSingle).performClick();
        assertTrue(ap.isFinishing());
        // Closing after the duplicate dialog returns RESULT_CANCELED, so the screen that started
        // it adds nothing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ap).getResultCode());
    }

    @Test
    public void homeRefreshAddsTheNewCameraThenOffersWifi() throws Exception {
        NewMultiViewActivity nmv = startHome();
        // Starting home alone launches AddApDeviceActivity with a uid in apuid, without any button
        // press.
        Intent apIntent = next(nmv, AddApDeviceActivity.class);
        String uid = apIntent.getStringExtra("apuid");
        AddApDeviceActivity ap = Robolectric.buildActivity(AddApDeviceActivity.class, apIntent).setup().get();
        // The result is set during setup, and handBack below also requires the screen to have
        // finished by itself.
        assertEquals(uid, shadowOf(ap).getResultIntent().getStringExtra("dev_uid"));
        handBack(ap, nmv, apIntent);
        assertEquals(uid, InitCamActivity.cameraDevices.get(0).getUid());
        assertEquals(1, ((LinearLayout) nmv.findViewById(R.id.cam_list_ll)).getChildCount());
        // Pausing and resuming home brings up the Wi-Fi offer for the camera just added.
        home.pause().resume();
        boolean offered = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Any WifiPasswordDialog that is still showing with the connect-router text counts,
            // and |= keeps a match once one is found.
            offered |= d instanceof WifiPasswordDialog && d.isShowing()
                    && text(R.string.txt_connect_router).equals(((TextView) d.findViewById(R.id.txtMessage)).getText().toString());
        }
        assertTrue(offered);
    }
}
