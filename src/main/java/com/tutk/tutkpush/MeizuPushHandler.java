/*
 * Registration finishes later; requestToken itself reports nothing back to its caller.
 */
package com.tutk.tutkpush;

/** Does the Meizu registration for MeizuPush and reports the token through TutkPush's callback. */
public interface MeizuPushHandler {
    void requestToken();
}
