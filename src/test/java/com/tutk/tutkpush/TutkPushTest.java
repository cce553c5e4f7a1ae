/*
 * Exercises the TutkPush singleton, whose results come back as "com.tutk.push.RECEIVE_MESSAGE"
 * broadcasts told apart by their bundle_broadcast code. awaitBroadcast polls for a code, while
 * sent() idles the main looper and scans every broadcast recorded so far. Where KPNS is needed, a
 * local KpnsServer's URL replaces the static kpnsGlobalUrl. The tests cover the FCM start error,
 * token registration and uid mapping at KPNS, and an FCM message becoming a notification whose tap
 * reaches TutkNotificationActivity. They also cover the start and stop codes of the other push
 * types. Since INSTANCE is shared, each test sets up the parts it relies on.
 */
package com.tutk.tutkpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.example.kpns.KpnsServer;
import com.google.firebase.messaging.RemoteMessage;
import com.tutk.tutkpush.fcm.FCMService;
import com.tutk.tutkpush.tutk.TutkNotificationActivity;

import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TutkPushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @org.junit.Before
    public void phoneHasAndroidId() {
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f3a9c0e12ab34cd");
    }

    /** Waits (idling the main looper) for the push library's broadcast with the given code. */
    private Bundle awaitBroadcast(int code) throws InterruptedException {
        // Runs up to 200 rounds of 50 ms, about 10 s; a null result means the code never came.
        for (int i = 0; i < 200; i++) {
            Bundle extras = sent(code);
            if (extras != null) {
                return extras;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private Bundle sent(int code) {
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing here clears the recorded list, so an earlier broadcast with the same code still
        // matches; tests clear it where a code repeats.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            Bundle extras = intent.getExtras();
            if ("com.tutk.push.RECEIVE_MESSAGE".equals(intent.getAction()) && extras != null
                    && extras.getInt("bundle_broadcast") == code) {
                return extras;
            }
        }
        return null;
    }

    @Test
    public void fcmStartWithoutGoogleServersReportsTokenError() throws Exception {
        TutkPush.INSTANCE.setDebugMode(true);
        TutkPush.INSTANCE.initDefault(app);
        TutkPush.INSTANCE.setFcmConfig(new FcmConfig(android.R.drawable.sym_def_app_icon, android.R.color.black, true));
        // start() reports its failure through code 103, with push_type and error_code in the
        // extras.
        TutkPush.INSTANCE.start();

        Bundle error = awaitBroadcast(103);
        assertNotNull(error);
        assertEquals("fcm", error.getString("push_type"));
        assertEquals(-2, error.getInt("error_code"));
    }

    @Test
    public void tokenRegistersAtKpnsAndMapsDevices() throws Exception {
        KpnsServer kpns = new KpnsServer();
        TutkPush.kpnsGlobalUrl = kpns.start();
        try {
            TutkPush.INSTANCE.initDefault(app);
            // Feeds a token as the FCM service would; it must come back as a broadcast with code
            // 100.
            TutkPush.INSTANCE.getCallback().onTokenReceived("fcm", "token-1");
            assertEquals("token-1", awaitBroadcast(100).getString("token"));

            TutkPush.INSTANCE.registerKpns("com.example.camera");
            assertEquals(200, awaitBroadcast(104).getInt("kpns_code"));
            // A non-ASCII name travels in the query, so the server's form decoding must return
            // exactly getCustomizedPayload of it.
            TutkPush.INSTANCE.mapUid("CAM1", "卧室");
            TutkPush.INSTANCE.mapUid("CAM2", "Yard");
            // Both map calls answer with 105, and the first one recorded is returned.
            assertEquals(200, awaitBroadcast(105).getInt("kpns_code"));
            TutkPush.INSTANCE.unmapUid("CAM2");
            assertEquals(200, awaitBroadcast(106).getInt("kpns_code"));

            assertEquals(Collections.singleton("token-1"), kpns.tokens());
            assertEquals(Collections.singleton("CAM1"), kpns.mappedUids());
            // The server keeps the payload sent with the latest mapping of CAM1.
            assertEquals(TutkPush.INSTANCE.getCustomizedPayload("卧室"), kpns.payload("CAM1"));
        } finally {
            kpns.stop();
        }
    }

    @Test
    public void fcmMessagePostsNotificationWhoseTapReachesReceiver() throws Exception {
        KpnsServer kpns = new KpnsServer();
        TutkPush.kpnsGlobalUrl = kpns.start();
        try {
            TutkPush.INSTANCE.initDefault(app);
            TutkPush.INSTANCE.setFcmConfig(new FcmConfig(android.R.drawable.sym_def_app_icon, android.R.color.black, true));
            TutkPush.INSTANCE.getCallback().onTokenReceived("fcm", "token-2");
            TutkPush.INSTANCE.registerKpns("com.example.camera");
            TutkPush.INSTANCE.mapUid("CAM1", "Front door");
        } finally {
            // The server stops before the message arrives, so the notification title below can
            // come only from what mapUid kept on the phone.
            kpns.stop();
        }

        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        // A data-only message carrying a uid, an alert and an event type.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("uid", "CAM1")
                .addData("alert", "Motion").addData("event_type", "3").build());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        // The title is the name given to CAM1 in mapUid.
        assertEquals("Front door", posted.get(0).extras.getString(Notification.EXTRA_TITLE));

        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(TutkNotificationActivity.class.getName(), tap.getComponent().getClassName());
        // Starting the tapped activity must send the broadcast with code 1000.
        Robolectric.buildActivity(TutkNotificationActivity.class, tap).setup();
        assertNotNull(awaitBroadcast(1000));
    }

    @Test
    public void fcmMessageBeforeStylingIsSavedStillHasAnIcon() {
        // This test calls no setFcmConfig before the message, yet the posted notification must
        // still carry a small icon.
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("uid", "CAM1").build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getAllNotifications().get(0).getSmallIcon());
    }

    @Test
    public void vendorChannelsReportTheirCodesAndOppoFallsBackToJiguang() throws Exception {
        TutkPush.INSTANCE.initPushType(app, "huawei");
        TutkPush.INSTANCE.start();
        Bundle huawei = awaitBroadcast(103);
        assertEquals("huawei", huawei.getString("push_type"));
        assertEquals(-10, huawei.getInt("error_code"));
        // Clearing the list keeps the "huawei" 103 from answering the next wait.
        shadowOf(app).clearBroadcastIntents();

        TutkPush.INSTANCE.initPushType(app, "oppo");
        TutkPush.INSTANCE.start();
        Bundle fallback = awaitBroadcast(103);
        assertEquals("jiguang", fallback.getString("push_type"));
        // "oppo" reports under "jiguang" with error -5, and the KPNS os becomes "jiguang" as well.
        assertEquals(-5, fallback.getInt("error_code"));
        assertEquals("jiguang", TutkPush.INSTANCE.getKpnsOs());
        // sent() checks once, without waiting, that no 101 was sent.
        assertNull(sent(101));

        TutkPush.INSTANCE.initPushType(app, "vivo");
        TutkPush.INSTANCE.stop();
        // stop() on "vivo" reports code 109 with error_code 101.
        Bundle vivo = awaitBroadcast(109);
        assertEquals("vivo", vivo.getString("push_type"));
        assertEquals(101, vivo.getInt("error_code"));
    }
}
