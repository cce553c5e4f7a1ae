/*
 * Implements the FCM push channel as a singleton whose state lives in static fields. init builds
 * Firebase options from the bundled google-services.json and marks the channel ready. saveConfig
 * records notification settings in memory and in the shared preferences that NotificationHelper
 * reads when posting. requestToken refuses with an error code unless init found a context,
 * saveConfig has run and Firebase initialized, and only then fetches a token. Token and deletion
 * results reach the app only through TutkPush's callback, never as return values.
 */
package com.tutk.tutkpush.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tutk.tutkpush.AppLog;
import com.tutk.tutkpush.FcmConfig;
import com.tutk.tutkpush.PushChannel;
import com.tutk.tutkpush.TutkPush;

import java.io.IOException;
import java.io.InputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FcmPush implements PushChannel {

    /**
     * Preferences file name and keys shared with NotificationHelper through the getters below;
     * keyTitleFormat is a pattern whose %s is filled with a uid, so uid "A1" gives the key
     * "title_A1".
     */
    private static final String spName = "data";
    private static final String keyIcon = "icon";
    private static final String keyColor = "color";
    private static final String keyTitleFormat = "title_%s";
    private static final String keyMultipleNotify = "multiple_notify";

    /**
     * Set by init and saveConfig and checked by requestToken; ready turns true only after Firebase
     * is initialized.
     */
    private static Context appContext = null;
    private static boolean ready = false;
    private static FcmConfig config = null;

    public static final FcmPush INSTANCE = new FcmPush();

    private FcmPush() {
    }

    /**
     * Completion listener for getToken: a failed task is logged and reported as register error -2,
     * and otherwise the token goes to onTokenReceived. String.valueOf turns a null result into the
     * text "null" rather than failing.
     */
    private static final void onTokenTask(Task<String> task) {
        Intrinsics.checkNotNullParameter(task, "task");
        if (!task.isSuccessful()) {
            AppLog.INSTANCE.debug("fcm", Intrinsics.stringPlus(
                    "Fetching FCM registration token failed ",
                    task.getException()
            ));
            TutkPush.INSTANCE.getCallback().onRegisterError("fcm", -2);
            return;
        }
        var token = task.getResult();
        AppLog.INSTANCE.debug("fcm", "token received");
        TutkPush.INSTANCE.getCallback().onTokenReceived("fcm", String.valueOf(token));
    }

    /**
     * Failure listener for deleteToken, reported as unregister error -15.
     */
    private static final void onStopFailure(Exception exception) {
        Intrinsics.checkNotNullParameter(exception, "it");
        AppLog.INSTANCE.error("fcm", "StopPush Failed = " + exception + ' ');
        TutkPush.INSTANCE.getCallback().onUnregisterError("fcm", -15);
    }

    /**
     * Reports push as stopped. deleteToken registers it on the deletion task.
     */
    private static final void onDeleteTokenSuccess(Task<Void> task) {
        Intrinsics.checkNotNullParameter(task, "it");
        TutkPush.INSTANCE.getCallback().onUnregistered("fcm");
    }

    // Initializes Firebase from the google-services.json bundled in the app's assets.
    @Override
    public void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Context applicationContext = context.getApplicationContext();
        // appContext is assigned before the null check, so a null application context is stored
        // and requestToken later reports -3.
        appContext = applicationContext;
        if (applicationContext == null) {
            return;
        }
        InputStream inputStream = null;
        // Any failure below, such as a missing asset, empty or malformed JSON, or an absent
        // required key, lands in the catch block and leaves ready false, so requestToken then
        // reports -6.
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
                bytes = ByteStreamsKt.readBytes(inputStream);
            }
            String json = bytes == null ? "" : new String(bytes, Charsets.UTF_8);
            JSONObject jsonObject = new JSONObject(json);
            JSONObject projectInfoJsonObject = jsonObject.optJSONObject("project_info");
            // optString yields an empty string for a missing key, so these values are null only
            // when project_info itself is absent.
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
                if (Intrinsics.areEqual(packageName, applicationContext.getPackageName())) {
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
            // Only the first api_key entry is read; a missing current_key gives an empty string,
            // which the check below rejects.
            if (apiKeyArray != null && (apiKeyObject = apiKeyArray.optJSONObject(0)) != null) {
                apiKey = apiKeyObject.optString("current_key");
            } else {
                apiKey = null;
            }
            if (apiKey == null || apiKey.length() == 0) {
                AppLog.INSTANCE.error("fcm", " apiKey.isNullOrEmpty() !");
                return;
            }

            // Fields from project_info may be null or empty here; only applicationId and apiKey
            // have been checked as non-empty.
            FirebaseOptions.Builder optionsBuilder = new FirebaseOptions.Builder();
            optionsBuilder.setApplicationId(applicationId);
            optionsBuilder.setApiKey(apiKey);
            optionsBuilder.setDatabaseUrl(firebaseUrl);
            optionsBuilder.setGcmSenderId(projectNumber);
            optionsBuilder.setProjectId(projectId);
            optionsBuilder.setStorageBucket(storageBucket);
            FirebaseOptions options = optionsBuilder.build();
            Intrinsics.checkNotNullExpressionValue(options, "Builder()\n                    .setApplicationId(applicationId)\n                    .setApiKey(apiKey)\n                    .setDatabaseUrl(databaseUrl)\n//            .setGaTrackingId()//Google Analytics\n                    .setGcmSenderId(gcmSenderId)\n                    .setProjectId(projectId)\n                    .setStorageBucket(storageBucket)\n                    .build()");
            FirebaseApp.initializeApp(context.getApplicationContext(), options);
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            // ready is set last, so it stays false if initializeApp or getInstance throws.
            INSTANCE.setReady(true);
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            // Closing runs on every path, including the early returns; a close failure escapes as
            // an unchecked exception through rethrow.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                    throw rethrow(exception);
                }
            }
        }
    }

    /**
     * The config is kept in memory even without a context from init. In that case nothing is
     * persisted, and notifications get the platform's app icon and no color.
     */
    public void saveConfig(FcmConfig config) {
        Intrinsics.checkNotNullParameter(config, "config");
        // requestToken checks this in-memory config. Only icon, color and multiple_notify are
        // written, under the keys that NotificationHelper reads.
        FcmPush.config = config;
        Context context = appContext;
        SharedPreferences preferences;
        if (context == null) {
            preferences = null;
        } else {
            preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        }

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(INSTANCE.getKeyIcon(), config.getIcon());
                editor.putInt(INSTANCE.getKeyColor(), config.getColor());
                editor.putBoolean(INSTANCE.getKeyMultipleNotify(), config.getMultipleNotify());
                // commit writes synchronously, so a notification posted right after this call sees
                // the new values.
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
    public void deleteToken() {
        // Unlike requestToken, this does not check ready or config; the outcome is reported only
        // through the listeners below.
        Task<Void> task = FirebaseMessaging.getInstance().deleteToken();
        Intrinsics.checkNotNullExpressionValue(task, "getInstance().deleteToken()");
        task.addOnSuccessListener(unused -> onDeleteTokenSuccess(task));
        task.addOnFailureListener(FcmPush::onStopFailure);
    }

    @Override
    public void requestToken() {
        // The checks run in this order, so when several preconditions fail the first one sets the
        // code: no context gives -3, no saved config -5, and Firebase not initialized -6.
        if (appContext == null) {
            TutkPush.INSTANCE.getCallback().onRegisterError("fcm", -3);
            return;
        }
        if (config == null) {
            TutkPush.INSTANCE.getCallback().onRegisterError("fcm", -5);
            return;
        }
        if (!ready) {
            TutkPush.INSTANCE.getCallback().onRegisterError("fcm", -6);
            return;
        }

        // The Play services availability result is only logged; a token is requested whatever it
        // returns.
        AppLog.INSTANCE.debug("fcm", "isGooglePlayServicesAvailable = " + GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext));

        // getToken completes asynchronously, and its result arrives later in onTokenTask.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(FcmPush::onTokenTask);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the checked IOException from
        // close passes without a throws clause; the return type only lets the caller write throw
        // rethrow(...).
        throw (T) thrown;
    }

}
