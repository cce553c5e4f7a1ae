/*
 * XiaomiPush.requestToken calls this only after its context and handler checks pass.
 */
package com.tutk.tutkpush;

/** Does the Xiaomi registration for XiaomiPush and reports the token through TutkPush's callback. */
public interface XiaomiPushHandler {
    void requestToken();
}
