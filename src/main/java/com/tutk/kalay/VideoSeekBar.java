/*
 * Draws an optional time label above the thumb of a standard seek bar; the caller sets the text
 * while dragging and clears it afterwards.
 */
package com.tutk.kalay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The playback seek bar. While the user drags, showProgressTime puts the time of the thumb
 * position ("hh:mm:ss") above the thumb; hideProgressTime takes it away.
 */
public class VideoSeekBar extends SeekBar {

	private String progressTime;
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public VideoSeekBar(Context context) {
		this(context, null);
	}

	public VideoSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void showProgressTime(String text) {
		progressTime = text;
		invalidate();
	}

	public void hideProgressTime() {
		// Skips the redraw when no label is shown.
		if (progressTime == null) return;
		progressTime = null;
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A max of 0 would make the position below divide by zero.
		if (progressTime == null || getMax() <= 0) return;
		int track = getWidth() - getPaddingLeft() - getPaddingRight();
		// Centres the label on the thumb's point along the track. Example: a width of 500 with 25
		// padding on each side gives a 450 track, and progress 30 of 90 puts x at 25 + 150 = 175.
		float x = getPaddingLeft() + (float) track * getProgress() / getMax();
		// Using the text size as y puts the baseline one text height below the top edge.
		canvas.drawText(progressTime, x, textPaint.getTextSize(), textPaint);
	}
}
