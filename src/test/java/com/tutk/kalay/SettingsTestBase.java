/*
 * Sets up the shared state that settings-screen tests need. camera() writes a device row, pairs a
 * CameraDevice with a DeviceInfo in InitCamActivity's static lists and waits for the connection;
 * tearDownCameras disconnects and clears those lists after every test so nothing leaks into the
 * next. A test calls camera() first, because liveViewIntent and deviceColumn read the cam and dev
 * it leaves behind. until() drives asynchronous answers by alternating main-looper idling with
 * short real sleeps, and the static helpers click in, or read, the most recent dialog.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.Camera;
import com.tutk.kalay.camera.CameraDevice;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Cameras as the home screen loads them (a device row, a CameraDevice + DeviceInfo pair, connected). */
public abstract class SettingsTestBase {
    /**
     * camera() waits for a live session on every uid except OFFLINE, which is connected and
     * started but never awaited.
     */
    static final String PLAIN = "STANDINPLAIN00000001", BELL = "STANDINBELL000000002", DVR = "STANDINDVR0000000003",
            FISHEYE = "STANDINFISHEYE000004", OFFLINE = "STANDINOFFLINE000005";
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Both hold the camera from the latest camera() call; earlier cameras remain only in the
     * static lists.
     */
    CameraDevice cam;
    DeviceInfo dev;

    /** Adds the camera; an online one is connected on channel 0 before the screen opens, as the live view leaves it. */
    void camera(String uid, int type) throws Exception {
        // The returned row id goes into dev.dbId, and deviceColumn later reads that row.
        long id = new DatabaseHelper(app).addDevice("Cam", uid, "", "", "admin", "admin123", 3, 0, type, 0);
        cam = new CameraDevice("Cam", uid, "admin", "admin123");
        dev = new DeviceInfo(id, cam.getUuid(), "Cam", uid, "admin", "admin123", "", 3, 0, null, 0, type, 0, 1, 0);
        InitCamActivity.cameraDevices.add(cam);
        InitCamActivity.deviceItems.add(dev);
        // Reset to false in tearDownCameras along with the static lists, since this flag is static
        // too.
        Camera.sdkInitialized = true;
        cam.TK_connect(uid, "admin", "admin123");
        cam.TK_start(0, 0);
        if (!uid.equals(OFFLINE)) {
            // The lambda checks this call's camera through a local copy, not whatever cam holds
            // when it runs.
            CameraDevice c = cam;
            until(() -> c.TK_isSessionConnected() && c.TK_isChannelConnected(0));
        }
    }

    @After
    public void tearDownCameras() {
        // Disconnect first, or the connections would outlive the lists that reach them.
        for (CameraDevice c : InitCamActivity.cameraDevices) c.TK_disconnect();
        InitCamActivity.cameraDevices.clear();
        InitCamActivity.deviceItems.clear();
        NewMultiViewActivity.needsRefresh = false;
        Camera.sdkInitialized = false;
    }

    /** The extras the live view's settings button (and its Wi-Fi button) sends. */
    Intent liveViewIntent(Class<?> screen) {
        // conn_status is always "Online" and the channel is always 0, whatever camera() was given.
        return new Intent(app, screen).putExtra("dev_uid", dev.uid).putExtra("dev_uuid", dev.uuid)
                .putExtra("dev_nickname", dev.nickname).putExtra("conn_status", "Online")
                .putExtra("view_acc", dev.viewAccount).putExtra("view_pwd", dev.viewPassword).putExtra("camera_channel", 0);
    }

    <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next activity the screen started; it must be of the given class. */
    Intent started(Activity from, Class<?> screen) {
        // Taking the intent removes it from the shadow's queue, so a second call checks the
        // activity started after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Idles the main looper (moving its clock by stepMs) until the camera's answer has done its work. */
    void until(Callable<Boolean> done, long stepMs) throws Exception {
        // Runs at most 250 rounds, about 5 s of real sleep plus idling; the 20 ms sleep gives the
        // camera's own threads time to answer before the next check.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            if (done.call()) return;
            Thread.sleep(20);
        }
        fail("no answer");
    }

    void until(Callable<Boolean> done) throws Exception {
        // With a step of 0, only tasks already due run, and the looper clock never moves.
        until(done, 0);
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    static String latestDialogText() {
        // Expects the latest dialog to have a TextView with id txtMessage.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage)).getText().toString();
    }

    int deviceColumn(String column) {
        try (Cursor c = new DatabaseHelper(app).getDatabase().rawQuery("SELECT " + column + " FROM device WHERE _id = ?",
                new String[]{String.valueOf(dev.dbId)})) {
            // Reads the first column of the first row as an int.
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
