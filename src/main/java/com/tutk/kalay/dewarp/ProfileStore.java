/*
 * Caches fisheye profiles in the "dewarp_profile" preferences, one entry per device and frame
 * size, stored as "centerX,centerY,radius" text.
 */
package com.tutk.kalay.dewarp;

import android.content.Context;
import android.content.SharedPreferences;

import com.tutk.module.kidewarp.CamProfile;

/**
 * Keeps the fisheye profile found for a device at one frame size, so it is computed once.
 */
public class ProfileStore {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("dewarp_profile", Context.MODE_PRIVATE);
    }

    private static String key(String device, int width, int height) {
        // For example, device "cam1" at 1280x720 gives the key "cam1_1280x720".
        return device + "_" + width + "x" + height;
    }

    /** The stored profile, or null when none was saved for this device and size. */
    public static CamProfile load(Context context, String device, int width, int height) {
        String value = prefs(context).getString(key(device, width, height), null);
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        // Reads the three numbers in the order save writes them. A value with fewer than three
        // parts, or a part that is not a number, throws here.
        return new CamProfile(Float.parseFloat(parts[0]), Float.parseFloat(parts[1]), Float.parseFloat(parts[2]));
    }

    public static void save(Context context, String device, int width, int height, CamProfile profile) {
        prefs(context).edit()
                .putString(key(device, width, height), profile.centerX + "," + profile.centerY + "," + profile.radius)
                .apply();
    }
}
