/*
 * Keeps a context and, when registerPush is called, starts push setup with the region fixed to
 * "CN".
 */
package com.tutk.kalay.ota;

import android.content.Context;

public class PushRegistrar {
    private Context context;

    public PushRegistrar(Context context) {
        this.context = context;
    }

    public void registerPush() {
        String region = "CN";
        PushInitializer.initPushForRegion(region, context);
    }
}
