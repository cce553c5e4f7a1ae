/*
 * Drives PushNotifier's static entry points against Robolectric's notification manager. setUp
 * makes the running-task list show only another app's activity and empties InitCamActivity's
 * camera list. The tests check several behaviours: a repeated push posts once, the saved tone
 * becomes the notification sound, and the doorbell event also broadcasts "pushReceiver". They also
 * check that each notification's tap intent carries its own uid, which channel is used when no
 * task runs, and that TpnsTask leaves the default hostname verifier alone.
 */
package com.tutk.kalay.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tutk.kalay.InitCamActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class PushNotifierTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.other.app", "com.other.app.Main");
        // Only this task is reported, and its top activity belongs to another package.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(other));
        // The camera list is static and shared with other tests, so each test starts from empty.
        InitCamActivity.cameraDevices.clear();
    }

    @Test
    public void deviceEventsNotifyWithChosenToneRingTheDoorbellAndDropDuplicates() throws Exception {
        // commit writes synchronously, so the tone is in place before the first push.
        app.getSharedPreferences("tone_shpreference", 0).edit().putString("sound", "ring02.mp3").commit();

        PushNotifier.showPushNotification(app, "CAM0001", "Motion", "3", 11.0);
        // Same uid, event and time as the call above, so it is dropped as a duplicate.
        PushNotifier.showPushNotification(app, "CAM0001", "Motion", "3", 11.0);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        // The sound is an android.resource URI ending in a resource id; the next assertion checks
        // that this id names raw/ring02.
        assertEquals("android.resource://" + app.getPackageName() + "/2131492867", String.valueOf(posted.get(0).sound));
        assertEquals(app.getPackageName() + ":raw/ring02", app.getResources().getResourceName(Integer.parseInt(posted.get(0).sound.getLastPathSegment())));
        // Opening the URI and reading one byte shows that the tone resolves to real data.
        try (InputStream tone = app.getContentResolver().openInputStream(posted.get(0).sound)) {
            assertTrue(tone.read() != -1);
        }

        // This event, with type "2000", is the one that rings: besides its notification it must
        // send a broadcast, which idling the looper lets the shadow record.
        PushNotifier.showPushNotification(app, "BELL001", "Visitor", "2000", 12.0);
        shadowOf(Looper.getMainLooper()).idle();
        // The ring is the most recent broadcast.
        Intent ring = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("pushReceiver", ring.getAction());
        assertEquals("BELL001", ring.getStringExtra("push_dev_uid"));
        assertEquals("ring02.mp3", ring.getStringExtra("push_sound"));

        PushNotifier.showDeviceNotification(app, "CAM0002", "Motion", "3", 13.0);
        // A different uid through showDeviceNotification is not a duplicate, so a second
        // notification is added.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void eachNotificationOpensItsOwnCamera() throws Exception {
        PushNotifier.showPushNotification(app, "CAM0003", "Motion", "3", 21.0);
        Thread.sleep(5);
        PushNotifier.showDeviceNotification(app, "DVR0004", "Motion", "3", 22.0);
        Set<String> opened = new HashSet<>();
        // Each contentIntent's saved Intent holds the uid that its tap opens.
        for (Notification n : shadowOf(manager).getAllNotifications()) opened.add(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("dev_uid"));
        assertEquals(new HashSet<>(Arrays.asList("CAM0003", "DVR0004")), opened);
    }

    @Test
    public void alertWithNoTaskIsPostedOnASoundingChannel() {
        // An empty task list replaces the one set in setUp.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        PushNotifier.showPushNotification(app, "CAM0005", "Motion", "3", 31.0);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("PUSH_NOTIFY_ID").getImportance());
    }

    @Test
    public void tpnsTaskLeavesOtherHostsToTheDefaultVerifier() {
        HostnameVerifier platform = HttpsURLConnection.getDefaultHostnameVerifier();
        // Only the default verifier is compared; after the call it must be the same object as
        // before.
        TpnsTask.register(null);
        assertSame(platform, HttpsURLConnection.getDefaultHostnameVerifier());
    }
}
