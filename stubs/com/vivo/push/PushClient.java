// Stand-in for vivo's com.vivo.push.PushClient (the vivo push SDK is not served). Push works only with
// vivo's push service (com.vivo.pushservice) on the phone; without it, actions answer state 101
// ("system not supported").
package com.vivo.push;

import android.content.Context;
import android.content.pm.PackageManager;

public class PushClient {
    private final Context context;

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PushClient getInstance(Context context) {
        return new PushClient(context);
    }

    public void initialize() {
    }

    /**
     * Only checks that vivo's push service is installed; vivo's SDK also asks that service to turn
     * push off.
     */
    public void turnOffPush(IPushActionListener listener) {
        int state;
        try {
            context.getPackageManager().getPackageInfo("com.vivo.pushservice", 0);
            state = 0;
        } catch (PackageManager.NameNotFoundException e) {
            state = 101;
        }
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }
}
