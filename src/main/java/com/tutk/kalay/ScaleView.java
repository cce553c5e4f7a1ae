/*
 * Draws a draggable ruler of ticks and tracks which value sits under the centre line.
 * GestureScroller turns touches into onScrollBy pixel steps and a final onScrollEnd. onScrollBy
 * adds the steps to offset and moves centerNum one scaleNumber per full block, limited to
 * minNumber and maxNumber; onScrollEnd then snaps to the nearest block. setNumber reports only
 * real changes. onDraw paints ticks around centerNum shifted by offset, and labels every fifth
 * step with initTime plus that many minutes.
 */
package com.tutk.kalay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A horizontal ruler of whole numbers between minNumber and maxNumber. allBlockNum steps fill the
 * width, the number under the centre line is the chosen one. Drags and flings come through
 * GestureScroller; every scroller step that moves the centre past a step reports onScaleChanged,
 * and each touch event reports GestureScroller's result to onScaleReleased (1 when the finger lifts).
 */
public class ScaleView extends View implements GestureScroller.ScrollListener {

	public interface NumberListener {
		public void onScaleChanged(int number);
		public void onScaleReleased(int number);
	}

	private int maxNumber = 30;
	private int minNumber = -30;
	/**
	 * Value change between neighbouring ticks; centerNum moves by this much for each full block
	 * scrolled.
	 */
	private int scaleNumber = 1;
	/**
	 * blockWidth divides the view width by this, for example 600 px / 30 = 20 px per tick.
	 */
	private int allBlockNum = 30;
	private int centerNum = 0;
	/** Time at number 0, as Date.getTime() gives it; each number step is one minute from it. */
	private long initTime = 0;
	/** Pixels the ruler has been dragged past the centre number, less than one step either way. */
	private float offset = 0;
	private NumberListener numberListener;
	private GestureScroller scroller;
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

	public ScaleView(Context context) {
		this(context, null);
	}

	public ScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new GestureScroller(context, this);
		linePaint.setColor(Color.GRAY);
		linePaint.setStrokeWidth(2);
		centerPaint.setColor(Color.RED);
		centerPaint.setStrokeWidth(3);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(30);
	}

	public void setMaxNumber(int maxNumber) {
		this.maxNumber = maxNumber;
	}

	public void setMinNumber(int minNumber) {
		this.minNumber = minNumber;
	}

	public void setScaleNumber(int scaleNumber) {
		this.scaleNumber = scaleNumber;
	}

	public void setAllBlockNum(int allBlockNum) {
		this.allBlockNum = allBlockNum;
	}

	public void setTextSize(float textSize) {
		textPaint.setTextSize(textSize);
		invalidate();
	}

	public void setCenterNum(int centerNum) {
		this.centerNum = centerNum;
		offset = 0;
		invalidate();
	}

	public void setInitTime(long initTime) {
		this.initTime = initTime;
		invalidate();
	}

	public void setNumberListener(NumberListener numberListener) {
		this.numberListener = numberListener;
	}

	private float blockWidth() {
		// At least 1 px, so an unlaid view with width 0 never gives a zero step that would let the
		// onScrollBy loops run all the way to the limits.
		return Math.max(1f, (float) getWidth() / allBlockNum);
	}

	/** A drag or fling to the right (dx > 0) brings smaller numbers under the centre. */
	@Override
	public void onScrollBy(int dx) {
		float block = blockWidth();
		int number = centerNum;
		// Example with block 20, scaleNumber 1, centerNum 0 and offset 5: dx 38 gives offset 43,
		// and the first loop steps twice, to number -2 with offset 3.
		offset += dx;
		while (offset >= block && number - scaleNumber >= minNumber) {
			number -= scaleNumber;
			offset -= block;
		}
		while (offset <= -block && number + scaleNumber <= maxNumber) {
			number += scaleNumber;
			offset += block;
		}
		// at either end the ruler stops
		if ((number - scaleNumber < minNumber && offset > 0) || (number + scaleNumber > maxNumber && offset < 0)) {
			offset = 0;
		}
		setNumber(number);
		invalidate();
	}

	/** Settles on the nearest step. */
	@Override
	public void onScrollEnd() {
		int number = centerNum;
		float block = blockWidth();
		// Example with block 20: offset 11 is past half a block, so the number drops one step;
		// offset 9 keeps the current number.
		if (offset > block / 2 && number - scaleNumber >= minNumber) {
			number -= scaleNumber;
		} else if (offset < -block / 2 && number + scaleNumber <= maxNumber) {
			number += scaleNumber;
		}
		offset = 0;
		setNumber(number);
		invalidate();
	}

	private void setNumber(int number) {
		// Listeners hear only real changes, so a scroll that stays within one block reports
		// nothing.
		if (number == centerNum) return;
		centerNum = number;
		if (numberListener != null) numberListener.onScaleChanged(number);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int released = scroller.handleTouch(event);
		if (numberListener != null) numberListener.onScaleReleased(released);
		// Returning true keeps this view receiving the rest of the gesture after the down event.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float block = blockWidth();
		float centerX = getWidth() / 2f;
		int height = getHeight();
		// One tick beyond half the block count on each side, so ticks sliding in from the edges
		// are drawn while offset is nonzero; 30 blocks draw i from -16 to 16.
		int side = allBlockNum / 2 + 1;
		for (int i = -side; i <= side; i++) {
			int number = centerNum + i * scaleNumber;
			if (number < minNumber || number > maxNumber) continue;
			float x = centerX + i * block + offset;
			// With scaleNumber 1, numbers divisible by 5 get a taller tick and a label; negatives
			// count too, since -10 % 5 is 0.
			boolean labelled = number % (5 * scaleNumber) == 0;
			canvas.drawLine(x, 0, x, labelled ? height / 2f : height / 4f, linePaint);
			if (labelled) {
				// number counts minutes from initTime, so number -30 shows the time half an hour
				// before it.
				canvas.drawText(timeFormat.format(new Date(initTime + number * 60 * 1000L)), x, height - 4, textPaint);
			}
		}
		// The centre line is drawn last so it stays on top of the ticks.
		canvas.drawLine(centerX, 0, centerX, height, centerPaint);
	}
}
