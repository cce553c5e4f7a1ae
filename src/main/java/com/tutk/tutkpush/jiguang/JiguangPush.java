/*
 * JPush UPS channel. init() keeps the application context. requestToken() hands off to the static
 * JiguangPushHandler, and deleteToken() calls JPushUPSManager.unRegisterToken with the shared
 * JiguangUnregisterCallback. Both report -3 to TutkPush's callback when init() has not run.
 */
package com.tutk.tutkpush.jiguang;

import android.content.Context;

import cn.jpush.android.ups.JPushUPSManager;

import com.tutk.tutkpush.JiguangPushHandler;
import com.tutk.tutkpush.PushChannel;
import com.tutk.tutkpush.TutkPush;

public final class JiguangPush implements PushChannel {
    private static Context appContext;
    private static JiguangPushHandler pushHandler;
    public static final JiguangPush INSTANCE = new JiguangPush();

    private JiguangPush() {}

    @Override
    public void init(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public void requestToken() {
        Context context = appContext;
        if (context == null) {
            TutkPush.INSTANCE.getCallback().onRegisterError("jiguang", -3);
            return;
        }

        JiguangPushHandler handler = pushHandler;
        if (handler == null) {
            // With no handler set, this reports register error -5 and requests no token.
            TutkPush.INSTANCE.getCallback().onRegisterError("jiguang", -5);
        } else {
            handler.requestToken();
        }
    }

    @Override
    public void deleteToken() {
        Context context = appContext;
        if (context == null) {
            TutkPush.INSTANCE.getCallback().onUnregisterError("jiguang", -3);
            return;
        }

        // Nothing is sent to TutkPush's callback from here; the outcome arrives in
        // JiguangUnregisterCallback.onResult.
        JPushUPSManager.unRegisterToken(context, JiguangUnregisterCallback.INSTANCE);
    }
}
