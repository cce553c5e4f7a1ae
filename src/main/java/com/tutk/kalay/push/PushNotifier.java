/*
 * Turns incoming push events into alerts for the user. showPushNotification and
 * showDeviceNotification each drop a repeated timestamp, build a notification that opens
 * NewMultiViewActivity with the device uid and event type, then use the foreground state and the
 * live flag from InitCamActivity.cameraDevices to decide whether to post it, send it as an in-app
 * broadcast, or drop it. Both methods share recentTimestamps, so a timestamp recorded by one
 * suppresses the next call to either. The helper methods read the running-task list and the local
 * device table.
 */
package com.tutk.kalay.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ruidemi.xgafcm.R;
import com.tutk.kalay.AppLog;
import com.tutk.kalay.DatabaseHelper;
import com.tutk.kalay.NewMultiViewActivity;
import com.tutk.kalay.InitCamActivity;
import com.tutk.kalay.camera.CameraDevice;

import java.util.ArrayList;
import java.util.List;

public class PushNotifier {
    private static final String TAG = "PushNotifier";
    /**
     * TpnsTask takes the host of this URL as the only host its push server verifier accepts.
     */
    public static String tpnsUrl = "https://push.example:7380/tpns?";

    // Timestamps of already handled messages; a second delivery of the same one is dropped
    private static final ArrayList<Double> recentTimestamps = new ArrayList<>(5);

    /**
     * True only when the package of the top running task is this app's package. A null context
     * or no task gives false.
     */
    public static boolean isAppForeground(Context context) {
        if (context != null) {
            // "activity" is the ActivityManager service name; asking for one task returns only the
            // top one.
            List<ActivityManager.RunningTaskInfo> list = ((ActivityManager) context.getSystemService("activity")).getRunningTasks(1);
            if (list == null || list.isEmpty()) {
                return false;
            }
            String topActivity = list.get(0).topActivity.getPackageName();
            if (!TextUtils.isEmpty(topActivity)) {
                return topActivity.equals(context.getPackageName());
            }
            return false;
        }
        return false;
    }

