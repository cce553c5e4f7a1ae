/*
 * Plays back one recorded camera event. onCreate finds the matching device in
 * InitCamActivity.cameraDevices, registers listeners, sends a record-play start command and arms a
 * 20-second timeout. Device callbacks do no UI work themselves: they post Messages to two
 * MessageHandler instances, ioCtrlHandler for IO-control replies, session states and frame info,
 * and progressHandler for seek requests and per-frame timestamps. The static mediaState, together
 * with playChannel, drives the play, pause, stop and end transitions, and playChannel stays -1
 * until the device answers a start with a channel in 0..64. The seek bar, time labels and a
 * snapshot of a decoded frame are updated from these paths, and finishWithResult hands the event
 * fields and snapshot path back to the caller.
 */
package com.tutk.kalay;

import android.Manifest;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.actionbarsherlock.app.SherlockActivity;
import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.AVIOCTRLDEFs.STimeDay;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.IOTC.camera.InterfaceCtrl.SimpleCameraListener;
import com.tutk.IOTC.camera.InterfaceCtrl.SimpleIRegisterIOTCListener;
import com.tutk.IOTC.camera.InterfaceCtrl.SimpleIRegisterVideoDataListener;
import com.tutk.IOTC.camera.InterfaceCtrl.SimpleMonitorListener;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.camera.IOCtrlRequests;
import com.tutk.kalay.ota.MessageHandler;
import com.tutk.kalay.ota.MessageHandler.MessageCallback;
import com.tutk.kalay.ota.ServiceInitializer;
import com.tutk.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class PlaybackNewActivity extends SherlockActivity
{
	private static final String TAG = "PlaybackNewActivity";
	/**
	 * Message codes: the two PROGRESS_* values go to progressHandler and RECEIVE_FRAME_INFO to
	 * ioCtrlHandler.
	 */
	private static final int PROGRESS_SEEKTO = 101;
	private static final int PROGRESS_SET = 102;
	private static final int RECEIVE_FRAME_INFO = 99;
	/**
	 * IO-control types matched against msg.what in ioCtrlCallback, where they share one switch
	 * with RECEIVE_FRAME_INFO and the Camera connection-state codes.
	 */
	private static final int IOTYPE_RECORD_PLAYCONTROL_RESP = 795;
	private static final int IOTYPE_RECORD_TOTAL_TIME_RESP = 827;
	private static final int IOTYPE_SET_RECORD_PROGRESS_REQ = 828;
	private static final int IOTYPE_SET_RECORD_PROGRESS_RESP = 829;
	/**
	 * Static, so it is shared by every instance. As the code uses it: 0 is idle or stopped, 3
	 * means a start was sent and no reply has come, 1 is playing, 2 is paused and 4 means the
	 * device reported the end of the recording.
	 */
	private static int mediaState;
	/**
	 * Set when a snapshot is started and cleared only if takeSnapshot fails, so a further frame
	 * retries only after a failure.
	 */
	private boolean snapshotting;
	private RelativeLayout videoLayout;
	private LinearLayout playbackInfoLayout;
	private LinearLayout contentLayout;
	private LinearLayout seekProgressLayout;
	private ImageButton fullScreenButton;
	private TextView eventTypeText;
	private TextView eventTimeText;
	private TextView resolutionText;
	private TextView startTimeText;
	private TextView endTimeText;

	private String devUuid;
	private String devUid;
	private String eventUuid;
	private int cameraChannel;
	private int eventType;
	private STimeDay eventTime;
	private int videoWidth;
	private int videoHeight;
	private ImageButton playPauseButton;
	private ProgressBar progressBar;
	private VideoSeekBar seekBar;
	private VideoMonitor videoMonitor = null;
	private CameraDevice camera = null;
	/**
	 * Stays -1 until the PLAY_START reply supplies a channel, and is reset to -1 on stop and on
	 * end; the click listener uses it to choose between starting and pausing.
	 */
	private int playChannel = -1;
	private boolean audioEnabled = true;

	/**
	 * False while the user drags and after a seek is sent; it stays false until a frame timestamp
	 * lands near seekTargetProgress, the seek is rejected, or the 10-second fallback runs.
	 */
	private boolean progressUpdateEnabled = true;

	/**
	 * Target position in seek-bar units; the bar's max is totalTime, and formatTime renders these
	 * units as seconds.
	 */
	private int seekTargetProgress = 0;
	private String snapshotPath = "";
	private long videoSize = 0;
	/**
	 * Event start in seconds, derived in onCreate; frame timestamps are measured against it.
	 */
	private long startTimestamp = 0;

	private int totalTime = 0;
	private int currentTime = 0;
	/**
	 * The buffer, formatter and argument array are reused by formatTime, which clears the buffer
	 * on each call.
	 */
	private StringBuilder timeBuilder = new StringBuilder();
	private Formatter timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
	private final Object[] timeArgs = new Object[3];
	private Handler ioCtrlHandler = null;
	private Handler progressHandler = null;
	/**
	 * True until the first connection-failure state is shown, after which further failure states
	 * are not toasted.
	 */
	private boolean disconnectNotified = true;

	//For write file permission
	String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	/**
	 * Refilled by initPermission with each listed permission not yet granted.
	 */
	List<String> missingPermissions = new ArrayList<>();
	private boolean permissionGranted = false;

	/**
	 * The snapshot-complete callback does nothing, so it does not reset snapshotting.
	 */
	private SimpleCameraListener cameraListener =  new SimpleCameraListener()
	{

		@Override
		public void OnSnapshotComplete()
		{

		}
	};

	/**
	 * Only requests landscape; the layout switch itself happens in onConfigurationChanged.
	 */
	private OnClickListener fullScreenClickListener = new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			runOnUiThread(new Runnable(){

				@Override
				public void run() 
				{
					if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}

			});
		}
	};

	private OnClickListener playPauseClickListener = new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Nothing is sent to an offline channel, so the click is dropped.
			boolean isConnected = camera != null && camera.TK_isChannelConnected(cameraChannel);
			//isConnected为false,设备已经离线，不能播放视频
			LogUtils.I(TAG, "clickPlayPause isConnected = " + isConnected);

			if (!isConnected) {
				LogUtils.E(TAG, "设备离线了");
				return;
			}

			// No playback channel yet: send a fresh start, move to the waiting state and re-arm
			// the 20-second timeout, just as onCreate does.
			if (playChannel < 0) 
			{
				if (camera != null) 
				{
					camera.sendRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, eventTime.toByteArray());
					mediaState = 3;
					ioCtrlHandler.postDelayed(playTimeoutRunnable, 20000);
				}
			} 
			else 
			{
				// While playing or waiting, a pause is sent; the state only flips when the
				// device's PAUSE reply reaches togglePlayPause.
				if (mediaState == 1 || mediaState == 3) 
				{
					if (camera != null) 
					{
						camera.sendRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE, 0, eventTime.toByteArray());
					}
				} 
				else 
				{
					// Paused, stopped or ended with a channel still held: resend start and
					// reattach audio, video and the monitor. In state 2 the START reply then runs
					// togglePlayPause to return to 1.
					if (camera != null) 
					{
						camera.sendRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, eventTime.toByteArray());
						camera.TK_startSoundToPhone(playChannel, audioEnabled);
						camera.TK_startShow(playChannel, false, NewMultiViewActivity.codecUnavailable,false);
						if (videoMonitor != null) 
						{
							videoMonitor.TK_attachCamera(camera, playChannel);
						}
					}
				}
			}
		}
	};

	/**
	 * Fires 20 seconds after a start request. It acts only if no channel arrived and the state is
	 * still 3, and then resets to 0 so a late START reply is ignored.
	 */
	private Runnable playTimeoutRunnable = new Runnable()
	{
		@Override
		public void run() 
		{
			AppLog.log(TAG, "==== delayRun Run ====");
			runOnUiThread(new Runnable(){

				@Override
				public void run() 
				{
					if (playChannel < 0 && mediaState == 3) 
					{
						mediaState = 0;
						Toast.makeText(PlaybackNewActivity.this, getText(R.string.tips_play_record_timeout), Toast.LENGTH_SHORT).show();
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
						if (playPauseButton != null)
							playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
					}
				}

			});
		}
	};

	/**
	 * Hides the loading spinner as soon as the monitor reports back, whatever the isReady value.
	 */
	private SimpleMonitorListener monitorListener = new SimpleMonitorListener()
	{

		@Override
		public void OnClick()
		{

		}

		@Override
		public void returnScaleLevel(float level)
		{

		}

		@Override
		public void monitorIsReady(int sessionChannel, boolean isReady) 
		{
			if (progressBar != null)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						progressBar.setVisibility(View.GONE);
					}
				});
			}
		}
	};

	private boolean seekTracking = false;

	/**
	 * The floating time label is shown only while the thumb is held, so programmatic setProgress
	 * calls from PROGRESS_SET hide it.
	 */
	private OnSeekBarChangeListener seekBarListener = new OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			if (seekTracking)
			{
				PlaybackNewActivity.this.seekBar.showProgressTime(formatTime(progress));
			} 
			else
			{
				PlaybackNewActivity.this.seekBar.hideProgressTime();
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) 
		{
			seekTracking = true;
			// Also blocks progress updates after release; they stay blocked until the seek
			// settles.
			progressUpdateEnabled = false;
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
			//还没有得到总时长或者等于0的情况，不处理
			if (totalTime <= 0) {
				seekTracking = false;
				progressUpdateEnabled = true;
				return;
			}

			// Debounce: any pending seek is dropped and the new one is sent after 500 ms, so quick
			// successive drags produce a single request.
			Message message = Message.obtain();
			message.what = PROGRESS_SEEKTO;
			message.arg1 = seekBar.getProgress();
			seekTargetProgress = seekBar.getProgress();
			progressHandler.removeMessages(PROGRESS_SEEKTO);
			progressHandler.sendMessageDelayed(message, 500);
			seekTracking = false;
		}
	};

	/**
	 * Fallback that re-enables progress updates 10 seconds after a seek if no timestamp near the
	 * target ever arrives.
	 */
	private Runnable resumeProgressRunnable = new Runnable()
	{
		@Override
		public void run() 
		{
			progressUpdateEnabled = true;
		}
	};

	private MessageCallback progressCallback = new MessageCallback() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
				case PROGRESS_SEEKTO:
				{
					if (camera == null) {
						return;
					}

					Log.e("playbackActy", "PROGRESS_SEEKTO----progressTime--msg.arg1:" + msg.arg1);
					Log.e("playbackActy", "PROGRESS_SEEKTO----makeTimeString.msg.arg1:" + formatTime(msg.arg1));
					// The seek payload is built from the channel, the event time and the target.
					// The device's answer returns as IOTYPE_SET_RECORD_PROGRESS_RESP in
					// ioCtrlCallback.
					camera.TK_sendIOCtrlToChannel(cameraChannel, IOTYPE_SET_RECORD_PROGRESS_REQ,
						IOCtrlRequests.buildSeek(cameraChannel, eventTime.toByteArray(), msg.arg1));
					// Restarts the 10-second fallback so it counts from the latest seek.
					ioCtrlHandler.removeCallbacks(resumeProgressRunnable);
					ioCtrlHandler.postDelayed(resumeProgressRunnable, 10000);
					break;
				}

				case PROGRESS_SET:
				{
					// Frames arriving mid-drag must not move the thumb under the user's finger.
					if(seekTracking) return;
					// obj is the boxed long timestamp posted by onReceiveVideoData.
					long timestamp = (long)msg.obj;
					// Timestamps earlier than the event start are ignored.
					if (timestamp >= startTimestamp) {
						currentTime = (int)(timestamp-startTimestamp);
						Log.e("playbackActy", "PROGRESS_SET----makeTimeString:" + formatTime(currentTime));
						if (!progressUpdateEnabled) 
						{
							// The bounds are exclusive, giving a window of 20 on each side. With a
							// target of 120, a frame at 100 is outside and the bar is held at 120;
							// a frame at 101 is inside, so the fallback is cancelled and normal
							// updates resume.
							if (currentTime > seekTargetProgress - 20
									&& currentTime < seekTargetProgress + 20)
							{
								ioCtrlHandler.removeCallbacks(resumeProgressRunnable);
								progressUpdateEnabled = true;
							} 
							else 
							{
								// Frames from before the seek still arrive, so the bar is pinned
								// at the target and the labels are left unchanged.
								seekBar.setProgress(seekTargetProgress);
								break;
							}
						}

						startTimeText.setText(formatTime(currentTime));
						endTimeText.setText(formatTime(totalTime));
						seekBar.setProgress(currentTime);
					}
					break;
				}
			}
		}
	};

	/**
	 * Each video frame's timestamp becomes a PROGRESS_SET message; the audio and raw-frame
	 * callbacks only log or do nothing.
	 */
	private SimpleIRegisterVideoDataListener videoDataListener =  new SimpleIRegisterVideoDataListener()
	{
		@Override
		public void onReceiveVideoData(Camera camera, int sessionChannel,
				byte[] videoBuffer, byte[] imgInfo, long timestamp, boolean fromCache)
		{
			Log.e("playbackActy", "onTimestamp----timestamp:"+timestamp);
			Message message = Message.obtain();
			message.what = PROGRESS_SET;
			message.obj = timestamp;
			progressHandler.sendMessage(message);
			
		}

		@Override
		public void onRecvAudioData(Camera camera, int sessionChannel, int frameNum, long timeStamp, byte[] receiveAudioData)
		{
			LogUtils.I(TAG, "frameNum = " + frameNum + ", timeStamp = " + timeStamp + ", receiveAudioData = " + receiveAudioData);
		}

		@Override
		public void onRecvVideoFrame(Camera camera, int sessionChannel, int frameNum, long timeStamp, boolean keyframe, byte[] receiveVideoData)
		{

		}
	};

	private SimpleIRegisterIOTCListener iotcListener = new SimpleIRegisterIOTCListener()
	{
		@Override
		public void receiveFrameData(Camera camera, int avChannel, int frameWidth, int frameHeight,
				boolean isIFrame)
		{
			AppLog.log(TAG, "[receiveFrameData]-avChannel=" + avChannel + ", playChannel = " + playChannel + ", videoWidth = " + frameWidth + ", videoHeight = " + frameHeight);
			// Frames from other devices or channels are ignored.
			if (PlaybackNewActivity.this.camera == camera && avChannel == playChannel)
			{
				videoWidth = frameWidth;
				videoHeight = frameHeight;
				
				// A snapshot is taken only once write permission is granted; if the grant comes
				// later, the next frame triggers it.
				if (!snapshotting) 
				{
					if(permissionGranted){
						snapshotting = true;
						takeSnapshot();
					}
				}
			}
		}

		@Override
		public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int size, int videoType, byte[] packBuf, boolean isIFrame, int frameInfoLength)
		{
			// This decoder path reads the dimensions from the monitor instead of the callback
			// arguments.
			AppLog.log(TAG, "[receiveFrameDataForMediaCodec]-avChannel=" + avChannel + ", playChannel = " + playChannel + ", videoWidth = " + videoMonitor.getVideoWidth() + ", videoHeight = " + videoMonitor.getVideoHeight());
			if (PlaybackNewActivity.this.camera == camera && avChannel == playChannel)
			{
				videoWidth = videoMonitor.getVideoWidth();
				videoHeight = videoMonitor.getVideoHeight();
				
				if (!snapshotting) 
				{
					if(permissionGranted){
						snapshotting = true;
						takeSnapshot();
					}
				}
			}
		}

		@Override
		public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
				int frameRate, int onlineNm, int frameCount,
				int incompleteFrameCount)
		{
			if (PlaybackNewActivity.this.camera == camera && avChannel == playChannel)
			{
				// The bundle keys are read back in the RECEIVE_FRAME_INFO case.
				Bundle bundle = new Bundle();
				bundle.putInt("sessionChannel", avChannel);
				bundle.putInt("videoFPS", frameRate);
				bundle.putLong("videoBPS", bitRate);
				bundle.putInt("frameCount", frameCount);
				bundle.putInt("inCompleteFrameCount", incompleteFrameCount);
				Message message = ioCtrlHandler.obtainMessage();
				message.what = RECEIVE_FRAME_INFO;
				message.setData(bundle);
				ioCtrlHandler.sendMessage(message);
			}
		}

		@Override
		public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data)
		{
			// IO-control data is forwarded for any channel of this camera, with the IO type as
			// msg.what.
			if (PlaybackNewActivity.this.camera == camera)
			{
				Bundle bundle = new Bundle();
				bundle.putInt("sessionChannel", avChannel);
				bundle.putByteArray("data", data);
				Message message = new Message();
				message.what = avIOCtrlMsgType;
				message.setData(bundle);
				ioCtrlHandler.sendMessage(message);
			}
		}

		@Override
		public void receiveSessionInfo(Camera camera, int resultCode)
		{
			// The session result code itself becomes msg.what and is matched against the
			// CONNECTION_STATE cases.
			if (PlaybackNewActivity.this.camera == camera)
			{
				Bundle bundle = new Bundle();
				Message message = ioCtrlHandler.obtainMessage();
				message.what = resultCode;
				message.setData(bundle);
				ioCtrlHandler.sendMessage(message);
			}
		}
	};

	private MessageCallback ioCtrlCallback = new MessageCallback()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			// The data is null for session-state and frame-info messages; only IO-control messages
			// carry it.
			byte[] data = bundle.getByteArray("data");
			switch (msg.what) 
			{
				// connection states reported through receiveSessionInfo; the toast is shown only once
				case Camera.CONNECTION_STATE_DISCONNECTED:
				case Camera.CONNECTION_STATE_UNKNOWN_DEVICE:
				case Camera.CONNECTION_STATE_WRONG_PASSWORD:
				case Camera.CONNECTION_STATE_TIMEOUT:
				case Camera.CONNECTION_STATE_CONNECT_FAILED:
				{
					// The flag makes the disconnect toast appear once per activity.
					if (!disconnectNotified) 
					{
						break;
					}

					disconnectNotified = false;
					Toast.makeText(PlaybackNewActivity.this, getString(R.string.connstus_disconnect), Toast.LENGTH_SHORT).show();
					break;
				}

				case IOTYPE_SET_RECORD_PROGRESS_RESP:
				{
					Log.e("playbackActy", "IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_RESP--data[0]:" + data[0]);
					// A zero first byte means the seek was accepted. The client buffers for
					// playChannel are cleared so queued pre-seek frames are dropped, and
					// progressUpdateEnabled stays false until matching timestamps arrive.
					if(data[0] == 0) {
						AVAPIs.avClientCleanBuf(playChannel);
						AVAPIs.avClientCleanVideoBuf(playChannel);
						AVAPIs.avClientCleanAudioBuf(playChannel);
					}else {
						// On rejection, updates resume at once so the bar follows real playback
						// again.
						progressUpdateEnabled = true;
						Toast.makeText(PlaybackNewActivity.this, "跳转失败", Toast.LENGTH_LONG).show();
					}
					break;
				}
				
				// The payload holds two little-endian ints: the total time at offset 0 and the
				// size at offset 4. The seek bar's max is set here, so seeking stays disabled
				// until this reply arrives.
				case IOTYPE_RECORD_TOTAL_TIME_RESP:
				{
					if (data == null) {
						return;
					}

					seekProgressLayout.setVisibility(View.VISIBLE);
					totalTime = Packet.byteArrayToInt_Little(data, 0);
					videoSize = Packet.byteArrayToInt_Little(data, 4);
					Log.e("playbackActy", "videoTotalTime:" + totalTime);
					Log.e("playbackActy", "videoSize:" + videoSize);
					Log.e("playbackActy", "videoTotalTime--:" + formatTime(totalTime));
					seekBar.setMax(totalTime);
					startTimeText.setText(formatTime(currentTime));
					endTimeText.setText(formatTime(totalTime));
					break;
				}

				case RECEIVE_FRAME_INFO:
				{
					int videoFPS = bundle.getInt("videoFPS");
					long videoBPS = bundle.getLong("videoBPS");
					int frameCount = bundle.getInt("frameCount");
					int incompleteFrameCount = bundle.getInt("inCompleteFrameCount");
					// The label gets a fixed text whatever the frame info says.
					if (resolutionText != null)
						resolutionText.setText("1080P");
					break;
				}

				case IOTYPE_RECORD_PLAYCONTROL_RESP:
				{
					// The reply payload carries the command at offset 0 and the channel at offset
					// 4.
					LogUtils.I(TAG, "收到设备回复：command = " + Packet.byteArrayToInt_Little(data, 0) 
									+ ", playChannel = " + Packet.byteArrayToInt_Little(data, 4)
									+ ", mediaState = " + mediaState);
					switch (Packet.byteArrayToInt_Little(data, 0))
					{
						case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START:
						{
							LogUtils.I(TAG, "AVIOCTRL_RECORD_PLAY_START");
								// A start reply is accepted only while waiting in state 3.
								if (mediaState == 3) {
									int playChannel = Packet.byteArrayToInt_Little(data, 4);
									// A channel from 0 to 64 is stored and playback begins. The
									// access mode is 1 if an auth-token flag is stored for this
									// UID and 0 otherwise, and AV, audio, display and monitor are
									// started in that order.
									if (playChannel >= 0 && playChannel <= 64) 
									{
										PlaybackNewActivity.this.playChannel = playChannel;
										mediaState = 1;
										if (seekBar != null)
											seekBar.setEnabled(true);
										if (camera != null)
										{
											String key = devUid + "_auth_token";
											boolean isAuthTokened = (Boolean) Prefs.get(PlaybackNewActivity.this, key, Boolean.FALSE);
											int access_mode = isAuthTokened ? 1 : 0;
											camera.TK_start(PlaybackNewActivity.this.playChannel, access_mode);
											camera.TK_startSoundToPhone(PlaybackNewActivity.this.playChannel, audioEnabled);
											camera.TK_startShow(PlaybackNewActivity.this.playChannel,false, NewMultiViewActivity.codecUnavailable,false);
											videoMonitor.TK_attachCamera(camera,PlaybackNewActivity.this.playChannel);
										}
										if (playPauseButton != null)
											playPauseButton.setBackgroundResource(R.drawable.btn_pause);
										
									}
									else {
										// An out-of-range channel fails the request and leaves
										// playChannel at -1.
										mediaState = 0;
										Toast.makeText(PlaybackNewActivity.this, getText(R.string.tips_play_record_failed),Toast.LENGTH_SHORT).show();
									}
									
								} else if (mediaState == 2) {
									togglePlayPause();
								}
								break;
						}
							
						case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE:
						{
							LogUtils.I(TAG, "AVIOCTRL_RECORD_PLAY_PAUSE");
							// Every PAUSE reply flips between playing and paused.
							togglePlayPause();
							
							break;
						}

						case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP:
						{
							LogUtils.I(TAG, "AVIOCTRL_RECORD_PLAY_STOP");
							if (playChannel > 0 && camera != null) 
							{
								camera.TK_stopSoundToPhone(playChannel);
								camera.TK_stopShow(playChannel);
								camera.TK_stop(playChannel);
								if (videoMonitor != null) 
								{
									videoMonitor.TK_deattachCamera();
								}
							}
							// Resetting here makes the next click send a new start request.
							playChannel = -1;
							mediaState = 0;
							if (playPauseButton != null)
								playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
							break;
						}

						case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_END:
						{
							LogUtils.I(TAG, "AVIOCTRL_RECORD_PLAY_END playChannel = " + playChannel);
							if (playChannel > 0 && camera != null) 
							{
								
								// At the end the local channel is stopped and a STOP is sent to
								// the device; state 4 disables seeking until a new start succeeds.
								camera.TK_stop(playChannel);
								if (videoMonitor != null) 
								{
									videoMonitor.TK_deattachCamera();
								}
								
								camera.sendRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP, 0, eventTime.toByteArray());
							}
							
							Toast.makeText(PlaybackNewActivity.this, getText(R.string.tips_play_record_end), Toast.LENGTH_LONG).show();
							playChannel = -1;
							mediaState = 4;
							if (seekBar != null)
								seekBar.setEnabled(false);
							if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
								progressBar.setVisibility(View.GONE);
							if (playPauseButton != null)
								playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
							

							break;
						}
					}

					break;
				}
			}
		}
	};

	/**
	 * Requests the whole permissions array with request code 100 if any entry is missing; the
	 * answer arrives in onRequestPermissionsResult.
	 */
	private void initPermission() {
		missingPermissions.clear();
		for (int i = 0; i < permissions.length; i++) {
			if (ContextCompat.checkSelfPermission(this,
					permissions[i]) != PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(permissions[i]);
			}
		}
		if (missingPermissions.size() > 0) {
			permissionGranted = false;
			ActivityCompat.requestPermissions(this, permissions, 100);
			Log.i(TAG, "[initPermission]-正在申请权限，个数：" + missingPermissions.size());
		} else {
			permissionGranted = true;
			Log.i(TAG, "[initPermission]-有权限");
		}
	}

	/**
	 * Expects camera, eventType and eventTime to be set by onCreate. The monitor is first attached
	 * with playChannel still -1 and reattached once a channel arrives.
	 */
	private void initViews()
	{
		eventTypeText = (TextView) findViewById(R.id.txtEventType);
		eventTimeText = (TextView) findViewById(R.id.txtEventTime);
		resolutionText = (TextView) findViewById(R.id.txtResolution);
		startTimeText = (TextView) findViewById(R.id.tv_start_time);
		endTimeText = (TextView) findViewById(R.id.tv_end_time);
		playPauseButton = (ImageButton) findViewById(R.id.btnPlayPause);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		seekBar = (VideoSeekBar)findViewById(R.id.seek_progress);
		seekBar.setOnSeekBarChangeListener(seekBarListener);

		playPauseButton.setOnClickListener(playPauseClickListener);
		// Starts with the pause icon because onCreate sends a start request right after this.
		playPauseButton.setBackgroundResource(R.drawable.btn_pause);

		eventTypeText.setText(InitCamActivity.getEventTypeText(this, eventType, false));
		eventTimeText.setText(eventTime.getLocalTime());
		videoLayout = (RelativeLayout) findViewById(R.id.layoutView);
		playbackInfoLayout = (LinearLayout) findViewById(R.id.playback_info);
		contentLayout = (LinearLayout) findViewById(R.id.layout);
		seekProgressLayout = (LinearLayout) findViewById(R.id.layout_seek_progress);
		fullScreenButton = (ImageButton) findViewById(R.id.btn_FullScreen);
		fullScreenButton.setOnClickListener(fullScreenClickListener);
		LogUtils.I(TAG, NewMultiViewActivity.codecUnavailable ? "软解" : "硬解");
		videoMonitor = (VideoMonitor) findViewById(R.id.mVideoMonitor);
		videoMonitor.TK_setMonitorListener(monitorListener);
		videoMonitor.TK_attachCamera(camera, playChannel);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getOrientation();
		// Rotations 0 and 2 (0° and 180°) pick the normal layout; 90° and 270° pick full screen.
		if (rotation == 0 || rotation ==2) {
			setNormalLayout(NewMultiViewActivity.codecUnavailable);
		} else {
			setFullScreenLayout(NewMultiViewActivity.codecUnavailable);
		}
	}

	/**
	 * Splits a count of seconds into hours, minutes and seconds; for example, 3725 gives 1, 2 and
	 * 5, returned as "01:02:05".
	 */
	private String formatTime(int time)
	{
		timeBuilder.setLength(0);
		timeArgs[0] = time / 3600;
		timeArgs[1] = (time % 3600) / 60;
		timeArgs[2] = (time % 3600) % 60 % 60;
		return timeFormatter.format("%1$02d:%2$02d:%3$02d", timeArgs).toString().trim();
	}

	/**
	 * Returns the event fields and the snapshot file path to the caller with RESULT_OK.
	 */
	private void finishWithResult() 
	{
		Bundle bundle = new Bundle();
		bundle.putInt("event_type", eventType);
		bundle.putByteArray("event_time2", eventTime.toByteArray());
		bundle.putString("event_uuid", eventUuid);
		bundle.putString("file_path", snapshotPath);
		bundle.putString("dev_uuid", devUuid);
		bundle.putString("dev_uid", devUid);
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
		finish();
	}

	/**
	 * Cancels a pending playback-start timeout so it cannot fire after teardown.
	 */
	private void removePlayTimeout() 
	{
		if (playTimeoutRunnable != null) 
		{
			AppLog.log(TAG, "==== reMoveDelayRun ====");
			ioCtrlHandler.removeCallbacks(playTimeoutRunnable);
		}
	}

	/**
	 * Flips between playing (1) and paused (2), leaving any other state unchanged. Pausing stops
	 * audio and detaches the monitor, and any other outcome restarts audio with true and
	 * reattaches.
	 */
	private void togglePlayPause() 
	{
		if (playChannel < 0) return;
		if (camera == null) return;

		if (mediaState == 2) 
		{
			mediaState = 1;
			if (playPauseButton != null)
				playPauseButton.setBackgroundResource(R.drawable.btn_pause);

		} 
		else if (mediaState == 1) 
		{
			mediaState = 2;
			if (playPauseButton != null)
				playPauseButton.setBackgroundResource(R.drawable.btn_video_play);

		}
		
		if (videoMonitor != null) 
		{
			if (mediaState == 2) 
			{
				camera.TK_stopSoundToPhone(playChannel);
				videoMonitor.TK_deattachCamera();
			} 
			else 
			{
				camera.TK_startSoundToPhone(playChannel, true);
				videoMonitor.TK_attachCamera(camera, playChannel);
			}
		}
	}

	/**
	 * Hides the action bar and info panels and lets the video fill the parent; the icon shows
	 * pause while playing or waiting (1 or 3) and play otherwise.
	 */
	private void setFullScreenLayout(boolean codecUnavailable) 
	{
		ActionBar ab = getActionBar();
		ab.hide();

		playbackInfoLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
		fullScreenButton.setVisibility(View.GONE);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		videoLayout.setLayoutParams(lp);

		if (mediaState == 3 || mediaState == 1) 
			playPauseButton.setBackgroundResource(R.drawable.btn_pause);
		else
			playPauseButton.setBackgroundResource(R.drawable.btn_video_play);

	}

	/**
	 * Restores the title bar and info panels, with the video placed below playback_info.
	 */
	private void setNormalLayout(boolean codecUnavailable) 
	{
		ActionBar ab = getActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(R.layout.titlebar);
		TextView title = (TextView) findViewById(R.id.bar_text);
		title.setText(getText(R.string.dialog_Playback));
		ab.show();

		playbackInfoLayout.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.VISIBLE);
		fullScreenButton.setVisibility(View.VISIBLE);

		Display display = getWindowManager().getDefaultDisplay(); 
		Point size = new Point();
		display.getSize(size);

		// The height is two thirds of the screen width; for example, a 1080-pixel-wide display
		// gives 720.
		int videoHeight = size.x * 2/3;

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, videoHeight);
		lp.addRule(RelativeLayout.BELOW, R.id.playback_info);
		videoLayout.setLayoutParams(lp);
		videoLayout.setBackgroundColor(Color.BLACK);

		if (mediaState == 3 || mediaState == 1) 
			playPauseButton.setBackgroundResource(R.drawable.btn_pause);
		else
			playPauseButton.setBackgroundResource(R.drawable.btn_video_play);

	}

	/**
	 * Writes the current bitmap of the channel to snapshotPath. A false return clears
	 * snapshotting, so the next frame retries.
	 */
	private void takeSnapshot() 
	{
		if (camera != null) 
		{
			if (!camera.TK_setSnapshotByCurrentBitmap(playChannel, snapshotPath, 0)) 
			{
				snapshotting = false;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);

		// Orientation changes come from the full-screen button and the back key; any other
		// orientation value leaves the layout as is.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
		{
			setFullScreenLayout(NewMultiViewActivity.codecUnavailable);

		} 
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) 
		{
			setNormalLayout(NewMultiViewActivity.codecUnavailable);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.activity_playback);

		// The handlers are created before any listener is registered, because the callbacks post
		// to them.
		ioCtrlHandler = new MessageHandler<PlaybackNewActivity>(ioCtrlCallback);
		progressHandler = new MessageHandler<PlaybackNewActivity>(progressCallback);
		Bundle bundle = this.getIntent().getExtras();
		// Without extras the fields fall back to empty strings, -1 or null.
		devUuid = bundle != null ? bundle.getString("dev_uuid") : "";
		devUid = bundle != null ? bundle.getString("dev_uid") : "";
		String devNickname = bundle != null ? bundle.getString("dev_nickname") : "";
		cameraChannel = bundle != null ? bundle.getInt("camera_channel") : -1;
		String viewAccount = bundle != null ? bundle.getString("view_acc") : "";
		String viewPassword = bundle != null ? bundle.getString("view_pwd") : "";
		eventType = bundle != null ? bundle.getInt("event_type") : -1;
		eventUuid = bundle != null ? bundle.getString("event_uuid"): null;
		eventTime = bundle != null ? new STimeDay(bundle.getByteArray("event_time2")) : null;
		if(null ==eventTime){
		}else{
			// Milliseconds become seconds by dropping the last three digits; for example, 86400123
			// becomes "86400".
			String strTime = String.valueOf(eventTime.getTimeInMillis());
			strTime = strTime.substring(0,strTime.length()-3);
			startTimestamp = Long.valueOf(strTime);
		}

		// Uses the first device whose UUID matches, ignoring case; if none matches, camera stays
		// null and no start command is sent.
		for (CameraDevice camera : InitCamActivity.cameraDevices) 
		{
			if (devUuid.equalsIgnoreCase(camera.getUuid())) 
			{
				this.camera = camera;
				camera.TK_registerIOTCListener(iotcListener);
				camera.TK_setCameraListener(cameraListener);
				camera.TK_registerVideoDataListeners(videoDataListener);
				camera.prepareSession();
				break;
			}
		}

		initViews();

		// Same start sequence as the play button: send start, enter state 3 and arm the 20-second
		// timeout.
		if (camera != null) 
		{
			LogUtils.I(TAG, "发送播放cmd");
			camera.sendRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, eventTime.toByteArray());
			camera.TK_registerVideoDataListeners(videoDataListener);
			mediaState = 3;
			ioCtrlHandler.postDelayed(playTimeoutRunnable, 20000);
		}

		// The snapshot folder sits under external storage; a failed or denied mkdir is ignored.
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ServiceInitializer.getFolderName(this));

		if (!file.exists())
		{
			try 
			{
				file.mkdir();
			} catch (SecurityException e) 
			{
			}
		}

		// The snapshot file name combines UID, channel and the event's local time.
		snapshotPath = file.getAbsolutePath() +"/"+ devUid +"_"+ cameraChannel + "_" + eventTime.getLocalTime2() + ".png";

		// Runs last, so permissionGranted is false until this check grants it, and frames before
		// then take no snapshot.
		initPermission();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancels the timeout first so it cannot toast into a destroyed activity.
		removePlayTimeout();
		if (videoMonitor != null) 
		{
			videoMonitor.TK_deattachCamera();
		}

		if (camera != null) 
		{
			LogUtils.I(TAG, "onDestroy, channel = " + cameraChannel + ", playChannel = " + playChannel);

			camera.TK_unregisterIOTCListener(iotcListener);
			camera.TK_unregisterVideoDataListeners(videoDataListener);
			// Tells the device to stop, then frees the local AV channel if one is held.
			camera.sendRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP, 0, eventTime.toByteArray());
			if (playChannel > 0) 
			{
				camera.TK_stop(playChannel);
				playChannel = -1;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// In landscape, back only returns to portrait and skips super, so the activity stays open;
		// in portrait it finishes with the result.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			int screenChangeOrientation = getResources().getConfiguration().orientation;
			if (screenChangeOrientation == Configuration.ORIENTATION_LANDSCAPE) 
			{
				AppLog.log(TAG, "==== onKeyDown SCREEN_ORIENTATION_SENSOR_PORTRAIT====");
				runOnUiThread(new Runnable(){

					@Override
					public void run() 
					{
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					}
				});
				return false;
				
			} 
			else if (screenChangeOrientation == Configuration.ORIENTATION_PORTRAIT) 
			{
				AppLog.log(TAG, "==== onKeyDown quit====");
				finishWithResult();
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		LogUtils.I(TAG, "onPause, channel = " + cameraChannel + ", playChannel = " + playChannel + ", mediaState = " + mediaState);

		// Only active playback is paused; the device's PAUSE reply then flips mediaState to 2
		// through togglePlayPause.
		if (camera != null && mediaState == 1) 
		{
			camera.sendRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE, 0, eventTime.toByteArray());
			
			if (playPauseButton != null)
				playPauseButton.setBackgroundResource(R.drawable.btn_pause);
			
			if (playChannel > 0) 
			{
				camera.TK_stopSoundToPhone(playChannel);
				camera.TK_stopShow(playChannel);
			}
			
			
			if (videoMonitor != null) 
			{
				videoMonitor.TK_deattachCamera();
			}
			
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// a cancelled request delivers empty arrays
		if (100 == requestCode && permissions.length > 0) {
			switch (permissions[0]) {
				case Manifest.permission.WRITE_EXTERNAL_STORAGE:

					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						permissionGranted = true;
					} else {
						permissionGranted = false;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * These lifecycle overrides only delegate, so playback paused in onPause resumes only when the
	 * user presses play.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	}
}
