// Stand-in for OPPO's com.heytap.msp.push.HeytapPushManager (not served). Push is supported only when
// the phone has the OPPO push service (com.heytap.mcs or com.coloros.mcs).
package com.heytap.msp.push;

import android.content.Context;
import android.content.pm.PackageManager;

public class HeytapPushManager {
    private static Context context;

    private HeytapPushManager() {}

    public static void init(Context ctx, boolean debug) {
        context = ctx.getApplicationContext();
    }

    public static boolean isSupportPush() {
        return context != null && (installed("com.heytap.mcs") || installed("com.coloros.mcs"));
    }

    /**
     * Does nothing in this stub, unlike the OPPO push SDK, which asks the user to allow
     * notifications.
     */
    public static void requestNotificationPermission() {
    }

    public static void unRegister() {
    }

    private static boolean installed(String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
