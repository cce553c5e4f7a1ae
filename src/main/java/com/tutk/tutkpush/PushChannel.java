/*
 * init must store what a channel needs before requestToken or deleteToken, which report through
 * the callback instead of returning.
 */
package com.tutk.tutkpush;

import android.content.Context;

/** One vendor's push service: it reports through TutkPush.INSTANCE.getCallback(). */
public interface PushChannel {
    void init(Context context);

    void requestToken();

    void deleteToken();
}
