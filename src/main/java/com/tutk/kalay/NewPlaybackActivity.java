/*
 * Plays back one recorded camera event from a connected device and lets the user pause, resume or
 * restart at a minute picked on a scale. onCreate finds the camera whose uuid matches the intent,
 * registers listeners, sends a record-play start with the event time and arms a 20-second timeout.
 * The device's replies come in through iotcListener, are posted to controlHandler and are handled
 * in ioCtrlCallback, which opens the returned play channel, starts sound and video and attaches
 * the VideoMonitor. Video timestamps go through eventHandler to progressCallback, and the static
 * mediaState together with playChannel decides what each button, reply and lifecycle step does.
 * Rotation swaps between a full-screen landscape layout and a portrait layout with info, controls
 * and a minute scale.
 */
package com.tutk.kalay;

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
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.actionbarsherlock.app.SherlockActivity;
import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.camera.IOCtrlRequests;
import com.tutk.kalay.ota.MessageHandler;
import com.tutk.kalay.ota.ServiceInitializer;
import com.tutk.utils.LogUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class NewPlaybackActivity extends SherlockActivity {

    // Layout components
    private TextView eventTypeView;
    private TextView eventTimeView;
    private TextView resolutionView;
    private ImageButton playPauseButton;
    private Context activityContext;
    private ImageButton fullScreenButton;
    private LinearLayout playbackInfoLayout;
    private RelativeLayout videoLayout;
    private LinearLayout controlLayout;

    private TextView numberView;
    private ScaleView scaleView;

    private CameraDevice camera = null;
    /**
     * The AV channel the device opened for this playback, or -1 when there is none. It is set only
     * from a start reply whose channel lies in 0..64. Stop, end, onPause and onDestroy put it back
     * to -1, and most callbacks compare against it to ignore frames and reports from other
     * channels.
     */
    private int playChannel = -1;
    private String devUuid;
    private String devUid;
    private int eventType;
    private String eventUuid;
    private AVIOCTRLDEFs.STimeDay eventTime;
    /**
     * The device-side channel taken from the intent extras, or -1 without extras. Every
     * record-play and seek command is addressed to it, while playChannel is what frames, sound and
     * the monitor use.
     */
    private int cameraChannel;
    /**
     * Static, so all instances of this activity share it, and a new instance starts with whatever
     * value a previous one left. It holds one MEDIA_STATE_ value: LOADING after a start is sent,
     * RUNNING once the device confirms, PAUSED by togglePlayPause, STOPPED on a stop reply or
     * timeout, and ENDED when the record finishes.
     */
    private static int mediaState = 0;
    private boolean soundEnabled = true;
    /**
     * Set before the first snapshot attempt so only one frame triggers it. takeSnapshot clears it
     * again when the snapshot call returns false, so the next matching frame retries.
     */
    private boolean snapshotRequested = false;
    private String filePath = "";

    private int videoWidth;
    private int videoHeight;
    private VideoMonitor videoMonitor = null;

    private long videoSize = 0L;
    /**
     * The event start in whole seconds, computed in onCreate. progressCallback subtracts it from
     * each video timestamp to get progressTime.
     */
    private long baseTimeSec = 0L;
    private int videoTotalTime = 0;
    private int progressTime = 0;
    /**
     * formatTime reuses this builder, a Formatter that writes into it, and one argument array on
     * every call, so the builder must be cleared before each use.
     */
    private StringBuilder timeBuilder = new StringBuilder();
    private Formatter timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
    private final Object[] formatArgs = new Object[3];
    private Handler controlHandler = null;
    private Handler eventHandler = null;
    /**
     * Starts true and is only ever set to false, so at most one disconnect toast is shown per
     * activity instance.
     */
    private boolean disconnectNotified = true;

    String[] requiredPermissions = new String[]{
            "android.permission.WRITE_EXTERNAL_STORAGE",
    };

    /**
     * Filled by initPermission with the entries of requiredPermissions that are not yet granted;
     * only its size decides whether a request is made.
     */
    List<String> missingPermissions = new ArrayList<>();
    /**
     * Gates snapshots: frame callbacks call takeSnapshot only while this is true. It is set by
     * initPermission and by onRequestPermissionsResult.
     */
    private boolean hasPermission = false;

    /**
     * onCreate copies the event time's bytes here, and setPortraitLayout reads them as the year in
     * bytes 0 and 1 (low byte first), month in 2, day in 3, hour in 5, minute in 6 and second in
     * 7. onScaleChanged rewrites all eight bytes, including the weekday in byte 4. Start commands
     * from the play button and the scale send these bytes.
     */
    byte[] timeParams = new byte[8];
    /* Resume play flag */
    private int resumeFlag = 1;

    /**
     * The time parsed from timeParams each time the portrait layout is built. Scale offsets in
     * minutes are added to it to get currentTimeMillis and targetTimeMillis.
     */
    private long startTimeMillis = 0L;
    private long targetTimeMillis = 0L;
    private long currentTimeMillis = 0L;

    private InterfaceCtrl.SimpleCameraListener cameraListener =new InterfaceCtrl.SimpleCameraListener (){
        @Override
        public void OnSnapshotComplete() {

        }
    };


    private View.OnClickListener fullScreenClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Because of the check inside, a tap while landscape is already requested changes
            // nothing. Leaving landscape is done by the back key in onKeyDown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The layout itself switches
                    // in onConfigurationChanged when the rotation takes effect.
                    if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            });
        }
    };

    /**
     * Set back to true by resumeProgressRunnable 10 seconds after a seek, by a failed seek reply,
     * or when a reported position lands within 20 seconds of progressAnchor.
     */
    private boolean progressUpdatable = true;

    private int progressAnchor = 0;

    private View.OnClickListener playPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored while the device channel is not connected, so the state stays as it
            // is and nothing is sent.
            boolean isConnected = camera != null && camera.TK_isChannelConnected(cameraChannel);
            LogUtils.I("PlaybackNewActivity", "clickPlayPause isConnected = " + isConnected);
            if (!isConnected) {
                LogUtils.E("PlaybackNewActivity", "设备离线了");
                return;
            }

            // RUNNING with a channel becomes PAUSED, and the next line returns. From PAUSED,
            // togglePlayPause sets RUNNING, the state then becomes LOADING and a start is sent;
            // the reply sees resumeFlag 0 and reattaches. From STOPPED or ENDED, togglePlayPause
            // returns early because playChannel is -1, and a fresh start is sent.
            togglePlayPause();
            if (NewPlaybackActivity.mediaState == MEDIA_STATE_PAUSED) return;
            if (camera != null) {
                NewPlaybackActivity.mediaState = MEDIA_STATE_LOADING;
                getIntent().getExtras();

                // Adds one to the minute byte before sending, so the start asks for a minute later
                // than timeParams held; for example, minute 14 is sent as 15. Each tap that gets
                // this far adds one more.
                timeParams[6]++;
                // start playback
                camera.sendRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, timeParams);
                // Arms the same 20-second timeout as onCreate. A successful reply does not cancel
                // it, but by then playChannel is set, so the timeout does nothing.
                controlHandler.postDelayed(playTimeoutRunnable, 20000);
            }
        }
    };

    /**
     * 20s没有收到播放回复，就停止播放
     */
    private Runnable playTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            AppLog.debug("PlaybackNewActivity", "==== delayRun Run ====");
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Acts only if no channel was assigned and the state is still LOADING, so a
                    // late run after a successful reply or any other state change is a no-op. It
                    // runs on the UI thread because it shows a toast and changes the button.
                    if (playChannel < 0
                            && NewPlaybackActivity.mediaState == MEDIA_STATE_LOADING) {
                        NewPlaybackActivity.mediaState = MEDIA_STATE_STOPPED;
                        Toast.makeText(
                                NewPlaybackActivity.this,
                                getText(R.string.tips_play_record_timeout),
                                Toast.LENGTH_SHORT).show();
                        if (playPauseButton != null)
                            playPauseButton
                                    .setBackgroundResource(R.drawable.btn_video_play);
                    }
                }
            });
        }
    };

    private InterfaceCtrl.SimpleMonitorListener monitorListener=new InterfaceCtrl.SimpleMonitorListener(){
        @Override
        public void OnClick() {
        }

        @Override
        public void returnScaleLevel(float maxScale) {
        }

        @Override
        public void monitorIsReady(int sessionChannel, boolean isReady) {

        }
    };




    /**
     * Requests the whole requiredPermissions array with request code 100 whenever any entry is
     * missing. hasPermission stays false until onRequestPermissionsResult reports the first entry
     * as granted.
     */
    private void initPermission() {

        missingPermissions.clear();
        for (int i = 0; i < requiredPermissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(requiredPermissions[i]);
            }
        }

        if (missingPermissions.size() > 0) {
            hasPermission = false;
            ActivityCompat.requestPermissions(this, requiredPermissions, 100);
            Log.i("PlaybackNewActivity", "[initPermission]-正在申请权限，个数：" + missingPermissions.size());
        } else {
            hasPermission = true;
            Log.i("PlaybackNewActivity", "[initPermission]-有权限");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the layout for the new orientation, and any other orientation value leaves it
        // as it is. Each portrait rebuild also re-derives startTimeMillis and replaces the scale
        // listener.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setLandscapeLayout(NewMultiViewActivity.codecUnavailable);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setPortraitLayout(NewMultiViewActivity.codecUnavailable);
                break;
            default:
                break;
        }
    }

    /**
     * Needs camera and eventTime already set by onCreate, since it reads eventTime and attaches
     * the monitor to camera. playChannel is still -1 at this point, and the start reply attaches
     * the monitor again with the real channel.
     */
    private void initViews() {
        eventTypeView = (TextView) findViewById(R.id.txtEventType);
        eventTimeView = (TextView) findViewById(R.id.txtEventTime);
        resolutionView = (TextView) findViewById(R.id.txtResolution);
        playPauseButton = (ImageButton) findViewById(R.id.btnPlayPause);

        numberView = (TextView) findViewById(R.id.tvNumber);
        scaleView = (ScaleView) findViewById(R.id.scaleview);

        playPauseButton.setOnClickListener(playPauseListener);
        playPauseButton.setBackgroundResource(R.drawable.btn_pause);


        eventTypeView.setText(InitCamActivity.getEventTypeText(this, eventType, false));
        eventTimeView.setText(eventTime.getLocalTime());
        videoLayout = (RelativeLayout) findViewById(R.id.layoutView);
        playbackInfoLayout = (LinearLayout) findViewById(R.id.playback_info);
        controlLayout = (LinearLayout) findViewById(R.id.layout);
        fullScreenButton = (ImageButton) findViewById(R.id.btn_FullScreen);
        fullScreenButton.setOnClickListener(fullScreenClickListener);
        LogUtils.I("PlaybackNewActivity", NewMultiViewActivity.codecUnavailable ? "软解" : "硬解");
        videoMonitor = (VideoMonitor) findViewById(R.id.mVideoMonitor);
        videoMonitor.TK_setMonitorListener(monitorListener);
        videoMonitor.TK_attachCamera(camera, playChannel);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        // Rotations 0 and 2 are the upright and upside-down positions, which get the portrait
        // layout; 1 and 3 get landscape.
        int rotation = display.getOrientation();
        if (rotation == 0 || rotation == 2)
            setPortraitLayout(NewMultiViewActivity.codecUnavailable);
        else
            setLandscapeLayout(NewMultiViewActivity.codecUnavailable);
    }

    /**
     * Splits seconds into hours, minutes and seconds and pads each to two digits. For example,
     * 3725 gives 1, 2 and 5, so "01:02:05". Hours are not capped, so 90000 gives "25:00:00".
     */
    private String formatTime(int timeSeconds) {
        // The Formatter appends to timeBuilder, so clearing it first keeps earlier results out of
        // the returned string.
        timeBuilder.setLength(0);

        formatArgs[0] = timeSeconds / 3600;
        formatArgs[1] = (timeSeconds % 3600) / 60;
        formatArgs[2] = ((timeSeconds % 3600) % 60) % 60;

        return timeFormatter.format("%1$02d:%2$02d:%3$02d", formatArgs)
                .toString().trim();
    }

    /**
     * Sends the event identity and the snapshot path back to the caller with RESULT_OK, then
     * finishes. eventTime goes back in byte form under the same key it arrived with.
     */
    private void returnResult() {
        Bundle bundle = new Bundle();
        bundle.putInt("event_type", eventType);
        bundle.putByteArray("event_time2", eventTime.toByteArray());
        bundle.putString("event_uuid", eventUuid);
        bundle.putString("file_path", filePath);
        bundle.putString("dev_uuid", devUuid);
        bundle.putString("dev_uid", devUid);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Cancels a pending 20-second play timeout so it cannot fire after pause or destroy;
     * resumeProgressRunnable is left queued.
     */
    private void removeDelayRun() {
        if (playTimeoutRunnable != null) {
            AppLog.debug("PlaybackNewActivity", "==== reMoveDelayRun ====");
            controlHandler.removeCallbacks(playTimeoutRunnable);
        }
    }

    /**
     * Only flips between RUNNING and PAUSED, and does nothing without both a channel and a camera;
     * LOADING, STOPPED and ENDED are left unchanged. Pausing stops phone audio, detaches the
     * monitor and clears resumeFlag, but does not stop the channel. Resuming only changes the
     * state and icon here, and the caller sends the new start.
     */
    private void togglePlayPause() {
        if (playChannel < 0 || camera == null) {
            return;
        }

        if (NewPlaybackActivity.mediaState == MEDIA_STATE_PAUSED) {
            NewPlaybackActivity.mediaState = MEDIA_STATE_RUNNING;
            if (playPauseButton != null)
                playPauseButton.setBackgroundResource(R.drawable.btn_pause);
        } else if (NewPlaybackActivity.mediaState == MEDIA_STATE_RUNNING) {
            NewPlaybackActivity.mediaState = MEDIA_STATE_PAUSED;
            if (playPauseButton != null)
                playPauseButton
                        .setBackgroundResource(R.drawable.btn_video_play);
        }
        if (videoMonitor != null) {
            if (NewPlaybackActivity.mediaState == MEDIA_STATE_PAUSED) {
                camera.TK_stopSoundToPhone(playChannel);
                videoMonitor.TK_deattachCamera();
                resumeFlag = 0;
            }
        }
    }

    /**
     * Hides the action bar, the info and control panels and the full-screen button, and lets the
     * video fill its parent. The button shows pause while LOADING or RUNNING and play otherwise,
     * the same rule the portrait layout uses.
     */
    private void setLandscapeLayout(boolean codecUnavailable) {
        getActionBar().hide();
        playbackInfoLayout.setVisibility(LinearLayout.GONE);
        controlLayout.setVisibility(LinearLayout.GONE);
        fullScreenButton.setVisibility(LinearLayout.GONE);

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoLayout.setLayoutParams(param);

        if (
                NewPlaybackActivity.mediaState == MEDIA_STATE_LOADING || NewPlaybackActivity.mediaState == MEDIA_STATE_RUNNING
        ) {
            playPauseButton.setBackgroundResource(R.drawable.btn_pause);
        } else {
            playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
        }
    }

    /**
     * Shows the title bar and panels, sizes the video, then derives the scale's start time from
     * timeParams and installs the scale listener that rewrites timeParams.
     */
    private void setPortraitLayout(boolean codecUnavailable) {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        TextView title = (TextView) findViewById(R.id.bar_text);
        title.setText(getText(R.string.dialog_Playback));

        actionBar.show();
        playbackInfoLayout.setVisibility(LinearLayout.VISIBLE);
        controlLayout.setVisibility(LinearLayout.VISIBLE);
        fullScreenButton.setVisibility(LinearLayout.VISIBLE);

        Display display = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        // The video height is two thirds of the screen width; for example, 1080 pixels wide gives
        // 720.
        int pxH = outSize.x * 2 / 3;

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, pxH);
        param.addRule(RelativeLayout.BELOW, R.id.playback_info);
        videoLayout.setLayoutParams(param);
        videoLayout.setBackgroundColor(Color.BLACK);

        if (
                NewPlaybackActivity.mediaState == MEDIA_STATE_LOADING || NewPlaybackActivity.mediaState == MEDIA_STATE_RUNNING
        ) {
            playPauseButton.setBackgroundResource(R.drawable.btn_pause);
        } else {
            playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
        }

        // year is stored little-endian in the first two bytes
        String time = String.format("%4d-%2d-%2d %2d:%2d:%2d",
                ((timeParams[1] & 0xFF) << 8) + (timeParams[0] & 0xFF),
                timeParams[2], timeParams[3], timeParams[5], timeParams[6],
                timeParams[7]);

        // The year is the low byte plus the high byte times 256. If parsing throws, date keeps the
        // current time from new Date(), and the scale starts from now.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
        simpleDateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        try {
            date = simpleDateFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Later scale offsets are measured from this value, so it must be set before the listener
        // below fires.
        startTimeMillis = date.getTime();

        // The scale runs from -30 to 30 around a centre of 0 in steps of 1, and onScaleChanged
        // treats each step as one minute.
        scaleView.setMaxNumber(30);
        scaleView.setMinNumber(-30);
        scaleView.setScaleNumber(1);

        scaleView.setAllBlockNum(30);

        scaleView.setTextSize(30);
        scaleView.setCenterNum(0);

        scaleView.setInitTime(date.getTime());
        // 设置回调
        scaleView.setNumberListener(new ScaleView.NumberListener() {
            @Override
            public void onScaleChanged(int number) {
                Date currentDate;
                Date targetDate;
                // 点击的时间==8h+滑动的分钟
                targetTimeMillis = startTimeMillis + number * 60 * 1000
                        + 8 * 60 * 60 * 1000;
                // For number 5, currentTimeMillis is start plus 300,000 ms and targetTimeMillis
                // adds another 28,800,000 ms. Only the target is shown in numberView, while the
                // current value is written into timeParams.
                currentTimeMillis = startTimeMillis + number * 60 * 1000;

                targetDate = new Date(targetTimeMillis);
                currentDate = new Date(currentTimeMillis);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
                simpleDateFormat.applyPattern("MM-dd HH:mm");

                // Date's getYear counts from 1900 and getMonth from 0, hence the +1900 and +1. The
                // year is split into a low and a high byte, getDay puts the weekday in byte 4, and
                // the seconds byte is reset to 0.
                int yearLow = ((currentDate.getYear() + 1900)
                        & 0x000000FF);
                timeParams[0] = (byte) yearLow;
                int yearHigh = (((currentDate.getYear() + 1900) >> 8) & 0x000000FF);
                timeParams[1] = (byte) yearHigh;
                timeParams[2] = (byte) (currentDate.getMonth() + 1);
                timeParams[3] = (byte) currentDate.getDate();
                timeParams[4] = (byte) currentDate.getDay();
                timeParams[5] = (byte) currentDate.getHours();
                timeParams[6] = (byte) currentDate.getMinutes();
                timeParams[7] = (byte) 0;
                numberView.setText(simpleDateFormat.format(targetDate));
            }

            @Override
            public void onScaleReleased(int number) {
                // Only a release at exactly 1 starts playback: the state is toggled, then a start
                // is sent with the bytes written by the last onScaleChanged, the state becomes
                // LOADING and the timeout is armed.
                if (number == 1) {
                    togglePlayPause();
                    if (camera != null) {
                        // start playback at the selected time
                        camera.sendRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, timeParams);
                        NewPlaybackActivity.mediaState = MEDIA_STATE_LOADING;
                        controlHandler.postDelayed(playTimeoutRunnable, 20000);
                    }
                }
            }
        });

    }

    /**
     * Message codes for eventHandler: PROGRESS_SET carries a video timestamp in obj, and
     * PROGRESS_UPDATE carries a target second in arg1.
     */
    private final static int PROGRESS_UPDATE = 101;
    private final static int PROGRESS_SET = 102;
    /**
     * While true, position reports in PROGRESS_SET are dropped before any work is done.
     */
    private boolean progressLocked = false;
    private Runnable resumeProgressRunnable = new Runnable() {

        @Override
        public void run() {
            progressUpdatable = true;
        }
    };

    /**
     * Saves the monitor's current frame for playChannel to filePath. A false result clears
     * snapshotRequested so the next frame tries again.
     */
    private void takeSnapshot() {
        if (camera != null) {
            if (!camera.TK_setSnapshotByCurrentBitmap(playChannel, filePath, 0)) {
                snapshotRequested = false;
            }
        }
    }

    private MessageHandler.MessageCallback progressCallback = new MessageHandler.MessageCallback() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PROGRESS_SET: {

                    if (progressLocked)
                        return;
                    // obj must hold a boxed Long. Timestamps before the event start are ignored,
                    // so progressTime is never negative.
                    long timestamp = (long) msg.obj;
                    if (timestamp < baseTimeSec)
                        return;

                    // For example, a base of 1000 and a timestamp of 1065 give a progressTime of
                    // 65 seconds.
                    progressTime = (int) (timestamp - baseTimeSec);
                    Log.e("playbackActy", "PROGRESS_SET----makeTimeString:"
                            + formatTime(progressTime));

                    // While updates are suspended after a seek, a position strictly within 20
                    // seconds of progressAnchor ends the suspension early. With an anchor of 100,
                    // a position of 85 re-enables updates but 120 does not.
                    if (!progressUpdatable) {
                        if (progressTime <= progressAnchor - 20
                                || progressTime >= progressAnchor + 20) {
                        } else {
                            controlHandler
                                    .removeCallbacks(resumeProgressRunnable);
                            progressUpdatable = true;
                        }
                    }

                    break;
                }
                case PROGRESS_UPDATE:
                    // Sends a seek to msg.arg1 seconds into the event, then restarts the 10-second
                    // resumeProgressRunnable. Removing it before posting keeps only one pending.
                    if (camera == null)
                        return;
                    Log.e("playbackActy",
                            "PROGRESS_SEEKTO----progressTime--msg.arg1:"
                                    + msg.arg1);

                    Log.e("playbackActy",
                            "PROGRESS_SEEKTO----makeTimeString.msg.arg1:"
                                    + formatTime(msg.arg1));
                    // seek request
                    camera.TK_sendIOCtrlToChannel(cameraChannel,
                            AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_REQ,
                            IOCtrlRequests.buildSeek(cameraChannel,
                                    eventTime.toByteArray(), msg.arg1));

                    controlHandler.removeCallbacks(resumeProgressRunnable);
                    controlHandler.postDelayed(resumeProgressRunnable, 10000);
                    break;
                default:
                    break;

            }
        }
    };

    private InterfaceCtrl.SimpleIRegisterVideoDataListener videoDataListener =new InterfaceCtrl.SimpleIRegisterVideoDataListener(){

        @Override
        public void onRecvVideoFrame(Camera camera, int sessionChannel, int avFrameId,
                                     long mTimestamp, boolean showScreen, byte[] data) {

        }

        @Override
        public void onReceiveVideoData(Camera camera, int sessionChannel, byte[] data, byte[] bmp,
                                       long timestamp, boolean isFromRecord) {
            // Every decoded frame's timestamp is posted to eventHandler as PROGRESS_SET, so the
            // position math runs in progressCallback rather than in this callback.
            Log.e("playbackActy", "onTimestamp----timestamp:" + timestamp);
            Message msg = Message.obtain();
            msg.what = PROGRESS_SET;
            msg.obj = timestamp;
            eventHandler.sendMessage(msg);
        }

        @Override
        public void onRecvAudioData(Camera camera, int sessionChannel, int avFrameId, long timeStamp,
                                    byte[] pcm) {
            // Audio frames are only logged here; playback sound is started and stopped through the
            // camera's sound calls.
            LogUtils.I("PlaybackNewActivity","frameNum = "+avFrameId+", timeStamp = "+timeStamp+", receiveAudioData = " + pcm);
        }
    };


    private InterfaceCtrl.SimpleIRegisterIOTCListener iotcListener=new InterfaceCtrl.SimpleIRegisterIOTCListener(){

        @Override
        public void receiveFrameData(Camera camera, int avChannel, int width,
                                     int height, boolean showScreen) {
            AppLog.debug("PlaybackNewActivity", "[receiveFrameData]-avChannel="
                    + avChannel + ", playChannel = " + playChannel
                    + ", videoWidth = " + width + ", videoHeight = "
                    + height);
            // Frames from another camera object or another channel are ignored. The first matching
            // frame seen with storage permission triggers the snapshot.
            if (NewPlaybackActivity.this.camera == camera
                    && avChannel == playChannel) {
                NewPlaybackActivity.this.videoWidth = width;
                NewPlaybackActivity.this.videoHeight = height;

                if (!snapshotRequested && hasPermission) {
                    snapshotRequested = true;
                    takeSnapshot();
                }

            }
        }

        @Override
        public void receiveFrameDataForMediaCodec(Camera camera, int sessionChannel, byte[] buf,
                                                  int length, int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe, int codecId) {
            AppLog.debug("PlaybackNewActivity", "[receiveFrameDataForMediaCodec]-avChannel="
                    + sessionChannel + ", playChannel = " + playChannel
                    + ", videoWidth = " + videoMonitor.getVideoWidth()
                    + ", videoHeight = " + videoMonitor.getVideoHeight());
            // Same filter as receiveFrameData, but the size is read from the VideoMonitor instead
            // of from the arguments.
            if (NewPlaybackActivity.this.camera == camera
                    && sessionChannel == playChannel) {
                NewPlaybackActivity.this.videoWidth = videoMonitor.getVideoWidth();
                NewPlaybackActivity.this.videoHeight = videoMonitor.getVideoHeight();

                if (!snapshotRequested && hasPermission) {
                    snapshotRequested = true;
                    takeSnapshot();
                }
            }
        }

        @Override
        public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType,
                                      byte[] data) {
            // Each IO control reply from this camera becomes a message whose what is the reply
            // type, with the channel and payload in its bundle, so ioCtrlCallback can switch on
            // the type.
            if (NewPlaybackActivity.this.camera == camera) {
                Bundle bundle = new Bundle();
                bundle.putInt("sessionChannel", sessionChannel);
                bundle.putByteArray("data", data);

                Message msg = new Message();
                msg.what = avIOCtrlMsgType;
                msg.setData(bundle);
                controlHandler.sendMessage(msg);
            }
        }

        @Override
        public void receiveSessionInfo(Camera camera, int resultCode) {
            // Session result codes travel in the same what field as IO control types.
            // ioCtrlCallback reacts only to the connection-lost states and ignores other codes.
            if (NewPlaybackActivity.this.camera == camera) {
                Bundle bundle = new Bundle();
                Message msg = controlHandler.obtainMessage();
                msg.what = resultCode;
                msg.setData(bundle);
                controlHandler.sendMessage(msg);
            }
        }

        @Override
        public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate,
                                     int onlineNm, int frameCount, int incompleteFrameCount) {
            // Frame statistics for the play channel are packed under code 99, which ioCtrlCallback
            // handles as frame info.
            if (NewPlaybackActivity.this.camera == camera
                    && avChannel == playChannel) {
                Bundle bundle = new Bundle();
                bundle.putInt("sessionChannel", avChannel);
                bundle.putInt("videoFPS", frameRate);
                bundle.putLong("videoBPS", bitRate);
                bundle.putInt("frameCount", frameCount);
                bundle.putInt("inCompleteFrameCount", incompleteFrameCount);

                Message msg = controlHandler.obtainMessage();
                // frame info message
                msg.what = 99;
                msg.setData(bundle);
                controlHandler.sendMessage(msg);
            }
        }
    };

    private MessageHandler.MessageCallback ioCtrlCallback = new MessageHandler.MessageCallback() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");
            int sessionChannel;
            switch (msg.what) {
                // record play control response
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP: {
                    // The payload starts with two little-endian ints: the command at offset 0 and
                    // the channel at offset 4.
                    int command = Packet.byteArrayToInt_Little(data, 0);
                    sessionChannel = Packet.byteArrayToInt_Little(data, 4);
                    LogUtils.I("PlaybackNewActivity", "收到设备回复：command = " + command + ", playChannel = " + sessionChannel + ", mediaState = " + NewPlaybackActivity.mediaState);
                    switch (command) {
                        // start
                        case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START:
                            // Start replies are acted on only while LOADING, so a late or repeated
                            // reply after a stop or timeout is ignored.
                            if (NewPlaybackActivity.mediaState == MEDIA_STATE_LOADING) {
                                // Resume path: after a pause the channel is still open, so this
                                // restarts phone audio and reattaches the monitor without opening
                                // a new channel.
                                if (0 == resumeFlag && playChannel >= 0 && videoMonitor != null) {
                                    NewPlaybackActivity.mediaState = MEDIA_STATE_RUNNING;
                                    camera.TK_startSoundToPhone(playChannel, soundEnabled);
                                    videoMonitor.TK_attachCamera(camera, playChannel);
                                    if (playPauseButton != null)
                                        playPauseButton.setBackgroundResource(R.drawable.btn_pause);

                                    camera.sendRecordPlayControl(cameraChannel, 17, 0,
                                            eventTime.toByteArray());
                                } else if (sessionChannel >= 0 && sessionChannel <= 64) {
                                    // Fresh path: the reply's channel becomes playChannel, and the
                                    // video channel is started before sound and show, as the
                                    // inline comment requires.
                                    playChannel = sessionChannel;

                                    NewPlaybackActivity.mediaState = MEDIA_STATE_RUNNING;
                                    if (camera != null) {


                                        // Reads the per-device flag stored under devUid plus
                                        // "_auth_token", defaulting to false, and passes 1 or 0 to
                                        // TK_start.
                                        int authType = ((Boolean)Prefs.get(NewPlaybackActivity.this,devUid+"_auth_token",false))?1:0;
                                        // 先开启picture视频通道，再开启音频通道
                                        camera.TK_start(playChannel, authType);
                                        camera.TK_startSoundToPhone(playChannel, soundEnabled);
                                        camera.TK_startShow(playChannel, false, NewMultiViewActivity.codecUnavailable, false);

                                        videoMonitor.TK_attachCamera(camera, playChannel);
                                    }
                                    if (playPauseButton != null)
                                        playPauseButton.setBackgroundResource(R.drawable.btn_pause);

                                    camera.sendRecordPlayControl(cameraChannel, 17, 0,
                                            eventTime.toByteArray());
                                } else {
                                    // A channel outside 0..64 only shows a toast. The state stays
                                    // LOADING and playChannel stays negative, so the 20-second
                                    // timeout later sets STOPPED.
                                    Toast.makeText(
                                            NewPlaybackActivity.this,
                                            getText(R.string.tips_play_record_failed),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                        // pause
                        case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE:
                            LogUtils.I("PlaybackNewActivity","AVIOCTRL_RECORD_PLAY_PAUSE");
                            // A pause reply flips the local state the same way a tap would.
                            togglePlayPause();
                            break;

                        // stop
                        case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP:
                            LogUtils.I("PlaybackNewActivity","AVIOCTRL_RECORD_PLAY_STOP");
                            // Teardown runs only when playChannel is above 0, in the order sound,
                            // show, channel, monitor. playChannel and the state are reset either
                            // way.
                            if (playChannel > 0 && camera != null) {
                                camera.TK_stopSoundToPhone(playChannel);
                                camera.TK_stopShow(playChannel);
                                camera.TK_stop(playChannel);
                                if (videoMonitor != null) {
                                    videoMonitor.TK_deattachCamera();
                                }
                            }

                            playChannel = -1;
                            NewPlaybackActivity.mediaState = MEDIA_STATE_STOPPED;

                            if (playPauseButton != null)
                                playPauseButton
                                        .setBackgroundResource(R.drawable.btn_video_play);
                            break;

                        // end of record
                        case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_END:
                            LogUtils.I("PlaybackNewActivity","AVIOCTRL_RECORD_PLAY_END playChannel = "+playChannel);
                            // Stops the channel, detaches the monitor and tells the device to
                            // stop. It then marks the state ENDED, so the next tap on play sends a
                            // fresh start.
                            if (playChannel > 0 && camera != null) {
                                camera.TK_stop(playChannel);
                                if (videoMonitor != null) {
                                    videoMonitor.TK_deattachCamera();
                                }
                                camera.sendRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP, 0,
                                        eventTime.toByteArray());
                            }
                            Toast.makeText(
                                    NewPlaybackActivity.this,
                                    getText(R.string.tips_play_record_end),
                                    Toast.LENGTH_LONG).show();
                            playChannel = -1;
                            NewPlaybackActivity.mediaState = MEDIA_STATE_ENDED;

                            if (playPauseButton != null)
                                playPauseButton
                                        .setBackgroundResource(R.drawable.btn_video_play);
                            break;

                        // playback failed
                        case 17:
                            // A channel of -1 shows the timeout toast and -2 the end toast; any
                            // other value shows nothing.
                            if (sessionChannel == -1) {
                                Toast.makeText(
                                        NewPlaybackActivity.this,
                                        getText(R.string.tips_play_record_timeout),
                                        Toast.LENGTH_SHORT).show();
                            } else if (sessionChannel == -2) {
                                Toast.makeText(
                                        NewPlaybackActivity.this,
                                        getText(R.string.tips_play_record_end),
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // frame info
                case 99: {
                    bundle.getInt("videoFPS");
                    bundle.getLong("videoBPS");
                    bundle.getInt("frameCount");
                    bundle.getInt("inCompleteFrameCount");
                    // The resolution label is set to the same fixed text whenever a frame-info
                    // message arrives.
                    if (resolutionView != null)
                        resolutionView.setText("1080P");
                    break;
                }
                // seek response
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_RESP: {
                    Log.e("playbackActy",
                            "IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_RESP--data[0]:"
                                    + data[0]);
                    // A first byte of 0 means the seek succeeded, and the AV buffers for
                    // playChannel are cleared so frames from before the seek are dropped. Any
                    // other value re-enables progress updates and shows a toast.
                    if (data[0] == 0) {
                        AVAPIs.avClientCleanBuf(playChannel);
                        AVAPIs.avClientCleanVideoBuf(playChannel);
                        AVAPIs.avClientCleanAudioBuf(playChannel);
                    } else {
                        progressUpdatable = true;
                        Toast.makeText(NewPlaybackActivity.this, "跳转失败", Toast.LENGTH_LONG)
                                .show();
                    }
                    break;

                }
                // total time and size of the record
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_TOTAL_TIME_RESP: {
                    // A reply without a payload is ignored. Otherwise the total time in seconds is
                    // at offset 0 and the size at offset 4, both little-endian.
                    if (data == null)
                        return;
                    videoTotalTime = Packet.byteArrayToInt_Little(data, 0);
                    videoSize = Packet.byteArrayToInt_Little(data, 4);
                    Log.e("playbackActy", "videoTotalTime:" + videoTotalTime);
                    Log.e("playbackActy", "videoSize:" + videoSize);
                    Log.e("playbackActy", "videoTotalTime--:"
                            + formatTime(videoTotalTime));
                    break;
                }

                // connection lost states
                case Camera.CONNECTION_STATE_DISCONNECTED:
                case Camera.CONNECTION_STATE_UNKNOWN_DEVICE:
                case Camera.CONNECTION_STATE_WRONG_PASSWORD:
                case Camera.CONNECTION_STATE_TIMEOUT:
                case Camera.CONNECTION_STATE_CONNECT_FAILED:
                    // Any of these five states shows the disconnect toast, but only the first
                    // time.
                    if (disconnectNotified) {
                        disconnectNotified = false;
                        Toast.makeText(
                                NewPlaybackActivity.this,
                                getString(R.string.connstus_disconnect),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * Values of mediaState; only equality checks are made, so the numbers have no order.
     */
    private static final int MEDIA_STATE_STOPPED = 0;

    private static final int MEDIA_STATE_RUNNING = 1;

    private static final int MEDIA_STATE_PAUSED = 2;

    private static final int MEDIA_STATE_LOADING = 3;

    private static final int MEDIA_STATE_ENDED = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityContext = this;

        // Keeps the screen on for the whole playback and clears the flag that blocks full screen.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
        );

        setContentView(R.layout.newactivity_playback);

        // Both handlers must exist before the start command below, because the listeners and the
        // timeout post to them.
        controlHandler = new MessageHandler<>(ioCtrlCallback);
        eventHandler = new MessageHandler<>(progressCallback);

        Bundle extras = getIntent().getExtras();

        devUuid = extras != null ? extras.getString("dev_uuid") : "";
        devUid = extras != null ? extras.getString("dev_uid") : "";
        if (extras != null) {
            extras.getString("dev_nickname");
        }
        // Without extras, devUuid and devUid fall back to empty strings and the ints to -1.
        cameraChannel = extras != null ? extras.getInt("camera_channel") : -1;
        if (extras != null) {
            extras.getString("view_acc");
        }
        if (extras != null) {
            extras.getString("view_pwd");
        }
        eventType = extras != null ? extras.getInt("event_type") : -1;
        eventUuid = extras != null ? extras.getString("event_uuid") : null;
        // eventTime must be present, because later code uses it without a null check.
        eventTime = extras != null ? new AVIOCTRLDEFs.STimeDay(
                extras.getByteArray("event_time2")) : null;

        if (eventTime != null) {
            // Dropping the last three digits of the millisecond count gives whole seconds; for
            // example, 12345 ms becomes 12.
            String timeMille = String.valueOf(eventTime.getTimeInMillis());
            baseTimeSec = Long.valueOf(timeMille.substring(0,
                    timeMille.length() - 3));
        }

        // 查询对应的 camera，并获取
        for (CameraDevice c : InitCamActivity.cameraDevices) {
            if (!devUuid.equalsIgnoreCase(c.getUuid()))
                continue;
            this.camera = c;
            // Listeners are registered before prepareSession() so that callbacks raised while connecting
            // reach this activity. Only the first camera whose uuid matches, ignoring case, is
            // used.
            this.camera.TK_registerIOTCListener(iotcListener);
            this.camera.TK_setCameraListener(cameraListener);
            this.camera.TK_registerVideoDataListeners(videoDataListener);
            this.camera.prepareSession();
            break;
        }

        // Runs only when a camera matched. resumeFlag 1 forces the fresh-channel path in the start
        // reply; timeParams takes the event time, start is sent, the state becomes LOADING and the
        // timeout is armed.
        if (camera != null) {
            LogUtils.I("PlaybackNewActivity","发送播放cmd");
            resumeFlag = 1;
            timeParams = eventTime.toByteArray();
            camera.sendRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0,
                    eventTime.toByteArray());
            this.camera.TK_registerVideoDataListeners(videoDataListener);
            NewPlaybackActivity.mediaState = MEDIA_STATE_LOADING;
            controlHandler.postDelayed(playTimeoutRunnable, 20000);
        }

        // Runs after the camera lookup so the monitor is attached to that camera.
        initViews();

        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ServiceInitializer.getFolderName(this));
        if (!file.exists()) {
            try {
                // If the folder cannot be created, the failure is ignored and the snapshot path
                // below is still built inside it.
                file.mkdir();
            } catch (SecurityException e) {
            }
        }
        // The snapshot name joins devUid, cameraChannel and the event's local time, so each event
        // and channel gets its own file.
        filePath = file.getAbsolutePath() + "/" + devUid + "_" + cameraChannel + "_"+   eventTime.getLocalTime2() + ".png";

        // Runs last, so the first frames may arrive before hasPermission is decided, and snapshots
        // wait until it is true.
        initPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes both camera listeners, tells the device to stop, and stops the channel when
        // playChannel is above 0. After onPause, playChannel is already -1, so only the stop
        // command goes out.
        removeDelayRun();
        if (this.camera != null) {
            LogUtils.I("PlaybackNewActivity","onDestroy, channel = "+cameraChannel+", playChannel = "+playChannel);

            this.camera.TK_unregisterIOTCListener(iotcListener);
            this.camera
                    .TK_unregisterVideoDataListeners(videoDataListener);

            camera.sendRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP, 0,
                    eventTime.toByteArray());

            if (playChannel > 0) {
                camera.TK_stop(playChannel);
                playChannel = -1;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In landscape, back only requests sensor portrait and returns false without calling
            // super, so the activity stays open. In portrait, returnResult finishes the activity
            // and super also runs.
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                AppLog.debug("PlaybackNewActivity",
                        "==== onKeyDown SCREEN_ORIENTATION_SENSOR_PORTRAIT====");
                runOnUiThread(new Runnable() {
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                });
                return false;
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                AppLog.debug("PlaybackNewActivity",
                        "==== onKeyDown quit====");
                returnResult();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.I("PlaybackNewActivity","onPause, channel = " + cameraChannel + ", playChannel = " + playChannel+", mediaState = "+mediaState);
        // Only the IOTC listener is unregistered here; the video-data listener stays until
        // onDestroy. When a channel is open, it is stopped, the device is told to stop and
        // playChannel is reset.
        removeDelayRun();
        if (camera != null) {
            camera.TK_unregisterIOTCListener(iotcListener);

            if (playChannel >= 0) {
                camera.TK_stop(playChannel);
                camera.sendRecordPlayControl(cameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP, 0,
                        eventTime.toByteArray());
                playChannel = -1;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission of request code 100 is checked, and its result alone sets
        // hasPermission.
        if (100 == requestCode && permissions.length > 0) {
            int index = -1;
            switch (permissions[0]) {
                case "android.permission.WRITE_EXTERNAL_STORAGE":
                    index = 0;
                    break;
            }

            if (index == 0) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasPermission = true;
                } else {
                    hasPermission = false;
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers the IOTC listener removed in onPause, but sends no new start, so playback
        // after onPause begins again only from a tap or the scale.
        if (camera != null) camera.TK_registerIOTCListener(iotcListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
