/*
 * Base receiver for the library's results. Each event travels as a Bundle: the int under
 * BROADCAST_BUNDLE picks the event, and the other keys carry the push type, token, error code or
 * KPNS data. sendReceiveBroadcast sends an explicit broadcast to each receiver in the app's own
 * package that is registered for com.tutk.push.RECEIVE_MESSAGE. onReceive decodes the bundle and
 * calls the matching hook. A notification tap works differently: its data sits in a static pending
 * field that is set before the broadcast and cleared after delivery.
 */
package com.tutk.tutkpush.tutk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.tutk.tutkpush.AppLog;
import com.tutk.tutkpush.PushConfig;

import java.util.List;

/**
 * Custom receiver class that extends `BroadcastReceiver`. Default implementations are provided for
 * all callbacks except onNotificationClicked.
 */
public abstract class TutkNotificationReceiver extends BroadcastReceiver {
    /**
     * Shared between TutkNotificationActivity and onReceive, and holds one notification at a time.
     * A second save before delivery replaces the first.
     */
    private static PushConfig.Notification pendingNotification;
    /**
     * Reached as TutkNotificationReceiver.Companion; its methods write the pending notification
     * and send the broadcasts.
     */
    public static final Companion Companion = new Companion();

    /**
     * Event selectors stored under BROADCAST_BUNDLE. Each value matches one case in onReceive.
     */
    public static final int ON_START_PUSH = 102;
    public static final int ON_PUSH_ERROR = 101;
    public static final int ON_REGISTER_ERROR = 103;
    public static final int ON_RECEIVE_TOKEN = 100;
    public static final int ON_NOTIFICATION_CLICKED = 1000;
    public static final int ON_KPNS_TAG_RESULT = 107;
    public static final int ON_KPNS_ALIAS_RESULT = 106;
    public static final int ON_UID_KPNS_RESULT = 105;
    public static final int ON_KPNS_RESULT = 104;
    public static final int ON_UNREGISTERED = 108;
    public static final int ON_UNREGISTER_ERROR = 109;

    /**
     * Bundle keys that onReceive reads back, so any sender must use these same names.
     */
    public static final String BROADCAST_BUNDLE = "bundle_broadcast";
    public static final String PUSH_TYPE = "push_type";
    public static final String TOKEN = "token";
    public static final String ERROR_CODE = "error_code";
    public static final String UID = "uid";
    public static final String KPNS_RESULT = "kpns_result";
    public static final String KPNS_CODE = "kpns_code";

    public void onRegisterError(
        Context context, String pushType,
        int errorCode
    ) {
    }

    public void onPushError(
        Context context, String pushType,
        int errorCode
    ) {
    }

    public void onTokenReceived(
        Context context, String pushType,
        String token
    ) {
    }

    public void onPushStarted(
        Context context, String pushType
    ) {
    }

    /** Called when the push channel has stopped (its token was deleted). */
    public void onUnregistered(
        Context context, String pushType
    ) {
    }

    /** Called when stopping the push channel failed. */
    public void onUnregisterError(
        Context context, String pushType,
        int errorCode
    ) {
    }

    /**
     * Called when user clicks the notification.
     *
     * @param context The app context.
     * @param notification The push message object.
     */
    public abstract void onNotificationClicked(
        Context context,
        PushConfig.Notification notification
    );

    public void onKpnsResult(
        Context context, String result,
        int code
    ) {
    }

    public void onUidKpnsResult(
        Context context, String uid, String result,
        int code
    ) {
    }

    public void onKpnsTagResult(
        Context context, String result,
        int code
    ) {
    }

