// Stand-in for the camera SDK's video view (com.tutk.IOTC.VideoMonitor): shows the latest frame of the
// camera channel attached to it, reports readiness, taps and zoom to its monitor listener.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tutk.IOTC.camera.InterfaceCtrl;

/**
 * Holds only the latest Bitmap handed in by showFrame and stretches it over the whole view in
 * onDraw; the first frame after each attach reports readiness once on the UI thread, and a touch
 * release counts as a click when a listener is set.
 */
public class VideoMonitor extends View {
    private Camera camera;
    private int avChannel = -1;
    private InterfaceCtrl.SimpleMonitorListener monitorListener;
    private Bitmap frame;
    private int videoWidth;
    private int videoHeight;
    private float scale = 1f;
    private boolean ready;

    public VideoMonitor(Context context) {
        super(context);
    }

    public VideoMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void TK_setMonitorListener(InterfaceCtrl.SimpleMonitorListener listener) {
        monitorListener = listener;
    }

    public void TK_attachCamera(Camera camera, int avChannel) {
        TK_deattachCamera();
        this.camera = camera;
        this.avChannel = avChannel;
        ready = false;
        if (camera != null && avChannel >= 0) camera.attachMonitor(this);
    }

    public void TK_deattachCamera() {
        if (camera != null) camera.detachMonitor(this);
        camera = null;
        avChannel = -1;
    }

    int getAttachedChannel() {
        return avChannel;
    }

    /** Called by the camera's frame thread with each decoded frame of the attached channel. */
    void showFrame(Bitmap bitmap) {
        frame = bitmap;
        videoWidth = bitmap.getWidth();
        videoHeight = bitmap.getHeight();
        if (!ready) {
            ready = true;
            final int channel = avChannel;
            post(() -> {
                if (monitorListener != null) monitorListener.monitorIsReady(channel, true);
            });
        }
        postInvalidate();
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void scaleReset() {
        scale = 1f;
        if (monitorListener != null) monitorListener.returnScaleLevel(scale);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && monitorListener != null) {
            monitorListener.OnClick();
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = frame;
        if (bitmap != null) canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
    }
}
