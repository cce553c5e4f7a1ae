/*
 * Single-method callback; CameraDevice holds one in its thumbnailCallback field.
 */
package com.tutk.kalay.camera;

import android.graphics.Bitmap;

/**
 * Receives a camera's list thumbnail once its snapshot is ready.
 */
public interface ThumbnailCallback {
    void onThumbnailReady(int index, Bitmap bitmap);
}
