/*
 * Receives push-library callbacks and links them to PushRegistry. The first token callback maps
 * the push type to an app id and passes it to PushRegistry.setAppId, which registers a non-empty
 * id for KPNS. The first KPNS result with code 200 then re-binds the known devices through
 * PushRegistry.registerDevices, whose bindings only take effect once setAppId has stored a
 * non-empty id. Two static flags guard these steps. Notification taps open the multi-view screen
 * with the device uid and event type, and the remaining callbacks defer to the superclass and log.
 */
package com.melvirex.cn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tutk.kalay.NewMultiViewActivity;
import com.tutk.tutkpush.PushConfig;
import com.tutk.tutkpush.tutk.TutkNotificationReceiver;
import com.tutk.utils.LogUtils;

public class CNPushMessageReceiver extends TutkNotificationReceiver {

    /**
     * Set after the first 200 result in onKpnsResult; nothing in this class sets it back, so devices are
     * re-registered at most once per process.
     */
    public static boolean kpnsMapped = false;


    @Override
    public void onNotificationClicked(Context context, PushConfig.Notification notification) {
        String deviceID = notification.getUid();
        String eventType = notification.getEventType();
        Bundle bundle = new Bundle();
        bundle.putString("dev_uid", deviceID);
        bundle.putString("event_type", eventType);
        Intent intent = new Intent(context, NewMultiViewActivity.class);
        intent.putExtras(bundle);
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // Android refuses the launch.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onUidKpnsResult(Context context, String uid, String result, int resultCode) {
        super.onUidKpnsResult(context, uid, result, resultCode);
    }

    @Override
    public void onKpnsResult(Context context, String result, int resultCode) {
        super.onKpnsResult(context, result, resultCode);
        // A code other than 200 leaves kpnsMapped false, so a later successful result can still
        // trigger the re-bind.
        if (200 == resultCode && !kpnsMapped) {
            kpnsMapped = true;
            // Each device is unmapped, and only push-enabled ones are mapped again; both calls are
            // no-ops if no app id has been stored yet.
            PushRegistry.registerDevices();
        }
    }

    @Override
    public void onUidAliasResult(Context context, String uid, String result, int resultCode) {
        super.onUidAliasResult(context, uid, result, resultCode);
        LogUtils.I("CNPush", "onKpnsUnmapping uid = " + uid + ", result = " + result + ", requestCode = " + resultCode);
    }

    @Override
    public void onPushError(Context context, String pushType, int errorCode) {
        super.onPushError(context, pushType, errorCode);
        LogUtils.E("CNPush", "onStartFailed pushType = " + pushType + ", errorCode = " + errorCode);
    }

    /**
     * Only the first onTokenReceived call picks a target; later calls are ignored, even if they carry another
     * pushType.
     */
    public static boolean startHandled = false;

    @Override
    public void onTokenReceived(Context context, String pushType, String token) {
        super.onTokenReceived(context, pushType, token);
        if (!startHandled) {
            startHandled = true;
            // Calling equals on the constant means a null pushType reaches the default branch
            // instead of throwing. For example, pushType "xiaomi" gives app id
            // "com.example.viewer(xiaomi)", and an unlisted type such as "fcm" gives
            // "com.example.camera".
            if (PushRegistry.huaweiType.equals(pushType)) {
                PushRegistry.setAppId(PushRegistry.colacamHuaweiTarget);
            } else if (PushRegistry.xiaomiType.equals(pushType)) {
                PushRegistry.setAppId(PushRegistry.colacamXiaomiTarget);
            } else if (PushRegistry.oppoType.equals(pushType)) {
                PushRegistry.setAppId(PushRegistry.colacamOppoTarget);
            } else if (PushRegistry.jiguangType.equals(pushType)) {
                PushRegistry.setAppId(PushRegistry.colacamJPushTarget);
            } else if (PushRegistry.meizuType.equals(pushType)) {
                PushRegistry.setAppId(PushRegistry.colacamMeizuTarget);
            } else if (PushRegistry.vivoType.equals(pushType)) {
                PushRegistry.setAppId(PushRegistry.colacamVivoTarget);
            } else {
                PushRegistry.setAppId(PushRegistry.defaultPackage);
            }

        }
    }

    @Override
    public void onUnregisterError(Context context, String pushType, int errorCode) {
        super.onUnregisterError(context, pushType, errorCode);
        LogUtils.E("CNPush", "onStopFailed pushType = " + pushType + ", errorCode = " + errorCode);
    }

    @Override
    public void onUnregistered(Context context, String pushType) {
        super.onUnregistered(context, pushType);
        LogUtils.I("CNPush", "onStopSuccess pushType = " + pushType);
    }
}
