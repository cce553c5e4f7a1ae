/*
 * A singleton PushChannel whose static context and handler are shared by every caller. Unlike the
 * Vivo channel, init only stores the application context and starts no vendor client. Registration
 * goes through the handler, and deleteToken calls MiPushClient.unregisterPush.
 */
package com.tutk.tutkpush.xiaomi;

import android.content.Context;

import com.tutk.tutkpush.PushChannel;
import com.tutk.tutkpush.TutkPush;
import com.tutk.tutkpush.XiaomiPushHandler;
import com.xiaomi.mipush.sdk.MiPushClient;

public final class XiaomiPush implements PushChannel {
    private static Context appContext;
    private static XiaomiPushHandler pushHandler;
    public static final XiaomiPush INSTANCE = new XiaomiPush();

    private XiaomiPush() {}

    @Override
    public void init(Context context) {
        // Stored as the application context, so this static field keeps no Activity alive.
        appContext = context.getApplicationContext();
    }

    @Override
    public void requestToken() {
        // Reports -3 while init() has not stored a context, -5 with no handler.
        Context context = appContext;
        if (context == null) {
            TutkPush.INSTANCE.getCallback().onRegisterError("xiaomi", -3);
            return;
        }

        XiaomiPushHandler handler = pushHandler;
        if (handler == null) {
            TutkPush.INSTANCE.getCallback().onRegisterError("xiaomi", -5);
        } else {
            handler.requestToken();
        }
    }

    @Override
    public void deleteToken() {
        // Without a stored context, the unregister is reported as error -3 and the vendor call is
        // skipped.
        Context context = appContext;
        if (context == null) {
            TutkPush.INSTANCE.getCallback().onUnregisterError("xiaomi", -3);
            return;
        }

        // No callback is sent here for success or failure.
        MiPushClient.unregisterPush(context);
    }
}
