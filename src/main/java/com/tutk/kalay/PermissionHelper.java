/*
 * Checks runtime permissions through ContextCompat and holds the list of permissions the app
 * requests.
 */
package com.tutk.kalay;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionHelper {
    /** Asked for by AppUtils.checkReadPermission. */
    public static String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};

    /**
     * Returns true only when every given permission is granted; with no arguments the loop is
     * skipped and it returns true.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }
}
