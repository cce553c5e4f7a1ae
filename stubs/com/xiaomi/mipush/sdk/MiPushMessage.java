// Stand-in for Xiaomi's com.xiaomi.mipush.sdk.MiPushMessage (the MiPush SDK is not served): a pushed
// message whose extras travel in toBundle() under "extra".
package com.xiaomi.mipush.sdk;

import android.os.Bundle;

import java.io.Serializable;
import java.util.HashMap;

public class MiPushMessage implements Serializable {
    /**
     * Always empty: nothing here fills it, unlike MiPush's pushed messages.
     */
    private final HashMap<String, String> extra = new HashMap<>();

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra", new HashMap<>(extra));
        return bundle;
    }
}
