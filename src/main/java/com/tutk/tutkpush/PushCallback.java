/*
 * Every method carries the channel's type string, such as "vivo" or "xiaomi", or a device uid. The
 * error ints are the channel's own codes, which can be vendor states or negative values.
 */
package com.tutk.tutkpush;

/** What the push channels and the KPNS requests report; TutkPush turns each into a broadcast. */
public interface PushCallback {
    void onTokenReceived(String type, String token);

    void onPushStarted(String type);

    void onRegisterError(String type, int error);

    void onPushError(String type, int error);

    void onUnregistered(String type);

    void onUnregisterError(String type, int error);

    void onKpnsResult(String result, int error);

    void onUidKpnsResult(String uid, String result, int error);

    void onUidAliasResult(String uid, String result, int error);
}
