/*
 * Huawei HMS push channel. init() stores the application context and overlays the AGConnect config
 * with the bundled agconnect-services.json asset. After that, requestToken() and deleteToken()
 * each start a new thread that asks HmsInstanceId for the "HCM" token of the configured app id, or
 * asks it to delete that token. Results go to TutkPush's callback as a token, a register or
 * unregister error code, or an unregistered notice. The context is a shared static, so init() must
 * run first; otherwise both requests report -3 at once and start no thread.
 */
package com.tutk.tutkpush.huawei;

import android.content.Context;

import com.huawei.agconnect.config.LazyInputStream;

import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.tutk.tutkpush.AppLog;
import com.tutk.tutkpush.PushCallback;
import com.tutk.tutkpush.PushChannel;
import com.tutk.tutkpush.TutkPush;

import java.io.IOException;
import java.io.InputStream;

public final class HuaweiPush implements PushChannel {
    /**
     * Static, so every call uses the context from the latest init(). Only the application context
     * is kept, so no Activity is held here.
     */
    private static Context mContext;
    public static final HuaweiPush INSTANCE = new HuaweiPush();

    private HuaweiPush() {}

    // Runs on a worker thread: fetches the HMS token and reports it
    private static void fetchToken() {
        // The app id comes from the AGConnect config that init() overlays with
        // ConfigStream. Before init(), mContext is still null.
        String appId = AGConnectServicesConfig.fromContext(mContext).getString("client/app_id");
        try {
            // getToken blocks, which is why this runs on a worker thread. Its result may be null
            // or empty; that case is handled below.
            String token = HmsInstanceId.getInstance(mContext).getToken(appId, "HCM");
            AppLog.INSTANCE.info("huawei", "startPush token = " + token);

            // A null or empty token goes out as register error -2 and is never passed to
            // onTokenReceived.
            if (token == null || token.isEmpty()) {
                TutkPush.INSTANCE.getCallback().onRegisterError("huawei", -2);
            } else {
                PushCallback callback = TutkPush.INSTANCE.getCallback();
                callback.onTokenReceived("huawei", token);
            }
        } catch (ApiException e) {
            AppLog.INSTANCE.error("huawei", "startPush error = " + e.getCause());
            e.printStackTrace();
            // Any ApiException from HMS reaches the callback as -10. Only the log keeps the cause.
            TutkPush.INSTANCE.getCallback().onRegisterError("huawei", -10);
        }
    }

    // Runs on a worker thread: deletes the HMS token
    private static void removeToken() {
        String appId = AGConnectServicesConfig.fromContext(mContext).getString("client/app_id");
        try {
            HmsInstanceId.getInstance(mContext).deleteToken(appId, "HCM");
        } catch (ApiException e) {
            e.printStackTrace();
            TutkPush.INSTANCE.getCallback().onUnregisterError("huawei", -10);
            // Returning here means onUnregistered fires only after a delete that threw nothing.
            return;
        }

        TutkPush.INSTANCE.getCallback().onUnregistered("huawei");
    }

    @Override
    public void init(Context context) {
        mContext = context.getApplicationContext();
        AGConnectServicesConfig options = AGConnectServicesConfig.fromContext(mContext);
        // After the overlay, later fromContext lookups such as client/app_id are read from the
        // asset stream.
        options.overlayWith(new ConfigStream(context));
    }

    @Override
    public void deleteToken() {
        if (mContext == null) {
            TutkPush.INSTANCE.getCallback().onUnregisterError("huawei", -3);
            return;
        }

        // Each call starts its own thread, so the callback runs on that thread and not on the
        // caller's.
        new Thread(() -> removeToken()).start();
    }

    @Override
    public void requestToken() {
        if (mContext == null) {
            TutkPush.INSTANCE.getCallback().onRegisterError("huawei", -3);
            return;
        }

        new Thread(() -> fetchToken()).start();
    }

    // Feeds the AGConnect config from the app's agconnect-services.json asset.
    static final class ConfigStream extends LazyInputStream {
        ConfigStream(Context context) {
            super(context);
        }

        @Override
        public InputStream get(Context context) {
            // AGConnect calls this when it needs the stream, so the asset is opened lazily. A
            // missing asset is logged and null is returned instead of throwing.
            try {
                return context.getAssets().open("agconnect-services.json");
            } catch (IOException e) {
                AppLog.INSTANCE.error("huawei", "no agconnect-services.json: " + e);
                return null;
            }
        }
    }
}
