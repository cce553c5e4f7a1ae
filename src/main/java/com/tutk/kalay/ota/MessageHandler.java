/*
 * Forwards each message to a callback on the main thread, whichever thread creates the handler;
 * with a null callback, messages are dropped.
 */
package com.tutk.kalay.ota;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler on the main looper that hands each message to its callback. T names the screen that
 * owns it.
 */
public class MessageHandler<T> extends Handler {
    private final MessageCallback callback;

    public MessageHandler(MessageCallback callback) {
        super(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        if (callback != null) callback.handleMessage(msg);
    }

    public interface MessageCallback {
        void handleMessage(Message msg);
    }
}
