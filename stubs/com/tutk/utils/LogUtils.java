// Stand-in for the camera SDK's log helper (com.tutk.utils.LogUtils): writes to android.util.Log.
package com.tutk.utils;

import android.util.Log;

public class LogUtils {
    private static boolean debugMode = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void I(String tag, String msg) {
        if (debugMode) Log.i(tag, String.valueOf(msg));
    }

    public static void E(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
