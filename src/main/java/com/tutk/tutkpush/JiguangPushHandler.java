/*
 * requestToken returns nothing; the token or error arrives later through the callback.
 */
package com.tutk.tutkpush;

/** Does the Jiguang registration for JiguangPush and reports the token through TutkPush's callback. */
public interface JiguangPushHandler {
    void requestToken();
}
