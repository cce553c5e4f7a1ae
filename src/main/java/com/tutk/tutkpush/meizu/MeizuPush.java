/*
 * Meizu push channel. init() stores the application context, and requestToken() and deleteToken()
 * both report -3 when it is missing, then go through the static MeizuPushHandler. requestToken()
 * reports -5 when no handler is set.
 */
package com.tutk.tutkpush.meizu;

import android.content.Context;

import com.tutk.tutkpush.MeizuPushHandler;
import com.tutk.tutkpush.PushChannel;
import com.tutk.tutkpush.TutkPush;

public final class MeizuPush implements PushChannel {
    private static Context appContext;
    private static MeizuPushHandler pushHandler;
    public static final MeizuPush INSTANCE = new MeizuPush();

    private MeizuPush() {}

    @Override
    public void init(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public void requestToken() {
        if (appContext == null) {
            TutkPush.INSTANCE.getCallback().onRegisterError("meizu", -3);
            return;
        }

        // The handler is read once into a local, so the null check and the call use the same
        // handler.
        MeizuPushHandler handler = pushHandler;
        if (handler == null) {
            TutkPush.INSTANCE.getCallback().onRegisterError("meizu", -5);
        } else {
            handler.requestToken();
        }
    }

    @Override
    public void deleteToken() {
        Context context = appContext;
        if (context == null) {
            TutkPush.INSTANCE.getCallback().onUnregisterError("meizu", -3);
            return;
        }

        MeizuPushHandler handler = pushHandler;
        handler.requestToken();
    }
}
