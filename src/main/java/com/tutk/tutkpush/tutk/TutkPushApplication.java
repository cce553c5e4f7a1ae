/*
 * Application base class that runs TutkPush's default initialisation at startup, only in the aarUs
 * build flavor and only while FcmPush does not report ready.
 */
package com.tutk.tutkpush.tutk;

import android.app.Application;

import com.tutk.tutkpush.AppLog;
import com.tutk.tutkpush.BuildConfig;
import com.tutk.tutkpush.TutkPush;
import com.tutk.tutkpush.fcm.FcmPush;

public class TutkPushApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // only the aarUs flavor initialises push here
        if (BuildConfig.FLAVOR.equals("aarUs")) {
            if (!FcmPush.INSTANCE.isReady()) {
                AppLog.INSTANCE.print("PushApplication init");
                // initDefault receives the Application itself as its context.
                TutkPush.INSTANCE.initDefault(this);
            }
        }
    }
}
