/*
 * Starts the push SDK by passing the given context to PushRegistry.
 */
package com.tutk.kalay.ota;

import android.content.Context;

import com.melvirex.cn.PushRegistry;

public class PushInitializer {

    private static void initPushSdk(Context context) {
        PushRegistry.init(context);
    }

    /**
     * The region is not read; every region leads to the same init call.
     */
    public static void initPushForRegion(String region, Context context) {
        initPushSdk(context);
    }
}
