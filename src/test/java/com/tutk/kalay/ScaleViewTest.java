/*
 * Tests ScaleView directly, laid out at 600 by 80 px, with a listener that records every changed
 * and released value. touch times all events from one downTime, so the gaps between them set the
 * speed the ruler sees at release. The tests cover step-by-step dragging, snapping and clamping on
 * release, a fling that keeps moving after release, and a touch that stops it.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The time ruler as NewPlaybackActivity sets it up: -30..30, 30 steps over 600 px (20 px a step). */
@RunWith(RobolectricTestRunner.class)
public class ScaleViewTest {

	private ScaleView ruler;
	private final List<Integer> changed = new ArrayList<>();
	private final List<Integer> released = new ArrayList<>();
	private long downTime;

	@Before
	public void setUp() {
		ruler = new ScaleView(RuntimeEnvironment.getApplication());
		ruler.setMaxNumber(30);
		ruler.setMinNumber(-30);
		ruler.setScaleNumber(1);
		ruler.setAllBlockNum(30);
		ruler.setCenterNum(0);
		ruler.setNumberListener(new ScaleView.NumberListener() {
			@Override
			public void onScaleChanged(int number) {
				changed.add(number);
			}

			@Override
			public void onScaleReleased(int number) {
				released.add(number);
			}
		});
		ruler.layout(0, 0, 600, 80);
		downTime = SystemClock.uptimeMillis();
	}

	/**
	 * Each event is recycled after dispatch; y stays at the middle of the 80 px height.
	 */
	private void touch(int action, long at, float x) {
		MotionEvent e = MotionEvent.obtain(downTime, downTime + at, action, x, 40, 0);
		ruler.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Throws if no change has been recorded.
	 */
	private int last() {
		return changed.get(changed.size() - 1);
	}

	@Test
	public void dragMovesStepByStepSnapsOnReleaseAndStopsAtTheEnds() {
		// Dragging left raises the number: 50 px is 2.5 steps, shown as 2, and 135 px is 6.75
		// steps, shown as 6. The slow release snaps it to 7.
		touch(MotionEvent.ACTION_DOWN, 0, 300);
		touch(MotionEvent.ACTION_MOVE, 100, 250);
		assertEquals(2, last());
		touch(MotionEvent.ACTION_MOVE, 200, 165);
		assertEquals(6, last());
		touch(MotionEvent.ACTION_UP, 1200, 165);
		assertEquals(7, last());
		assertEquals(Integer.valueOf(1), released.get(released.size() - 1));
		assertEquals(0, (int) released.get(0));

		// 590 px to the right is 29.5 steps: 7 - 29.5 = -22.5, which snaps to -22. A second drag
		// would go past -51 and is clamped at -30, both while moving and after release.
		touch(MotionEvent.ACTION_DOWN, 2000, 0);
		touch(MotionEvent.ACTION_MOVE, 2100, 590);
		touch(MotionEvent.ACTION_UP, 3100, 590);
		assertEquals(-22, last());
		touch(MotionEvent.ACTION_DOWN, 4000, 0);
		touch(MotionEvent.ACTION_MOVE, 4100, 590);
		assertEquals(-30, last());
		touch(MotionEvent.ACTION_UP, 5100, 590);
		assertEquals(-30, last());
	}

	private void fling() {
		// 200 px in 20 ms is 10 steps, so the ruler shows -10 at release and the speed is high
		// enough to start a fling.
		touch(MotionEvent.ACTION_DOWN, 0, 100);
		touch(MotionEvent.ACTION_MOVE, 10, 200);
		touch(MotionEvent.ACTION_MOVE, 20, 300);
		touch(MotionEvent.ACTION_UP, 30, 300);
	}

	@Test
	public void flingCarriesTheRulerOnAfterRelease() {
		fling();
		assertEquals(-10, last());
		int beforeFling = changed.size();

		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Moves the clock forward 16 ms before each task so the fling animation advances; the loop
		// is capped in case it never settles.
		for (int i = 0; i < 2000 && !looper.isIdle(); i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			looper.runOneTask();
		}
		assertTrue(looper.isIdle());
		assertTrue(changed.size() > beforeFling);
		assertTrue(last() < -10);
	}

	@Test
	public void aTouchStopsARunningFlingWhereItIs() {
		fling();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// One animation frame runs, and then a DOWN freezes the ruler on that number.
		looper.runOneTask();
		int number = last();
		touch(MotionEvent.ACTION_DOWN, 40, 300);
		looper.idle();
		assertEquals(number, last());
	}
}
