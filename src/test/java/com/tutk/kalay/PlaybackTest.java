/*
 * Robolectric tests that drive the event list and the two playback screens against a camera device
 * that setUp connects and adds to InitCamActivity.cameraDevices. Each test opens the list with the
 * live view's extras, searches, taps an event, and passes the captured intent to
 * PlaybackNewActivity or NewPlaybackActivity. Work done on camera threads is checked by polling
 * through waitFor. Timeouts are reached by moving the main looper's clock forward with idleFor.
 * Listeners registered on the camera count IO control replies or record frame times, so tests can
 * assert what the camera answered. tearDown disconnects every listed device and resets the static
 * state the tests share.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.IOTC.camera.InterfaceCtrl.SimpleIRegisterIOTCListener;
import com.tutk.IOTC.camera.InterfaceCtrl.SimpleIRegisterVideoDataListener;
import com.tutk.kalay.camera.CameraDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Event list and the two playback screens on the stand-in plain camera, opened as the live view opens the list. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private CameraDevice camera;
	/**
	 * The event list activity last opened by openEventList; search and tapFirstEvent read their
	 * views from it, and the first test feeds playback's result back into it.
	 */
	private Activity list;

	@Before
	public void setUp() {
		// The first test expects the playback snapshot file to exist on disk, so storage
		// permission is granted before any screen opens.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Set before any device connects; tearDown sets it back to false so each test starts from
		// the same static value.
		Camera.sdkInitialized = true;
		camera = connect("STANDINPLAIN00000001");
	}

	@After
	public void tearDown() {
		// Disconnects every device the test added, including the one the timeout test adds. The
		// list is static, so without clearing it a later test would still see earlier devices.
		for (CameraDevice c : InitCamActivity.cameraDevices) c.TK_disconnect();
		InitCamActivity.cameraDevices.clear();
		Camera.sdkInitialized = false;
	}

	/**
	 * The device is added to InitCamActivity.cameraDevices before prepareSession, so screens that
	 * look devices up by the intent's ids find it. Every device added here is disconnected in
	 * tearDown.
	 */
	private static CameraDevice connect(String uid) {
		CameraDevice c = new CameraDevice("Front door", uid, "admin", "admin123");
		InitCamActivity.cameraDevices.add(c);
		c.prepareSession();
		return c;
	}

	/**
	 * Polls for up to 10 s of wall-clock time, idling the main looper and sleeping 10 ms between
	 * checks so camera threads can post their callbacks. idle() runs only tasks already due, so
	 * delayed main-thread work is reached with idleFor instead. The final idle runs anything
	 * posted after the last check, and the assert fails with "timed out" if the condition still
	 * does not hold.
	 */
	private static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			main.idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		main.idle();
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The live view's event-list button: the same extras, request code 3. */
	private ListView openEventList(CameraDevice c) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventListActivity.class);
		intent.putExtra("dev_uid", c.getUid());
		intent.putExtra("dev_uuid", c.getUuid());
		intent.putExtra("dev_nickname", c.getNickname());
		intent.putExtra("conn_status", "Online");
		intent.putExtra("view_acc", "admin");
		intent.putExtra("view_pwd", "admin123");
		intent.putExtra("camera_channel", 0);
		// setup() runs the whole create-to-visible lifecycle. Waiting for channel 0 keeps searches
		// from being sent before the connection is up.
		list = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
		waitFor(() -> c.TK_isChannelConnected(0));
		return list.findViewById(R.id.lstEventList);
	}

	/**
	 * The range is the spinner position: position 0 finds no events on this camera, and position 2
	 * finds three, as the first test shows.
	 */
	private void search(int range) {
		((Spinner) list.findViewById(R.id.spinnerRange)).setSelection(range);
		list.findViewById(R.id.btnSearch).performClick();
	}

	/** Searches the last day and taps the first event: the intent the list starts playback with. */
	private Intent tapFirstEvent(CameraDevice c) {
		ListView events = openEventList(c);
		search(2);
		// getNextStartedActivityForResult returns the intent without starting the playback screen,
		// so each test can build the screen it needs from it.
		waitFor(() -> events.getAdapter().getCount() > 0);
		events.performItemClick(events.getAdapter().getView(0, null, events), 0, 0);
		return shadowOf(list).getNextStartedActivityForResult().intent;
	}

	/**
	 * Reads the drawable resource the play/pause button's background was created from: btn_pause
	 * while playing, btn_video_play while paused or stopped.
	 */
	private static int background(Activity a) {
		return shadowOf(a.findViewById(R.id.btnPlayPause).getBackground()).getCreatedFromResId();
	}

	/**
	 * Checks every toast shown so far in the test, not only the latest one.
	 */
	private static boolean toasted(Activity a, int text) {
		return ShadowToast.showedToast(a.getString(text));
	}

	@Test
	public void eventListSearchesShowsEventsAndTakesBackThePlaybackThumbnail() {
		ListView events = openEventList(camera);
		search(0);
		// Range 0 shows the no-event text and leaves the adapter empty.
		waitFor(() -> list.findViewById(R.id.txtNoEvent).getVisibility() == View.VISIBLE);
		assertEquals(0, events.getAdapter().getCount());

		search(2);
		waitFor(() -> events.getAdapter().getCount() == 3);
		assertEquals(View.GONE, list.findViewById(R.id.txtNoEvent).getVisibility());
		View row = events.getAdapter().getView(0, null, events);
		assertEquals(list.getString(R.string.evttype_motion_detection), ((TextView) row.findViewById(R.id.txtItemType)).getText().toString());
		// Events fall on whole minutes, so the time column always ends in ":00".
		assertTrue(((TextView) row.findViewById(R.id.txtItemTime)).getText().toString().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:00"));

		events.performItemClick(row, 0, 0);
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		Intent intent = started.intent;
		assertEquals(PlaybackNewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(camera.getUuid(), intent.getStringExtra("dev_uuid"));
		assertEquals(camera.getUid(), intent.getStringExtra("dev_uid"));
		assertEquals(AVIOCTRLDEFs.AVIOCTRL_EVENT_MOTIONDECT, intent.getIntExtra("event_type", -1));
		// The event time travels as an 8-byte array.
		assertEquals(8, intent.getByteArrayExtra("event_time2").length);

		Activity play = Robolectric.buildActivity(PlaybackNewActivity.class, intent).setup().get();
		// the first frame's snapshot is written on the SDK thread: a second on, it is done
		waitFor(() -> ((TextView) play.findViewById(R.id.tv_start_time)).getText().toString().compareTo("00:00:01") >= 0);
		// The back key sets the result, with file_path naming the snapshot written from the first
		// frame.
		play.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent result = shadowOf(play).getResultIntent();
		assertTrue(new File(result.getStringExtra("file_path")).exists());
		// Feeding the result back to the list makes row 0 show its thumbnail; a fresh row view is
		// taken below so the updated adapter data is read.
		shadowOf(list).receiveResult(intent, Activity.RESULT_OK, result);
		View thumb = events.getAdapter().getView(0, null, events).findViewById(R.id.imgItemThumb);
		assertEquals(View.VISIBLE, thumb.getVisibility());
	}

	@Test
	public void playbackPlaysPausesSeeksWithDebounceRunsToTheEndAndStops() {
		Intent intent = tapFirstEvent(camera);
		// Two counters changed from the camera's callback thread and read through waitFor.
		int[] replies = {0, 0}; // seek, stop
		camera.TK_registerIOTCListener(new SimpleIRegisterIOTCListener() {
			@Override
			public void receiveIOCtrlData(Camera c, int ch, int type, byte[] data) {
				if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_RESP) replies[0]++;
				// The first byte of the reply is the control command, so only replies to STOP are
				// counted.
				if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP && data[0] == AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP) replies[1]++;
			}
		});
		// Only create() is run here, so the seek listener exists before playback has started.
		ActivityController<PlaybackNewActivity> controller = Robolectric.buildActivity(PlaybackNewActivity.class, intent).create();
		Activity play = controller.get();
		SeekBar seek = play.findViewById(R.id.seek_progress);
		TextView elapsed = play.findViewById(R.id.tv_start_time);
		// a drag before the camera has told the length seeks nowhere and leaves the bar to follow playback
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(seek);
		drag.onStopTrackingTouch(seek);
		// The remaining lifecycle steps start playback.
		controller.start().postCreate(null).resume().visible();
		waitFor(() -> play.findViewById(R.id.layout_seek_progress).getVisibility() == View.VISIBLE);
		// The bar's maximum is the recording length in seconds: 1800 s is 30 minutes, which the
		// end time shows as 00:30:00.
		assertEquals(1800, seek.getMax());
		assertEquals("00:30:00", ((TextView) play.findViewById(R.id.tv_end_time)).getText().toString());
		// A video width of 320 means frames are being decoded; playback then runs at least one
		// second before the pause is tested.
		waitFor(() -> ((VideoMonitor) play.findViewById(R.id.mVideoMonitor)).getVideoWidth() == 320);
		waitFor(() -> elapsed.getText().toString().compareTo("00:00:01") >= 0);

		play.findViewById(R.id.btnPlayPause).performClick();
		waitFor(() -> background(play) == R.drawable.btn_video_play);
		play.findViewById(R.id.btnPlayPause).performClick();
		waitFor(() -> background(play) == R.drawable.btn_pause);

		// two drags in quick succession: one seek request, to the last position
		for (int to : new int[] {600, 1797}) {
			drag.onStartTrackingTouch(seek);
			seek.setProgress(to);
			drag.onStopTrackingTouch(seek);
		}
		// Half a second of looper time lets the debounce fire. 1797 is 3 s before the 1800 end, so
		// playback reaches the end soon and the elapsed time reads at least 00:29:57.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		waitFor(() -> toasted(play, R.string.tips_play_record_end));
		assertEquals(1, replies[0]);
		assertTrue(elapsed.getText().toString().compareTo("00:29:57") >= 0);
		assertEquals(R.drawable.btn_video_play, background(play));
		// At the end the bar is disabled and the button shows play again.
		assertFalse(seek.isEnabled());

		// once the end's STOP is answered, play again from the start, then leave: the playback channel is stopped
		waitFor(() -> replies[1] == 1);
		play.findViewById(R.id.btnPlayPause).performClick();
		waitFor(() -> camera.TK_isChannelConnected(16));
		// Destroying the screen must close channel 16, which the tap above reopened.
		controller.pause().stop().destroy();
		waitFor(() -> !camera.TK_isChannelConnected(16));
	}

	@Test
	public void bothPlaybackScreensOpenForACameraNoLongerListedAndPlayNothing() {
		// The uuid "gone" matches no listed device.
		Intent intent = tapFirstEvent(camera).putExtra("dev_uuid", "gone");
		for (Class<? extends Activity> screen : java.util.List.of(PlaybackNewActivity.class, NewPlaybackActivity.class)) {
			Activity play = Robolectric.buildActivity(screen, intent.setClass(list, screen)).setup().get();
			play.findViewById(R.id.btnPlayPause).performClick();
			// 21 s of looper time goes past the 20 s start timeout the last test measures, yet no
			// timeout toast appears because nothing was started.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
			assertFalse(toasted(play, R.string.tips_play_record_timeout));
			play.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// Even with nothing played, the result still echoes the event's uuid.
			assertEquals(intent.getStringExtra("event_uuid"), shadowOf(play).getResultIntent().getStringExtra("event_uuid"));
		}
	}

	@Test
	public void playbackGoesFullScreenAndBackThenReturnsTheResult() {
		Intent intent = tapFirstEvent(camera);
		ActivityController<PlaybackNewActivity> controller = Robolectric.buildActivity(PlaybackNewActivity.class, intent).setup();
		Activity play = controller.get();
		// Robolectric does not rotate by itself, so after the landscape request the qualifiers are
		// changed and configurationChange delivers the new configuration.
		play.findViewById(R.id.btn_FullScreen).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, play.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertEquals(View.GONE, play.findViewById(R.id.playback_info).getVisibility());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// In landscape the first back press returns to sensor portrait instead of finishing.
		play.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(play.isFinishing());
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, play.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		assertEquals(View.VISIBLE, play.findViewById(R.id.playback_info).getVisibility());

		// The second back press, now in portrait, finishes with RESULT_OK and echoes the event and
		// device extras.
		play.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(play.isFinishing());
		Intent result = shadowOf(play).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(play).getResultCode());
		assertEquals(intent.getStringExtra("event_uuid"), result.getStringExtra("event_uuid"));
		assertEquals(intent.getIntExtra("event_type", -1), result.getIntExtra("event_type", -2));
		assertEquals(new String(intent.getByteArrayExtra("event_time2")), new String(result.getByteArrayExtra("event_time2")));
		assertEquals(camera.getUuid(), result.getStringExtra("dev_uuid"));
		assertEquals(camera.getUid(), result.getStringExtra("dev_uid"));
	}

	@Test
	public void playbackToastsARefusedStartAndAnUnansweredOne() {
		// a time outside every recording: the camera refuses, and no timeout toast follows
		Intent intent = tapFirstEvent(camera);
		// The current time replaces the event's start time.
		intent.putExtra("event_time2", AVIOCTRLDEFs.STimeDay.parseContent(System.currentTimeMillis()));
		Activity play = Robolectric.buildActivity(PlaybackNewActivity.class, intent).setup().get();
		waitFor(() -> toasted(play, R.string.tips_play_record_failed));
		// Past the 20 s timeout: a refused start cancels the timeout, so no second toast follows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertFalse(toasted(play, R.string.tips_play_record_timeout));

		// a camera that never answers: the start times out after 20 s
		CameraDevice offline = connect("STANDINOFFLINE000005");
		intent.putExtra("dev_uuid", offline.getUuid());
		Activity silent = Robolectric.buildActivity(PlaybackNewActivity.class, intent).setup().get();
		// 19 s shows no toast, and one more second shows it, so the timeout falls between 19 and
		// 20 s. The button then falls back to play.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
		assertFalse(toasted(silent, R.string.tips_play_record_timeout));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(toasted(silent, R.string.tips_play_record_timeout));
		assertEquals(R.drawable.btn_video_play, background(silent));
	}

	@Test
	public void rulerPlaybackStartsPausesJumpsToTheChosenMinuteAndStops() {
		Intent intent = tapFirstEvent(camera).setClass(RuntimeEnvironment.getApplication(), NewPlaybackActivity.class);
		// The event start in seconds, the zero point for the frame times recorded below.
		long eventSec = new AVIOCTRLDEFs.STimeDay(intent.getByteArrayExtra("event_time2")).getTimeInMillis() / 1000;
		long[] lastFrame = {0};
		camera.TK_registerVideoDataListeners(new SimpleIRegisterVideoDataListener() {
			@Override
			public void onReceiveVideoData(Camera c, int ch, byte[] video, byte[] info, long timestamp, boolean cached) {
				// Frame timestamp minus event start, which the checks below read as seconds into
				// the event.
				lastFrame[0] = timestamp - eventSec;
			}
		});
		int[] stopReplies = {0};
		camera.TK_registerIOTCListener(new SimpleIRegisterIOTCListener() {
			@Override
			public void receiveIOCtrlData(Camera c, int ch, int type, byte[] data) {
				if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP && data[0] == AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP) stopReplies[0]++;
			}
		});
		ActivityController<NewPlaybackActivity> controller = Robolectric.buildActivity(NewPlaybackActivity.class, intent).setup();
		Activity play = controller.get();
		VideoMonitor monitor = play.findViewById(R.id.mVideoMonitor);
		// This screen starts playing without a tap; once frames arrive the button shows pause.
		waitFor(() -> monitor.getVideoWidth() == 320 && background(play) == R.drawable.btn_pause);

		play.findViewById(R.id.btnPlayPause).performClick();
		// Pausing changes the button right away, with no camera round trip waited for.
		assertEquals(R.drawable.btn_video_play, background(play));
		play.findViewById(R.id.btnPlayPause).performClick();
		// After resuming, the wait lets playback pass the first minute before the ruler is
		// dragged.
		waitFor(() -> background(play) == R.drawable.btn_pause && lastFrame[0] >= 60);

		// drag the ruler five steps to the left, hold and let go (no fling): playback jumps to event start + 5 min
		View ruler = play.findViewById(R.id.scaleview);
		// The ruler has 30 steps across its width, as ScaleViewTest sets up, and the assert checks
		// that layout gave it room.
		float step = ruler.getWidth() / 30f;
		assertTrue(step > 1);
		long t = android.os.SystemClock.uptimeMillis();
		float x = ruler.getWidth() / 2f;
		ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		// 5.2 steps to the left snaps to 5 on release. Five minutes is 300 s from the event start,
		// so the next frames fall between 300 and 309 s.
		ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x - 5.2f * step, 5, 0));
		ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x - 5.2f * step, 5, 0));
		ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x - 5.2f * step, 5, 0));
		waitFor(() -> lastFrame[0] >= 300 && lastFrame[0] < 310);
		assertEquals(R.drawable.btn_pause, background(play));

		// to the background and back: the stopped playback starts again on a tap
		controller.pause();
		waitFor(() -> stopReplies[0] == 1 && !camera.TK_isChannelConnected(16));
		controller.resume();
		play.findViewById(R.id.btnPlayPause).performClick();
		waitFor(() -> camera.TK_isChannelConnected(16));

		// Back finishes with the event uuid. The final pause must close the channel that the tap
		// reopened.
		play.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(play.isFinishing());
		assertEquals(intent.getStringExtra("event_uuid"), shadowOf(play).getResultIntent().getStringExtra("event_uuid"));
		controller.pause();
		waitFor(() -> !camera.TK_isChannelConnected(16));
	}
}
