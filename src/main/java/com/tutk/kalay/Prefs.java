/*
 * Wraps a single private SharedPreferences file behind untyped get and put calls.
 */
package com.tutk.kalay;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preference file, so a key written by one screen is read by the others. The type of
 * the default (or of the value put) decides how a key is read (or written).
 */
public class Prefs {
    private static final String FILE = "app_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Callers cast the result to the default's type, for example get(ctx, key, false) yields a
     * Boolean. Reading a key with a type other than the one it was stored with makes
     * SharedPreferences throw ClassCastException.
     */
    public static Object get(Context context, String key, Object def) {
        SharedPreferences sp = prefs(context);
        if (def instanceof Boolean) return sp.getBoolean(key, (Boolean) def);
        if (def instanceof Integer) return sp.getInt(key, (Integer) def);
        if (def instanceof Long) return sp.getLong(key, (Long) def);
        if (def instanceof Float) return sp.getFloat(key, (Float) def);
        // Any other default, such as a Double, is read as a string through toString.
        return sp.getString(key, def == null ? null : def.toString());
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else editor.putString(key, value == null ? null : value.toString());
        // commit writes to disk before returning; its boolean result is ignored.
        editor.commit();
    }
}
