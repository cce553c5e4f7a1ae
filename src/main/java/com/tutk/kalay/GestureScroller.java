/*
 * Turns horizontal touch input into scroll deltas for a ScrollListener. During a drag, each
 * ACTION_MOVE reports the pixel change since the last reported position. A fling starts a Scroller
 * animation driven by handler messages with what = 1. Each message advances the Scroller, reports
 * the change, and posts again until the animation ends, then calls onScrollEnd. A new ACTION_DOWN
 * stops a running fling, and lastX is the one piece of state shared by the touch and fling paths.
 */
package com.tutk.kalay;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

public class GestureScroller {

	public interface ScrollListener {
		public void onScrollBy(int dx);
		public void onScrollEnd();
	}
	
	private Context context;
	private int lastX;
	private GestureDetector gestureDetector;
	private Scroller scroller;
	private ScrollListener listener;
	
	/**
	 * Created without a Looper, so it runs on the thread that constructs this object; that thread
	 * needs a Looper.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			boolean more = scroller.computeScrollOffset();
			int x = scroller.getCurrX();
			System.out.println("velocityX = " + x);
			// The fling is started with negated velocity, so lastX - x brings the sign back to the
			// finger's direction. With velocityX = 1000, currX goes 0, -30, …, giving dx = +30 on
			// the first step.
			int dx = lastX - x;
			if (listener != null) {
				listener.onScrollBy(dx);
			}
			lastX = x;
			if (more) {
				handler.sendEmptyMessage(1);
			}
			else {
				listener.onScrollEnd();
			}
		}
		
	};
	
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		
		public boolean onFling(android.view.MotionEvent e1, android.view.MotionEvent e2, float velocityX, float velocityY) {
			lastX = 0;
			// X is unbounded in both directions and Y is pinned to 0, so only horizontal motion is
			// simulated, starting from a Scroller origin of 0.
			scroller.fling(0, 0, (int) -velocityX, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
			handler.sendEmptyMessage(1);
			return true;
		}
		public boolean onScroll(android.view.MotionEvent e1, android.view.MotionEvent e2, float distanceX, float distanceY) {
			return true;
		}
		
	};
	
	public GestureScroller(Context context, ScrollListener listener) {
		this.context = context;
		this.listener = listener;
		
		initGestures();
	}
	
	private void initGestures() {
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(false);
		scroller = new Scroller(context);
	}
	
	public int handleTouch(MotionEvent e) {
		
		// The detector sees the event first, so on ACTION_UP a fling is already posted before
		// onScrollEnd below. A fling therefore produces onScrollEnd twice: once at lift-off and
		// again when the animation ends.
		gestureDetector.onTouchEvent(e);
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			scroller.forceFinished(true);
			handler.removeMessages(1);
			lastX = (int) e.getX();
		}
		else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			
			// lastX only moves when at least a whole pixel is reported. Sub-pixel moves add up
			// until they reach one pixel instead of being lost to truncation.
			int dx = (int) (e.getX() - lastX);
			if (dx != 0) {
				listener.onScrollBy(dx);
				lastX = (int) e.getX();
			}
		}
		else if (e.getAction() == MotionEvent.ACTION_UP) {
			listener.onScrollEnd();
			// Returns 1 for ACTION_UP and 0 for every other action.
			return 1;
		}
		
		return 0;
	}
	
}
