/*
 * Callback that hands a captured frame and its mirror state to the caller.
 */
package com.tutk.kalay;

import android.graphics.Bitmap;

/**
 * Receives a frame captured from a view; mirror tells whether the frame is shown mirrored.
 */
public interface BitmapCallback {
    void onCaptured(Bitmap bitmap, boolean mirror);
}
