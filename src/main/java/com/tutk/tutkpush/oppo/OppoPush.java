/*
 * Push channel built on HeytapPushManager. init() stores the application context and initialises
 * the manager. requestToken() checks device support, then asks for notification permission and
 * delegates to the static OppoPushHandler. deleteToken() calls unRegister. A missing init() gives
 * -3 and a missing handler gives -5.
 */
package com.tutk.tutkpush.oppo;

import android.content.Context;

import com.heytap.msp.push.HeytapPushManager;
import com.tutk.tutkpush.OppoPushHandler;
import com.tutk.tutkpush.PushChannel;
import com.tutk.tutkpush.TutkPush;

public final class OppoPush implements PushChannel {
    private static Context appContext;
    private static OppoPushHandler pushHandler;
    public static final OppoPush INSTANCE = new OppoPush();

    private OppoPush() {}

    @Override
    public void init(Context context) {
        appContext = context.getApplicationContext();
        HeytapPushManager.init(appContext, true);
    }

    @Override
    public void requestToken() {
        Context context = appContext;
        if (context == null) {
            TutkPush.INSTANCE.getCallback().onRegisterError("oppo", -3);
            return;
        }

        if (HeytapPushManager.isSupportPush()) {
            OppoPushHandler handler = pushHandler;
            if (handler == null) {
                TutkPush.INSTANCE.getCallback().onRegisterError("oppo", -5);
            } else {
                // The permission request is made before the token request, on the caller's thread.
                HeytapPushManager.requestNotificationPermission();
                handler.requestToken();
            }
        } else {
            // An unsupported device goes to onPushError with -1, not to onRegisterError.
            TutkPush.INSTANCE.getCallback().onPushError("oppo", -1);
        }
    }

    @Override
    public void deleteToken() {
        Context context = appContext;
        if (context == null) {
            TutkPush.INSTANCE.getCallback().onUnregisterError("oppo", -3);
            return;
        }

        HeytapPushManager.unRegister();
    }
}