    public void onUidAliasResult(
        Context context, String uid, String result,
        int code
    ) {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Only the library's own action is handled; a null intent or any other action is ignored.
        if (!"com.tutk.push.RECEIVE_MESSAGE".equals(intent == null ? null : intent.getAction())) return;

        Bundle bundle = intent.getExtras();
        if (bundle == null) return;

        // A missing selector reads as 0, which matches no case and falls through to default.
        int broadcast = bundle.getInt(BROADCAST_BUNDLE);

        AppLog.INSTANCE.debug("TutkNotificationReceiver", "boradcast = " + broadcast);

        switch (broadcast) {
            case ON_START_PUSH: {
                String pushType = bundle.getString(PUSH_TYPE, "");
                onPushStarted(context, pushType);
                break;
            }
            case ON_RECEIVE_TOKEN: {
                String pushType = bundle.getString(PUSH_TYPE, "");
                String token = bundle.getString(TOKEN, "");
                onTokenReceived(context, pushType, token);
                break;
            }

            case ON_REGISTER_ERROR: {
                String pushType = bundle.getString(PUSH_TYPE, "");
                // When ERROR_CODE is absent, the hook receives -99999.
                int errorCode = bundle.getInt(ERROR_CODE, -99999);
                onRegisterError(context, pushType, errorCode);
                break;
            }

            case ON_PUSH_ERROR: {
                String pushType = bundle.getString(PUSH_TYPE, "");
                int errorCode = bundle.getInt(ERROR_CODE, -99999);
                onPushError(context, pushType, errorCode);
                break;
            }

            case ON_UNREGISTERED: {
                String pushType = bundle.getString(PUSH_TYPE, "");
                onUnregistered(context, pushType);
                break;
            }

            case ON_UNREGISTER_ERROR: {
                String pushType = bundle.getString(PUSH_TYPE, "");
                int errorCode = bundle.getInt(ERROR_CODE, -99999);
                onUnregisterError(context, pushType, errorCode);
                break;
            }

            case ON_NOTIFICATION_CLICKED: {
                // Delivers what TutkNotificationActivity saved, which is null if parsing failed
                // and nothing was pending. Clearing the field afterwards stops a later click
                // broadcast from delivering the same notification again.
                onNotificationClicked(context, pendingNotification);
                pendingNotification = null;
                break;
            }

            case ON_KPNS_ALIAS_RESULT: {
                String uid = bundle.getString(UID, "");
                // KPNS_RESULT has no default, so result is null when it is absent.
                String result = bundle.getString(KPNS_RESULT);
                int code = bundle.getInt(KPNS_CODE, -99999);
                onUidAliasResult(context, uid, result, code);
                break;
            }
            case ON_KPNS_TAG_RESULT: {
                String result = bundle.getString(KPNS_RESULT);
                int code = bundle.getInt(KPNS_CODE, -99999);
                onKpnsTagResult(context, result, code);
                break;
            }
            case ON_KPNS_RESULT: {
                String result = bundle.getString(KPNS_RESULT);
                int code = bundle.getInt(KPNS_CODE, -99999);
                onKpnsResult(context, result, code);
                break;
            }
            case ON_UID_KPNS_RESULT: {
                String uid = bundle.getString(UID, "");
                String result = bundle.getString(KPNS_RESULT);
                int code = bundle.getInt(KPNS_CODE, -99999);
                onUidKpnsResult(context, uid, result, code);
                break;
            }
            // A selector with no case is dropped without any callback.
            default:
                break;
        }
    }

    /** What TutkPush sends its results with: Companion.sendReceiveBroadcast. */
    public static void dispatch(Context context, Bundle bundle) {
        Companion.sendReceiveBroadcast(context, bundle);
    }

    public static final class Companion {
        private Companion() {}

        public final void savePendingNotification(PushConfig.Notification notification) {
            pendingNotification = notification;
        }

        public final void sendReceiveBroadcast(Context context, Bundle bundle) {
            // A null context sends nothing.
            if (context != null) {
                Intent intent = new Intent();
                intent.setAction("com.tutk.push.RECEIVE_MESSAGE");
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                PackageManager pm = context.getPackageManager();
                // The receivers are resolved with a separate bare intent, so the query carries no
                // extras and no component.
                List<ResolveInfo> infos = pm.queryBroadcastReceivers(
                    new Intent("com.tutk.push.RECEIVE_MESSAGE"), 0
                );
                for (ResolveInfo info : infos) {
                    // Only receivers in the calling app's own package are sent to. The component
                    // on the same intent is reset for each match, and each match gets its own
                    // send.
                    if (info.activityInfo.packageName.equals(context.getPackageName())) {
                        intent.setComponent(
                            new ComponentName(
                                context.getPackageName(),
                                info.activityInfo.name
                            )
                        );
                        // Setting the component makes this an explicit broadcast, which
                        // manifest-declared receivers still receive on current Android versions.
                        context.sendBroadcast(intent);
                    }
                }
            }
        }
    }
}
