/*
 * Relays a notification tap. onCreate reads the launch intent's extras into a
 * PushConfig.Notification and stores it as TutkNotificationReceiver's pending notification. It
 * then broadcasts ON_NOTIFICATION_CLICKED to the app's own receivers and finishes. The receiver
 * delivers the stored notification and then clears it, so the save must come before the broadcast.
 */
package com.tutk.tutkpush.tutk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tutk.tutkpush.AppLog;
import com.tutk.tutkpush.PushConfig;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Activity for handling Notification click events and forwarding the parsed notification
 * to the app's broadcast receiver.
 */
public final class TutkNotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.INSTANCE.info("TutkNotificationActivity", "--------------onCreate--------------");
        PushConfig.Notification notification = parseIntent(getIntent());
        // When parsing gives null, the previous pending notification stays in place and the
        // broadcast is still sent.
        if (notification != null) {
            AppLog.INSTANCE.debug(
                "TutkNotificationActivity",
                "make PushConfig.Notification with parseIntent"
            );
            TutkNotificationReceiver.Companion.savePendingNotification(notification);
        }

        Bundle bundle = new Bundle();
        bundle.putInt(TutkNotificationReceiver.BROADCAST_BUNDLE, TutkNotificationReceiver.ON_NOTIFICATION_CLICKED);
        TutkNotificationReceiver.Companion.sendReceiveBroadcast(this, bundle);
        // Finishes at once, because the activity exists only to relay the tap.
        finish();
    }

    private PushConfig.Notification parseIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            Set<String> keys = bundle.keySet();
            if (keys != null) {
                // Every extra and its value is logged before parsing.
                for (String key : keys) {
                    AppLog.INSTANCE.error(
                        "TutkNotificationActivity",
                        "parseIntent key = " + key + " value = " + bundle.get(key)
                    );
                }
            }
            // Plain extras are tried first. The empty-string defaults make an absent key read as
            // "" rather than null.
            String uid = bundle.getString("uid", "");
            String event_type = bundle.getString("event_type", "");
            String msg = bundle.getString("msg", "");
            String event_time = bundle.getString("event_time", "");
            String channel = bundle.getString("channel", "");
            // Without uid or event_type, the data is sought in a MiPushMessage stored under
            // key_message, whose bundle holds an "extra" HashMap. Example: extras holding only
            // key_message, with uid and event_type in that map, give a Notification built from the
            // map values.
            if (uid == null || uid.isEmpty() || event_type == null || event_type.isEmpty()) {
                Serializable obj = bundle.getSerializable("key_message");
                if (obj instanceof MiPushMessage) {
                    MiPushMessage msgExtra = (MiPushMessage) obj;
                    Serializable exObj = msgExtra.toBundle().getSerializable("extra");
                    if (exObj instanceof HashMap) {
                        Map<?, ?> exMap = (Map<?, ?>) exObj;
                        // All five fields are replaced, even those found as plain extras.
                        // String.valueOf turns a missing map key into the text "null", not an
                        // empty string.
                        uid = String.valueOf(exMap.get("uid"));
                        event_type = String.valueOf(exMap.get("event_type"));
                        msg = String.valueOf(exMap.get("msg"));
                        event_time = String.valueOf(exMap.get("event_time"));
                        channel = String.valueOf(exMap.get("channel"));
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
            // The plain-extras path returns here even when msg, event_time and channel are empty.
            return new PushConfig.Notification(uid, event_type, msg, event_time, channel);
        }
        return null;
    }
}
