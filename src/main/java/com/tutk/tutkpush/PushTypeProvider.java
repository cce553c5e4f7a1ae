/*
 * Joins Build.MANUFACTURER and Build.BRAND, lowercases them with Locale.ROOT and returns the first
 * match in a fixed order. A maker of "huawei" with brand "honor" gives "huawei", "oneplus" and
 * "realme" give "oppo", and anything unmatched gives "jiguang".
 */
package com.tutk.tutkpush;

import android.os.Build;

import java.util.Locale;

/** Picks the push type of the phone's maker for flavors other than aarUs; JPush serves the rest. */
public final class PushTypeProvider {
    private PushTypeProvider() {}

    public static String pushType() {
        String maker = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        if (maker.contains("huawei") || maker.contains("honor")) {
            return "huawei";
        } else if (maker.contains("xiaomi") || maker.contains("redmi")) {
            return "xiaomi";
        } else if (maker.contains("oppo") || maker.contains("oneplus") || maker.contains("realme")) {
            return "oppo";
        } else if (maker.contains("vivo")) {
            return "vivo";
        } else if (maker.contains("meizu")) {
            return "meizu";
        }
        return "jiguang";
    }
}
