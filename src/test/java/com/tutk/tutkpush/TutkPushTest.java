package com.tutk.tutkpush;

import static org.junit.Assert.assertEquals;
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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TutkPushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Waits (idling the main looper) for the push library's broadcast with the given code. */
    private Bundle awaitBroadcast(int code) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (Intent intent : sent) {
                Bundle extras = intent.getExtras();
                if ("com.tutk.push.RECEIVE_MESSAGE".equals(intent.getAction()) && extras != null
                        && extras.getInt("bundle_broadcast") == code) {
                    return extras;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void fcmStartWithoutGoogleServersReportsTokenError() throws Exception {
        TutkPush.INSTANCE.setDebugMode(true);
        TutkPush.INSTANCE.initDefault(app);
        TutkPush.INSTANCE.setFcmConfig(new FcmConfig(android.R.drawable.sym_def_app_icon, android.R.color.black, true));
        TutkPush.INSTANCE.start();

        Bundle error = awaitBroadcast(103);
        assertNotNull(error);
        assertEquals("fcm", error.getString("push_type"));
        assertEquals(-2, error.getInt("error_code"));
    }
}
