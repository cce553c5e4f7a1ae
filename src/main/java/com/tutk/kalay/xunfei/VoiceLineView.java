/*
 * setVolume clamps its input to 0..100 and redraws. onDraw draws a full-width line at mid-height
 * and a white bar centred on it.
 */
package com.tutk.kalay.xunfei;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Level meter of the voice input: a bar around the middle line whose height follows the volume
 * (0-100) it is given.
 */
public class VoiceLineView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int volume;

    public VoiceLineView(Context context) {
        this(context, null);
    }

    public VoiceLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
    }

    public void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(100, volume));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float mid = getHeight() / 2f;
        canvas.drawLine(0, mid, getWidth(), mid, paint);
        // A view 100 px tall and 200 px wide at volume 50 gets half 25, so the bar runs from y 25
        // to 75 and x 50 to 150. At volume 0 the bar has no height and only the line shows.
        float half = getHeight() / 2f * volume / 100f;
        float w = getWidth() / 4f;
        canvas.drawRect(getWidth() / 2f - w, mid - half, getWidth() / 2f + w, mid + half, paint);
    }
}
