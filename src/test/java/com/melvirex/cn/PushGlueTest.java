/*
 * Robolectric tests of the glue between the push library, the app's registry classes and a local
 * KPNS server. setUp resets the shared static state and points TutkPush at that server. Each test
 * then drives registration, token arrival, binding or a notification tap, and checks either the
 * Application's broadcasts or the server's recorded tokens and uids.
 */
package com.melvirex.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.example.kpns.KpnsServer;
import com.tutk.kalay.DeviceInfo;
import com.tutk.kalay.InitCamActivity;
import com.tutk.kalay.NewMultiViewActivity;
import com.tutk.kalay.ota.PushRegistrar;
import com.tutk.tutkpush.TutkPush;
import com.tutk.tutkpush.tutk.TutkNotificationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PushGlueTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final KpnsServer kpns = new KpnsServer();

    @Before
    public void setUp() throws Exception {
        // A fixed ANDROID_ID gives any code that reads it the same value in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e12ab34cd");
        // These static fields outlive a single test, so they are reset here and the tests do not
        // depend on the order they run in.
        CNPushMessageReceiver.startHandled = false;
        CNPushMessageReceiver.kpnsMapped = false;
        PushRegistry.setAppId(null);
        InitCamActivity.deviceItems.clear();
        // start returns the address the library then uses as its KPNS base, so every request
        // reaches the local server.
        TutkPush.kpnsGlobalUrl = kpns.start();
    }

    @After
    public void tearDown() {
        kpns.stop();
    }

    private static DeviceInfo device(String uid, int pushEnabled) {
        // Only the uid and the pushEnabled argument vary; the other arguments are fixed values
        // shared by all test devices.
        return new DeviceInfo(0, "id-" + uid, "Cam " + uid, uid, "admin", "admin123", "", 0, 0, null, 0, 0, 0, pushEnabled, 0);
    }

    private void await(Callable<Boolean> done) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 s, idling the main looper so posted callbacks
        // run. It does not fail on timeout; the assertions after it do.
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private Bundle broadcast(int code) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            Bundle extras = intent.getExtras();
            // getInt returns 0 for a missing key, so only intents carrying bundle_broadcast match
            // a nonzero code, and the first match in send order wins.
            if (extras != null && extras.getInt("bundle_broadcast") == code) {
                return extras;
            }
        }
        return null;
    }

    @Test
    public void startupRegistrationReportsTheFcmTokenError() throws Exception {
        new PushRegistrar(app).registerPush();
        // Registration finishes asynchronously, so the test waits for the broadcast before reading
        // it.
        await(() -> broadcast(103) != null);
        assertEquals("fcm", broadcast(103).getString("push_type"));
        assertEquals(-2, broadcast(103).getInt("error_code"));
    }

    @Test
    public void tokenRegistersAppAndMapsOnlyDevicesWithPushOn() throws Exception {
        InitCamActivity.deviceItems.add(device("CAM1", 1));
        InitCamActivity.deviceItems.add(device("CAM2", 0));
        TutkPush.INSTANCE.initDefault(app);
        TutkPush.INSTANCE.getCallback().onTokenReceived("fcm", "token-3");
        // CAM2 has push off, so only CAM1 should reach the server, even though both devices are in
        // deviceItems.
        await(() -> !kpns.mappedUids().isEmpty() && broadcast(106) != null);
        assertEquals(Collections.singleton("token-3"), kpns.tokens());
        assertEquals(Collections.singleton("CAM1"), kpns.mappedUids());
        assertEquals(200, broadcast(104).getInt("kpns_code"));
        assertTrue(CNPushMessageReceiver.kpnsMapped);
    }

    @Test
    public void bindAndUnbindWaitForTheToken() throws Exception {
        TutkPush.INSTANCE.initDefault(app);
        PushRegistry.bindDevice("CAM5", "Gate");
        // Checked at once: binding before any token has arrived sends no broadcast 105.
        assertEquals(null, broadcast(105));

        TutkPush.INSTANCE.getCallback().onTokenReceived("fcm", "token-4");
        await(() -> CNPushMessageReceiver.kpnsMapped);
        // Once mapping has finished, bind and unbind reach the server before returning, as the
        // assertions right after them show.
        PushRegistry.bindDevice("CAM5", "Gate");
        assertEquals(Collections.singleton("CAM5"), kpns.mappedUids());
        PushRegistry.unbindDevice("CAM5");
        assertTrue(kpns.mappedUids().isEmpty());
        await(() -> broadcast(106) != null);
        assertNotNull(broadcast(106));
    }

    @Test
    public void notificationTapOpensHomeWithUidAndEvent() {
        Intent tap = new Intent(app, TutkNotificationActivity.class).putExtra("uid", "CAM1").putExtra("event_type", "2000");
        Robolectric.buildActivity(TutkNotificationActivity.class, tap).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(NewMultiViewActivity.class.getName(), home.getComponent().getClassName());
        // The tapped uid arrives under the key dev_uid rather than uid, while event_type keeps its
        // name.
        assertEquals("CAM1", home.getStringExtra("dev_uid"));
        assertEquals("2000", home.getStringExtra("event_type"));
    }
}
