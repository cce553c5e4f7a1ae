/*
 * One shared enabled flag, false until setDebug(true), gates debug, info and print; error ignores
 * it. @JvmStatic lets Java call the methods without going through INSTANCE.
 */
package com.tutk.tutkpush

import android.util.Log

/** The push library's log: debug and info print only in debug mode, errors always. */
object AppLog {
    private var enabled = false

    @JvmStatic
    fun setDebug(enable: Boolean) {
        enabled = enable
    }

    @JvmStatic
    fun debug(tag: String, msg: String) {
        if (enabled) Log.d(tag, msg)
    }

    @JvmStatic
    fun info(tag: String, msg: String) {
        if (enabled) Log.i(tag, msg)
    }

    @JvmStatic
    fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    @JvmStatic
    fun print(msg: String) {
        // Uses the fixed tag TutkPush and is gated in the same way as debug.
        debug("TutkPush", msg)
    }
}
