package com.tutk.tutkpush.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import b.a.a.b.e.h;

import com.google.android.gms.common.b_2;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tutk.tutkpush.AppLog;
import com.tutk.tutkpush.FcmConfig;
import com.tutk.tutkpush.PushChannel;
import com.tutk.tutkpush.TutkPush;

import e.j.b.c_2;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Push channel backed by FCM. It reads Firebase options from assets, stores notification styling
 * in the "data" preferences, and reports tokens and errors to TutkPush's listener.
 */
public final class FcmPush implements PushChannel {

    /**
     * NotificationHelper reads this file and these keys by the same names. Renaming one side
     * silently drops the styling.
     */
    private static final String spName = "data";
    private static final String keyIcon = "icon";
    private static final String keyColor = "color";
    private static final String keyTitleFormat = "title_%s";
    private static final String keyMultipleNotify = "multiple_notify";

    private static Context appContext = null;
    /**
     * Set only after init completes without error. requestToken refuses with -6 until then.
     */
    private static boolean ready = false;
    private static FcmConfig config = null;

    public static final FcmPush INSTANCE = new FcmPush();

    private FcmPush() {
    }

    /**
     * Callback for the token request. On the failing branch the listener gets -2. Otherwise the
     * result is passed on, and String.valueOf turns a null token into the text "null".
     */
    private static final void onTokenTask(h task) {
        c_2.e(task, "task");
        if (!task.o()) {
            AppLog.INSTANCE.debug("fcm", c_2.i(
                    "Fetching FCM registration token failed ",
                    task.j()
            ));
            TutkPush.INSTANCE.getPushListener().onTokenError("fcm", -2);
            return;
        }
        var token = task.k();
        AppLog.INSTANCE.debug("fcm", "token received");
        TutkPush.INSTANCE.getPushListener().onToken("fcm", String.valueOf(token));
    }

    private static final void onStopFailure(Exception exception) {
        c_2.e(exception, "it");
        AppLog.INSTANCE.error("fcm", "StopPush Failed = " + exception + ' ');
        TutkPush.INSTANCE.getPushListener().onStopPushError("fcm", -15);
    }

    /**
     * Reports push as stopped. deleteToken2 registers it on the deletion task.
     */
    private static final void onDeleteTokenSuccess(h task) {
        c_2.e(task, "it");
        TutkPush.INSTANCE.getPushListener().onPushStopped("fcm");
    }

