/*
 * Receives Firebase Cloud Messaging callbacks: each incoming message has its uid, alert text,
 * event type, event time and channel pulled from the data payload and handed to NotificationHelper
 * to post a notification. New tokens are only logged here; the app gets tokens through
 * FcmPush.requestToken instead.
 */
package com.tutk.tutkpush.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tutk.tutkpush.AppLog;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class FCMService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intrinsics.checkNotNullParameter(remoteMessage, "remoteMessage");
        super.onMessageReceived(remoteMessage);
        Map<String, String> map = remoteMessage.getData();
        Intrinsics.checkNotNullExpressionValue(map, "remoteMessage.data");
        // Each missing key becomes an empty string, because showNotification rejects null
        // arguments.
        String uid = map.get("uid");
        if (uid == null) {
            uid = "";
        }
        String msg = map.get("alert");
        if (msg == null) {
            msg = "";
        }
        String eventType = map.get("event_type");
        if (eventType == null) {
            eventType = "";
        }
        String eventTime = map.get("event_time");
        if (eventTime == null) {
            eventTime = "";
        }
        String channel = map.get("channel");
        if (channel == null) {
            channel = "";
        }
        AppLog.INSTANCE.debug("FCMService", "notifyMassage " + uid);
        NotificationHelper.INSTANCE.showNotification(this, msg, uid, eventType, eventTime, channel);
    }

    @Override
    public void onNewToken(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        super.onNewToken(token);
        AppLog.INSTANCE.debug("FCMService", "onNewToken");
    }
}
