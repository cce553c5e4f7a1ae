// Stand-in for Huawei AGConnect's com.huawei.agconnect.config.LazyInputStream (not served).
package com.huawei.agconnect.config;

import android.content.Context;

import java.io.InputStream;

public abstract class LazyInputStream {
    private final Context context;

    public LazyInputStream(Context context) {
        this.context = context;
    }

    /**
     * Calls get every time in this stub, unlike AGConnect, which keeps and returns the first
     * stream.
     */
    public final InputStream loadInputStream() {
        return get(context);
    }

    public abstract InputStream get(Context context);
}
