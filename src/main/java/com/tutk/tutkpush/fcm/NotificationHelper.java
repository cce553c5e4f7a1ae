/*
 * Builds and posts one notification per push message, reading its display settings from the shared
 * preferences that FcmPush writes: icon, color, whether each message gets its own notification,
 * and a per-uid title. Tapping the notification opens TutkNotificationActivity with the message
 * fields as extras. defaultTitle, set through setDefaultTitle, is the title used when no per-uid
 * title is stored.
 */
package com.tutk.tutkpush.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.tutk.tutkpush.tutk.TutkNotificationActivity;

import kotlin.jvm.internal.Intrinsics;

public final class NotificationHelper {

    private static String defaultTitle = "";

    public static final NotificationHelper INSTANCE = new NotificationHelper();

    private NotificationHelper() {
    }

    // Random notification id of at least 10000000.
    private int createNotificationId() {
        // Each term casts Math.random()*k+1 to int, giving a value in 1..k, so the sum lies
        // between 8 and 11111111, and a sum below 10000000 is raised by 10000000. For example,
        // terms 1, 5, 50, 500, 5000, 50000, 500000 and 5000000 sum to 5555556, which becomes
        // 15555556, and the result never exceeds 19999999.
        int one = 1;
        int id = 0;
        id += (int) (Math.random() * 1 + one);
        id += (int) (Math.random() * 10 + one);
        id += (int) (Math.random() * 100 + one);
        id += (int) (Math.random() * 1000 + one);
        id += (int) (Math.random() * 10000 + one);
        id += (int) (Math.random() * 100000 + one);
        id += (int) (Math.random() * 1000000 + one);
        id += (int) (Math.random() * 10000000 + one);
        if (id < 10000000) {
            id += 10000000;
        }
        return id;
    }

    public final void showNotification(Context context, String msg, String uid, String eventType, String eventTime, String channel) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(msg, "message");
        Intrinsics.checkNotNullParameter(uid, "uid");
        Intrinsics.checkNotNullParameter(eventType, "eventType");
        Intrinsics.checkNotNullParameter(eventTime, "eventTime");
        Intrinsics.checkNotNullParameter(channel, "channel");
        Notification notification;

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder mBuilder;
        // On Android O and later a notification needs a channel; the same channel id is created on
        // every call and passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new Notification.Builder(context, "tutk_channel_id");
            NotificationChannel mChannel;
            mChannel = new NotificationChannel("tutk_channel_id", "tutk_push", NotificationManager.IMPORTANCE_DEFAULT);
            // Configure the notification channel.
            mChannel.setDescription("tutk_push");
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{0, 200, 200, 200});
            // Passes the channel's own current sound and attributes back, so its sound stays as
            // constructed.
            mChannel.setSound(mChannel.getSound(), mChannel.getAudioAttributes());
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
            mBuilder.setChannelId("tutk_channel_id");
        } else {
            // Before O, sound, vibration, lights and priority are set on the notification itself.
            mBuilder = new Notification.Builder(context);
            mBuilder.setVibrate(new long[]{0, 200, 200, 200});
            mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        }
        mBuilder.setContentText(msg);
        var sp = context.getSharedPreferences(
                FcmPush.INSTANCE.getSpName(),
                Context.MODE_PRIVATE
        );

        // -1 marks a value saveConfig never stored. Icon and color are applied only together, so
        // saving one without the other applies neither, and the platform's app icon stands in.
        var iconResId = sp.getInt(FcmPush.INSTANCE.getKeyIcon(), -1);
        var colorId = sp.getInt(FcmPush.INSTANCE.getKeyColor(), -1);

        // The title key is the format filled with uid, so uid "A1" reads the entry "title_A1" and
        // an empty uid reads "title_".
        String format = FcmPush.INSTANCE.getKeyTitleFormat();
        Object[] objects = {uid};
        String text = String.format(format, objects);
        Intrinsics.checkNotNullExpressionValue(text, "java.lang.String.format(format, *args)");
        var title = sp.getString(text, defaultTitle);
        var multipleNotification = sp.getBoolean(FcmPush.INSTANCE.getKeyMultipleNotify(), false);

        mBuilder.setContentTitle(title);
        if (iconResId != -1 && colorId != -1) {
            mBuilder.setSmallIcon(iconResId);
            // The stored color is used as a color resource id, not as a color value.
            mBuilder.setColor(context.getResources().getColor(colorId));
        } else {
            mBuilder.setSmallIcon(android.R.drawable.sym_def_app_icon);
        }
        mBuilder.setAutoCancel(true);
        mBuilder.setShowWhen(true);
        mBuilder.setWhen(System.currentTimeMillis());
        Intent intent;
        intent = new Intent(context, TutkNotificationActivity.class);
        Bundle extras = new Bundle();

        extras.putString("uid", uid);
        extras.putString("event_type", eventType);
        extras.putString("msg", msg);
        extras.putString("event_time", eventTime);
        extras.putString("channel", channel);
        intent.putExtras(extras);
        int notificationId;
        // With multiple notifications off, every message uses id 1, so each one replaces the
        // previous notification; otherwise a random id keeps earlier ones on screen.
        if (multipleNotification) {
            notificationId = createNotificationId();
        } else {
            notificationId = 1;
        }
        // The notification id doubles as the request code, and FLAG_CANCEL_CURRENT replaces an
        // earlier PendingIntent with the same code, so with id 1 a tap always opens the newest
        // message's extras.
        mBuilder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        notification = mBuilder.build();
        // Without a NotificationManager nothing is posted and no error is raised.
        if (mNotificationManager != null) {
            mNotificationManager.notify(notificationId, notification);
        }
    }

    public final void setDefaultTitle(String defaultTitle) {
        Intrinsics.checkNotNullParameter(defaultTitle, "<set-?>");
        NotificationHelper.defaultTitle = defaultTitle;
    }

}
