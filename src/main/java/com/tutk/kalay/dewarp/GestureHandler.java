/*
 * Classifies one touch stream at a time. ACTION_DOWN resets the state, and a second finger marks
 * the whole gesture as a pinch. Single-finger moves past the slop become drags, and ACTION_UP ends
 * the gesture as a fling, tap or double tap. A VelocityTracker lives from the first event until up
 * or cancel.
 */
package com.tutk.kalay.dewarp;

import android.view.MotionEvent;
import android.view.VelocityTracker;

/**
 * Turns the dewarp view's touches into drags, taps, double taps, pinches and flings.
 */
public class GestureHandler {

    public interface GestureCallback {
        /** The finger moved by (offX, offY) pixels since the last call. */
        void onMove(float offX, float offY);

        void onClick();

        void onDoubleClick();

        /** The distance between two fingers changed by this factor. */
        void onZoom(float scaleFactor);

        /** The finger left at this speed (pixels per second). */
        void onFling(float velocityX, float velocityY);
    }

    /**
     * Pixels a finger must travel from the down point before moves count as a drag.
     */
    private static final float TOUCH_SLOP = 16.f;
    private static final float MIN_FLING_VELOCITY = 1000.f;
    private static final long DOUBLE_TAP_TIMEOUT = 300;

    private final GestureCallback callback;
    private VelocityTracker velocityTracker;
    private float downX, downY, lastX, lastY, lastSpan;
    private boolean moved, zoomed;
    /**
     * Starts further back than the timeout, so the first tap can never count as a double tap.
     */
    private long lastTapTime = -DOUBLE_TAP_TIMEOUT - 1;

    public GestureHandler(GestureCallback callback) {
        this.callback = callback;
    }

    public boolean handleTouch(MotionEvent e) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = lastY = e.getY();
                moved = false;
                zoomed = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Stays true until the next ACTION_DOWN, so after a pinch the remaining single
                // finger neither drags nor taps.
                zoomed = true;
                lastSpan = span(e);
                break;
            case MotionEvent.ACTION_MOVE:
                if (e.getPointerCount() >= 2) {
                    float span = span(e);
                    // Reports the ratio to the previous span, not to the starting span. Going from
                    // 200 to 220 pixels gives 1.1, and then 220 to 242 gives another 1.1.
                    if (lastSpan > 0 && span > 0) callback.onZoom(span / lastSpan);
                    lastSpan = span;
                } else if (!zoomed) {
                    if (!moved && Math.hypot(e.getX() - downX, e.getY() - downY) > TOUCH_SLOP) moved = true;
                    // Deltas are measured from the previous event, not from the down point,
                    // because lastX and lastY follow every move, even inside the slop.
                    if (moved) callback.onMove(e.getX() - lastX, e.getY() - lastY);
                    lastX = e.getX();
                    lastY = e.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (moved) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float vx = velocityTracker.getXVelocity(), vy = velocityTracker.getYVelocity();
                    if (Math.abs(vx) > MIN_FLING_VELOCITY || Math.abs(vy) > MIN_FLING_VELOCITY) callback.onFling(vx, vy);
                } else if (!zoomed) {
                    if (e.getEventTime() - lastTapTime <= DOUBLE_TAP_TIMEOUT) {
                        // Resetting after a double tap keeps a third quick tap from counting as
                        // another double tap.
                        lastTapTime = -DOUBLE_TAP_TIMEOUT - 1;
                        callback.onDoubleClick();
                    } else {
                        lastTapTime = e.getEventTime();
                        callback.onClick();
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // Up falls through to here, so the tracker is always recycled when a gesture ends.
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            default:
                break;
        }
        // Always claims the event, so the view keeps receiving the rest of the stream.
        return true;
    }

    private static float span(MotionEvent e) {
        return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }
}