    // Initializes Firebase from the google-services.json bundled in the app's assets.
    @Override
    public void init(Context context) {
        c_2.e(context, "context");
        Context applicationContext = context.getApplicationContext();
        // Stored even when null, so requestToken later reports -3.
        appContext = applicationContext;
        if (applicationContext == null) {
            return;
        }
        InputStream inputStream = null;
        try {
            AssetManager assets = applicationContext.getAssets();
            if (assets == null) {
                inputStream = null;
            } else {
                inputStream = assets.open("google-services.json");
            }
            byte[] bytes;
            if (inputStream == null) {
                bytes = null;
            } else {
                bytes = e.i.a_2.c(inputStream);
            }
            // With no file the text is empty, and JSONObject rejects it. That exception, like any
            // parse or lookup error below, is caught and leaves ready false.
            String json = bytes == null ? "" : new String(bytes, e.m.c_2.a);
            JSONObject jsonObject = new JSONObject(json);
            JSONObject projectInfoJsonObject = jsonObject.optJSONObject("project_info");
            // A missing project_info leaves these four values null, and they are passed on as
            // null.
            String projectNumber = projectInfoJsonObject == null ? null : projectInfoJsonObject.optString("project_number");
            String firebaseUrl = projectInfoJsonObject == null ? null : projectInfoJsonObject.optString("firebase_url");
            String projectId = projectInfoJsonObject == null ? null : projectInfoJsonObject.optString("project_id");
            String storageBucket = projectInfoJsonObject == null ? null : projectInfoJsonObject.optString("storage_bucket");
            JSONArray clientJsonArray = jsonObject.optJSONArray("client");
            if (clientJsonArray == null) {
                AppLog.INSTANCE.error("fcm", " clientJsonArray == null !");
                return;
            }

            // Find the client entry matching this app's package name.
            int length = clientJsonArray.length();
            JSONObject client = null;
            String applicationId = null;
            // Only the entry whose package_name equals this app's package is used. getJSONObject
            // and getString throw on an absent key, which aborts init through the catch. If
            // nothing matches, applicationId stays null and init stops below, even though client
            // holds the last entry.
            for (int i = 0; i < length; i++) {
                client = clientJsonArray.optJSONObject(i);
                JSONObject clientInfo = client.optJSONObject("client_info");
                JSONObject androidClientInfo;
                String packageName;
                if (clientInfo != null
                        && (androidClientInfo = clientInfo.getJSONObject("android_client_info")) != null) {
                    packageName = androidClientInfo.getString("package_name");
                } else {
                    packageName = null;
                }
                if (c_2.a(packageName, applicationContext.getPackageName())) {
                    if (clientInfo != null) {
                        applicationId = clientInfo.getString("mobilesdk_app_id");
                    }
                    break;
                }
            }
            if (applicationId == null || applicationId.length() == 0) {
                AppLog.INSTANCE.error("fcm", " applicationId.isNullOrEmpty() !");
                return;
            }

            JSONArray apiKeyArray;
            if (client == null) {
                apiKeyArray = null;
            } else {
                apiKeyArray = client.optJSONArray("api_key");
            }
            String apiKey;
            JSONObject apiKeyObject;
            // Only the first api_key entry's current_key is read.
            if (apiKeyArray != null && (apiKeyObject = apiKeyArray.optJSONObject(0)) != null) {
                apiKey = apiKeyObject.optString("current_key");
            } else {
                apiKey = null;
            }
            if (apiKey == null || apiKey.length() == 0) {
                AppLog.INSTANCE.error("fcm", " apiKey.isNullOrEmpty() !");
                return;
            }

            b.a.b.e_2.b_2 optionsBuilder = new b.a.b.e_2.b_2();
            optionsBuilder.c(applicationId);
            optionsBuilder.b(apiKey);
            optionsBuilder.d(firebaseUrl);
            optionsBuilder.e(projectNumber);
            optionsBuilder.f(projectId);
            optionsBuilder.g(storageBucket);
            b.a.b.e_2 options = optionsBuilder.a();
            c_2.d(options, "Builder()\n                    .setApplicationId(applicationId)\n                    .setApiKey(apiKey)\n                    .setDatabaseUrl(databaseUrl)\n//            .setGaTrackingId()//Google Analytics\n                    .setGcmSenderId(gcmSenderId)\n                    .setProjectId(projectId)\n                    .setStorageBucket(storageBucket)\n                    .build()");
            b.a.b.c_2.n(context.getApplicationContext(), options);
            FirebaseMessaging.getInstance().m(true);
            // Reached only when every step above succeeded. Any early return or exception keeps
            // ready false.
            INSTANCE.setReady(true);
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                    // A failed close escapes init unchecked through rethrow, even after a
                    // successful setup.
                    throw rethrow(exception);
                }
            }
        }
    }

    /**
     * The config is kept in memory even without a context from init. In that case nothing is
     * persisted, and notifications get no icon or color.
     */
    public void saveConfig(FcmConfig config) {
        c_2.e(config, "config");
        FcmPush.config = config;
        Context context = appContext;
        SharedPreferences preferences;
        if (context == null) {
            preferences = null;
        } else {
            preferences = context.getSharedPreferences(spName, 0);
        }

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(INSTANCE.getKeyIcon(), config.getIcon());
                editor.putInt(INSTANCE.getKeyColor(), config.getColor());
                editor.putBoolean(INSTANCE.getKeyMultipleNotify(), config.getMultipleNotify());
                // commit writes synchronously, so the values are on disk before the next push is
                // shown.
                editor.commit();
            }
        }

    }

    public final void setReady(boolean ready) {
        FcmPush.ready = ready;
    }

    public final String getSpName() {
        return spName;
    }

    public final String getKeyIcon() {
        return keyIcon;
    }

    public final String getKeyColor() {
        return keyColor;
    }

    public final String getKeyTitleFormat() {
        return keyTitleFormat;
    }

    public final String getKeyMultipleNotify() {
        return keyMultipleNotify;
    }

    public final boolean isReady() {
        return ready;
    }

    @Override
    public void deleteToken2() {
        // The listener hears either onPushStopped or error -15, through the two handlers
        // registered on the deletion task.
        h task = FirebaseMessaging.getInstance().deleteToken();
        c_2.d(task, "getInstance().deleteToken()");
        task.b(FcmPush::onDeleteTokenSuccess);
        task.d(FcmPush::onStopFailure);
    }

    @Override
    public void requestToken() {
        // The checks run in this order, so the first missing step decides the code: -3 without an
        // init context, -5 without saveConfig, -6 when init did not finish.
        if (appContext == null) {
            TutkPush.INSTANCE.getPushListener().onTokenError("fcm", -3);
            return;
        }
        if (config == null) {
            TutkPush.INSTANCE.getPushListener().onTokenError("fcm", -5);
            return;
        }
        if (!ready) {
            TutkPush.INSTANCE.getPushListener().onTokenError("fcm", -6);
            return;
        }

        AppLog.INSTANCE.debug("fcm", "isGooglePlayServicesAvailable = " + b_2.k().e(appContext));

        // The result is handed to onTokenTask later, not returned here.
        FirebaseMessaging.getInstance().getToken().b(FcmPush::onTokenTask);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception propagates unchanged. Declaring a
        // RuntimeException return lets callers write "throw rethrow(e)" as a plain throw
        // statement.
        throw (T) thrown;
    }

}
