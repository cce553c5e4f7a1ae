/*
 * Turns each touch gesture into a tap or a long press on one of four ring sectors. ACTION_DOWN
 * picks the sector with positionAt and posts longPress after the system long-press timeout. UP or
 * CANCEL removes that runnable and reports either the long-press end or, on UP only, a tap.
 * pressedPosition is shared by the touch handler, longPress and onDraw.
 */
package com.tutk.kalay.view.roundmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Round four-way pad. A tap reports the sector under the finger (0 up, 1 right, 2 down, 3 left);
 * holding a sector reports a long click, and lifting the finger after it reports the long press end.
 */
public class DLRoundMenuView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private OnMenuClickListener clickListener;
    private OnMenuLongClickListener longClickListener;
    /**
     * -1 means no sector is pressed, and onDraw then highlights no arc.
     */
    private int pressedPosition = -1;
    /**
     * Set by longPress, so the release that follows reports the long-press end instead of a tap.
     */
    private boolean longFired;

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            longFired = true;
            if (longClickListener != null) longClickListener.onMenuLongClick(pressedPosition);
        }
    };

    public DLRoundMenuView(Context context) {
        this(context, null);
    }

    public DLRoundMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        clickListener = listener;
    }

    public void setOnMenuLongClickListener(OnMenuLongClickListener listener) {
        longClickListener = listener;
    }

    /** Sector at (x, y), or -1 in the centre hole or outside the pad. */
    int positionAt(float x, float y) {
        // For a 300x300 view, r is 150 and the hole radius is 50. A touch at (150, 40) gives dx 0,
        // dy -110 and distance 110, so it lands in the ring and, being more vertical, returns 0.
        // When |dx| equals |dy|, the vertical branch wins.
        float dx = x - getWidth() / 2f, dy = y - getHeight() / 2f;
        float r = Math.min(getWidth(), getHeight()) / 2f;
        double d = Math.hypot(dx, dy);
        if (d < r / 3 || d > r) return -1;
        if (Math.abs(dx) > Math.abs(dy)) return dx > 0 ? 1 : 3;
        return dy < 0 ? 0 : 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedPosition = positionAt(event.getX(), event.getY());
                // Returning false on DOWN outside the ring means the view receives no further
                // events of that gesture.
                if (pressedPosition < 0) return false;
                longFired = false;
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                if (longFired) {
                    if (longClickListener != null) longClickListener.onMenuLongPress();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP && clickListener != null && pressedPosition >= 0) {
                    clickListener.onMenuClick(pressedPosition);
                }
                pressedPosition = -1;
                invalidate();
                return true;
            // Moves keep the sector chosen on DOWN, so sliding onto another sector changes neither
            // the tap nor the long press.
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f - 2;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        for (int i = 0; i < 4; i++) {
            paint.setColor(i == pressedPosition ? Color.rgb(0x33, 0x99, 0xff) : Color.DKGRAY);
            // Canvas angles run clockwise from 3 o'clock, so arc i starts at 225 + 90i and spans
            // 88 degrees. In order this gives top, right, bottom and left, the same order
            // positionAt returns.
            canvas.drawArc(oval, 225 + i * 90, 88, true, paint);
        }
        paint.setColor(Color.BLACK);
        canvas.drawCircle(cx, cy, r / 3, paint);
    }
}
