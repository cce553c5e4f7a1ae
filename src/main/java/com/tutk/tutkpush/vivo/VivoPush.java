/*
 * A singleton PushChannel over the Vivo PushClient; its static context and handler are shared by
 * every caller. init stores the application context and initialises the client, and requestToken
 * hands off to the handler. deleteToken turns push off and reports the outcome through TutkPush's
 * callback.
 */
package com.tutk.tutkpush.vivo;

import android.content.Context;

import com.tutk.tutkpush.PushChannel;
import com.tutk.tutkpush.TutkPush;
import com.tutk.tutkpush.VivoPushHandler;
import com.vivo.push.PushClient;

public final class VivoPush implements PushChannel {
    private static Context appContext;
    private static VivoPushHandler pushHandler;
    public static final VivoPush INSTANCE = new VivoPush();

    private VivoPush() {}

    @Override
    public void init(Context context) {
        // The application context outlives any Activity passed in, so this static field keeps no
        // screen alive.
        appContext = context.getApplicationContext();
        PushClient.getInstance(appContext).initialize();
    }

    @Override
    public void requestToken() {
        // Reports -3 while init() has not stored a context, -5 with no handler.
        Context context = appContext;
        if (context == null) {
            TutkPush.INSTANCE.getCallback().onRegisterError("vivo", -3);
            return;
        }

        VivoPushHandler handler = pushHandler;
        if (handler == null) {
            TutkPush.INSTANCE.getCallback().onRegisterError("vivo", -5);
        } else {
            handler.requestToken();
        }
    }

    @Override
    public void deleteToken() {
        Context context = appContext;
        if (context == null) {
            TutkPush.INSTANCE.getCallback().onUnregisterError("vivo", -3);
            return;
        }

        // State 0 means push was turned off; any other state is the vendor's error code.
        PushClient.getInstance(context).turnOffPush(state -> {
            if (state == 0) {
                TutkPush.INSTANCE.getCallback().onUnregistered("vivo");
            } else {
                TutkPush.INSTANCE.getCallback().onUnregisterError("vivo", state);
            }
        });
    }
}
