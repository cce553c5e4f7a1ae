/*
 * Wraps android.util.Log with one static switch that gates only debug(); info() writes at info
 * level and log() at debug level regardless of the switch.
 */
package com.tutk.kalay;

import android.util.Log;

/**
 * The app's log. debug lines are written only while debugEnabled is set (the device settings'
 * debug switch); info and log lines always.
 */
public class AppLog {
    /**
     * A global, unsynchronized flag read on every debug() call.
     */
    public static boolean debugEnabled = false;

    public static void debug(String tag, String msg) {
        if (debugEnabled) Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
