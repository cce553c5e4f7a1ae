/*
 * The token or error comes back through the callback, never as a return value.
 */
package com.tutk.tutkpush;

/** Does the Oppo registration for OppoPush and reports the token through TutkPush's callback. */
public interface OppoPushHandler {
    void requestToken();
}
