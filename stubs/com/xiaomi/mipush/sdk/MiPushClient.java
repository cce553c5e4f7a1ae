// Stand-in for Xiaomi's com.xiaomi.mipush.sdk.MiPushClient (the MiPush SDK is not served): unregistering
// forgets the phone's MiPush registration id.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    private MiPushClient() {}

    public static void unregisterPush(Context context) {
        // Only clears a stored id; MiPush also unregisters with its servers.
        context.getSharedPreferences("mipush", Context.MODE_PRIVATE).edit().remove("reg_id").apply();
    }
}
