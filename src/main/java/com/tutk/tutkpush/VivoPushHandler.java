/*
 * VivoPush.requestToken delegates here only once a context is stored and a handler exists.
 */
package com.tutk.tutkpush;

/** Does the Vivo registration for VivoPush and reports the token through TutkPush's callback. */
public interface VivoPushHandler {
    void requestToken();
}