    /**
     * True only when the class name of the top activity in the top task equals the given fully
     * qualified name; a null context or an empty name gives false.
     */
    public static boolean isTopActivity(Context context, String topActivityName) {
        if (context != null && !TextUtils.isEmpty(topActivityName)) {
            List<ActivityManager.RunningTaskInfo> list = ((ActivityManager) context.getSystemService("activity")).getRunningTasks(1);
            if (list != null && list.size() > 0) {
                String className = list.get(0).topActivity.getClassName();
                return topActivityName.equals(className);
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the dev_type of the first device row whose dev_uid matches uid ignoring case, or 0
     * when no row matches.
     */
    public static int getDeviceType(Context context, String uid) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getDatabase();
        // The order string carries "LIMIT 16", so only the first sixteen rows by _id are scanned;
        // in this projection dev_uid is index 2 and dev_type is index 12.
        Cursor cursor = db.query("device", new String[]{"_id", "dev_nickname", "dev_uid", "dev_name", "dev_pwd", "view_acc", "view_pwd", "event_notification", "camera_channel", "snapshot", "ask_format_sdcard", "audioformat", "dev_type", "debug_mode", "notification_mode"}, null, null, null, null, "_id LIMIT 16");
        int deviceType = 0;
        while (true) {
            if (!cursor.moveToNext()) {
                break;
            } else if (uid.equalsIgnoreCase(cursor.getString(2))) {
                deviceType = cursor.getInt(12);
                break;
            }
        }
        cursor.close();
        db.close();
        return deviceType;
    }

    /**
     * Posts a notification with the sound chosen in settings, unless the event is type "2000"
     * (sent as an in-app broadcast instead) or the device is currently live.
     */
    public static void showPushNotification(Context context, String uid, String msgContent, String eventType, double timestamp) {
        // A repeat is dropped and its timestamp removed, so the pattern alternates: with 5.0
        // arriving three times, the first is shown, the second dropped, and the third shown again.
        if (recentTimestamps.contains(timestamp)) {
            recentTimestamps.remove(timestamp);
            return;
        }

        recentTimestamps.add(timestamp);
        SharedPreferences cfgPref = context.getSharedPreferences("tone_shpreference", Context.MODE_PRIVATE);
        // An empty or unknown stored name falls through to the dingling sound.
        String mPushRingPath = cfgPref.getString("sound", "");

        try {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService("notification");
            // The time-based id is also the PendingIntent request code, so each notification gets
            // its own PendingIntent and FLAG_UPDATE_CURRENT does not overwrite the extras of an
            // earlier one.
            int notifyID = (int) System.currentTimeMillis();
            Bundle bundle = new Bundle();
            bundle.putString("dev_uid", uid);
            bundle.putString("event_type", eventType);
            Intent intent = new Intent(context, NewMultiViewActivity.class);
            intent.putExtras(bundle);
            // If NewMultiViewActivity is already on top, it receives this intent instead of a new
            // instance being started.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = new Notification.Builder(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists leaves it unchanged, so repeating
                // this on every call is harmless.
                mNotificationManager.createNotificationChannel(new NotificationChannel("PUSH_NOTIFY_ID", "PUSH_NOTIFY_NAME", NotificationManager.IMPORTANCE_DEFAULT));
                builder.setChannelId("PUSH_NOTIFY_ID");
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(-14011064).setSmallIcon(R.drawable.ic_launcher_s).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_l));
            } else {
                builder.setSmallIcon(R.drawable.ic_launcher_s).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_l));
            }
            builder.setContentIntent(contentIntent).setTicker(msgContent).setAutoCancel(true).setContentTitle(context.getText(R.string.app_name)).setContentText(msgContent).setFullScreenIntent(null, true);
            Notification notification = builder.build();
            if (mPushRingPath.equalsIgnoreCase("dingling.mp3")) {
                notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.dingling);
            } else if (mPushRingPath.equalsIgnoreCase("ring01.mp3")) {
                notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ring01);
            } else if (mPushRingPath.equalsIgnoreCase("ring02.mp3")) {
                notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ring02);
            } else if (mPushRingPath.equalsIgnoreCase("ring03.wav")) {
                notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ring03);
            } else {
                notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.dingling);
            }

            // Set only when the first camera whose uid matches has isInLive; the loop stops at
            // that first match either way.
            Boolean bIsInlive = false;
            for (CameraDevice cameraDevice : InitCamActivity.cameraDevices) {
                AppLog.debug(TAG, "uid = " + cameraDevice.uid + " camera.bIsInLive = " + cameraDevice.isInLive);
                if (cameraDevice.uid.equalsIgnoreCase(uid)) {
                    if (cameraDevice.isInLive) {
                        bIsInlive = true;
                    }
                    break;
                }
            }
            Boolean mIsForeground = isAppForeground(context);
            AppLog.debug(TAG, "mIsForeground = " + mIsForeground);
            Log.d(TAG, "mIsForeground = " + mIsForeground + "  ，dev_type:" + eventType + "  , isInlive:" + bIsInlive);
            // Decision order: a background app with event "2000" gets the broadcast; otherwise a
            // live device drops the event; otherwise a foreground app with "2000" gets the
            // broadcast; anything left is posted. So "2000" is never posted as a notification, and
            // for example a "2000" event for a live device while in the background is still
            // broadcast, because this test comes before the live check.
            if (!mIsForeground && eventType.equals("2000")) {
                AppLog.debug(TAG, "mIsForeground = " + mIsForeground + " et =2000");
                Intent broadcastIntent = new Intent("pushReceiver");
                // Intent.putExtras already copied the bundle's contents into the notification
                // intent, so these push_ keys reach only the broadcast.
                bundle.putString("push_dev_uid", uid);
                bundle.putString("push_dev_alert", msgContent);
                bundle.putString("push_event_type", eventType);
                bundle.putString("push_sound", mPushRingPath);
                broadcastIntent.putExtras(bundle);
                // setPackage limits delivery to receivers inside this app.
                context.sendBroadcast(broadcastIntent.setPackage(context.getPackageName()));
                return;
            }
            if (bIsInlive) {
                AppLog.debug(TAG, "isInlive = " + bIsInlive);
                return;
            }
            if (mIsForeground && !bIsInlive && eventType.equals("2000")) {
                Intent broadcastIntent = new Intent("pushReceiver");
                bundle.putString("push_dev_uid", uid);
                bundle.putString("push_dev_alert", msgContent);
                bundle.putString("push_event_type", eventType);
                bundle.putString("push_sound", mPushRingPath);

                broadcastIntent.putExtras(bundle);
                context.sendBroadcast(broadcastIntent.setPackage(context.getPackageName()));
                return;
            }
            // Reached only for events other than "2000" on a device that is not live.
            mNotificationManager.notify(notifyID, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same deduplication as showPushNotification, but no in-app broadcast and no custom sound; the
     * notification is suppressed only when the device is live and LiveViewNewActivity is on top.
     */
    public static void showDeviceNotification(Context context, String uid, String msgContent, String eventType, double timestamp) {
        if (recentTimestamps.contains(timestamp)) {
            recentTimestamps.remove(timestamp);
            return;
        }
        recentTimestamps.add(timestamp);
        try {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService("notification");
            int notifyID = (int) System.currentTimeMillis();
            Bundle bundle = new Bundle();
            bundle.putString("dev_uid", uid);
            bundle.putString("event_type", eventType);
            Intent intent = new Intent(context, NewMultiViewActivity.class);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = new Notification.Builder(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotificationManager.createNotificationChannel(new NotificationChannel("PUSH_NOTIFY_ID", "PUSH_NOTIFY_NAME", NotificationManager.IMPORTANCE_DEFAULT));
                builder.setChannelId("PUSH_NOTIFY_ID");
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(-14011064).setSmallIcon(R.drawable.ic_launcher_s).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
            } else {
                builder.setSmallIcon(R.drawable.ic_launcher_s).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
            }
            // A uid shorter than seven characters throws here, and the catch then ends the call
            // without a notification.
            String prefix = uid.substring(0, 7);

            builder.setContentIntent(contentIntent).setTicker(msgContent).setAutoCancel(true).setContentTitle(context.getText(R.string.app_name)).setContentText(msgContent).setFullScreenIntent(null, true);
            Notification notification = builder.build();
            // Turns on the default sound, vibration and lights.
            notification.defaults = Notification.DEFAULT_ALL;

            Boolean isInlive = false;
            for (CameraDevice cameraDevice : InitCamActivity.cameraDevices) {
                if (cameraDevice.uid.equalsIgnoreCase(uid)) {
                    // Takes the flag of the first matching camera; a live device cuts the defaults
                    // to lights only, so there is no sound or vibration.
                    isInlive = cameraDevice.isInLive;
                    if (cameraDevice.isInLive) {
                        notification.defaults = Notification.DEFAULT_LIGHTS;
                    }
                    break;
                }
            }
            Boolean mIsLiveViewNewActivityTop = isTopActivity(context, "com.tutk.kalay.LiveViewNewActivity");
            // Both conditions are needed to suppress the notification; for example, a live device
            // while another activity is on top still gets one, with lights only.
            if (isInlive && mIsLiveViewNewActivityTop) {
                return;
            }

            mNotificationManager.notify(notifyID, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
