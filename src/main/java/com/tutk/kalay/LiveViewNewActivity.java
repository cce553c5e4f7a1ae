package com.tutk.kalay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.helper.LiveHelper;
import com.tutk.kalay.view.roundmenu.DLRoundMenuView;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.xunfei.SpeechRecognizer;
import com.tutk.kalay.xunfei.VoiceLineView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

/**
 * Screen for a single camera channel. Device events arrive on listener callbacks and are passed to
 * uiHandler as Messages, whose what field selects the handling.
 */
public class LiveViewNewActivity extends SherlockActivity implements WifiPasswordDialog.CancelListener, View.OnTouchListener {
    /**
     * Closes this screen when run, so it can be posted to a Handler to finish the activity after a
     * delay.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            LiveViewNewActivity.this.finish();
        }
    };

    /**
     * Layout modes for the picture: one portrait mode and two landscape arrangements.
     */
    enum FrameMode {
        PORTRAIT,
        LANDSCAPE_ROW_MAJOR,
        LANDSCAPE_COL_MAJOR
    }

    private TextView frameRateText;
    private boolean isAudioEnabled;
    private TextView bitrateText;
    private String authKey;
    private ImageButton btnSnapshot;
    private TextView bpsText;
    private ImageButton recordButton;
    private TextView codecText;
    private ImageButton ptzUpButton;
    private ImageButton landTalkButton;
    private TextView cmdText;
    private ImageButton ptzDownButton;
    private ImageButton talkButton;
    private TextView durationText;
    private ImageButton ptzLeftButton;
    private ImageButton soundButton;
    private TextView errorText;
    private ImageButton ptzRightButton;
    private ImageButton landSoundButton;
    private TextView ipText;
    private ImageButton ptzUpMidButton;
    private ImageButton recordButtonLand;
    private TextView frameLossText;
    private ImageButton ptzDownMidButton;
    private ImageButton fullscreenButton;
    private TextView batteryText;
    private ImageButton ptzLeftMidButton;
    private ImageButton qvgaButtonLand;
    private TextView frameCountText;
    private ImageButton hangupButton;
    private TextView frameText;
    private ImageButton ptzLiveButton;
    private LinearLayout mainContainer;
    private ImageView btnPTZ;
    private ImageButton cameraSwitchButton;
    private VoiceLineView speechIconView;
    private ImageButton irLedButton;
    private ImageView batteryIcon;
    private RelativeLayout pictureLayout;
    private TextView sidDebugText;
    private LiveHelper liveHelper;
    private ImageView loadingImage;
    private ImageView firstImageView;
    private ImageView secondImageView;
    private Context appContext;
    private LinearLayout bottomToolbar;
    private LinearLayout landscapeToolbar;
    private LinearLayout buttonBar;
    private RelativeLayout progressLayout;
    private RelativeLayout controlBarLayout;
    private RelativeLayout overlayLayout;
    private RelativeLayout bottomBar;
    private String cameraUid;
    private RelativeLayout controlBar;
    private String deviceUid;
    private RelativeLayout cameraInfoLayout;
    private RelativeLayout bottomControlsLayout;
    private RelativeLayout portraitPtzMid;
    private RelativeLayout portraitPtzRight;
    private RelativeLayout containerLayout;
    private ProgressBar loadingBar;
    private DLRoundMenuView roundMenuView;
    private ProgressBar bufferBar;
    private ImageButton btnPhotoLandscape;
    private String channelTag;
    private ImageButton btnMicLandscape;
    private ImageButton btnQuality;
    private TextView titleText;
    private ImageButton btnFullscreen;
    private boolean isMuted;
    private int videoWidth;
    private ImageButton btnSpeech;
    private int videoHeight;
    private ImageButton btnSpeechLandscape;
    private int screenWidth;
    private int screenHeight;
    private Button minButton;
    private Button connectButton;
    private Button connectButton2;
    private TextView connectingText;
    private TextView connectingText2;
    private ElapsedTimerThread monitorThread;
    private Button retryButton;
    private TextView modeText;
    private int frameDelta;
    private LinearLayout controlsLayout;
    private TextView codecText2;
    private TextView batteryText2;
    private ScheduledExecutorService ptzExecutor;
    private TextView frameCountSlashText;
    private boolean autoPlay;
    private TextView cmdDebugText;
    private long ptzStartTime;
    private TextView elapseDebugText;
    private CameraDevice camera = null;
    private DeviceInfo2 deviceInfo = null;
    private VideoMonitor videoMonitor = null;
    private Handler uiHandler = null;
    private Handler delayHandler = null;
    private int channel = 0;
    private int frameRate = 0;
    private long bitrate = 0L;
    private int frameIndex = 0;
    private int lastFrameNo = 0;
    private int frameFlags = 0;
    private boolean isSoundToDevice = false;
    private boolean isTalking = false;
    private boolean isRecording = false;
    private boolean isSpeakerMuted = false;
    private boolean soundEnabled = false;
    private boolean isTalkStarted = false;
    private boolean isConnected = false;
    private String eventType = "";
    private String lastCapturePath = null;
    private boolean isPaused = false;
    private boolean isHwDecodeRequired = false;
    private boolean isDecoderReady = false;
    private boolean isHwDecodeReady = false;
    private boolean barsVisible = false;
    private String lastMessage = "";
    private int hwCheckCount = 0;
    private int batteryLevel = -1;
    private String channelTagText = "";
    private String connectionStatus = "";
    private boolean isRecordingActive = false;
    private boolean isBusy = false;
    private boolean isSoundStarted = false;
    private int bitrateLimit = 0;
    private boolean isPermissionGranted = false;
    private ScheduledFuture ptzUpFuture = null;
    private ScheduledFuture ptzDownFuture = null;
    private ScheduledFuture ptzLeftFuture = null;
    private ScheduledFuture ptzRightFuture = null;
    private ScheduledFuture recordFuture = null;
    String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"};
    List<String> deniedPermissions = new ArrayList<>();
    private boolean isChangingPassword = false;
    private boolean isRemoved = false;
    private long lastTouchTime = Long.MAX_VALUE;
    private boolean useAuthKey = false;
    public int frameDelayMs = 400;
    private int playState = 0;
    private int cameraIndex = 0;
    private int frameCount = 0;
    private int frameRateIndex = -1;
    private FrameMode orientation = FrameMode.PORTRAIT;
    private boolean controlsAnimated = false;

    /**
     * Callbacks from the video monitor: taps on the picture, decoder readiness and zoom level.
     */
    private InterfaceCtrl.SimpleMonitorListener monitorListener = new InterfaceCtrl.SimpleMonitorListener() {
        @Override
        public void OnClick() {
            Log.d("tutk_toco","mMonitorListener  OnClick  --- mIsInLandscape:" + controlsAnimated);
            // Taps toggle the bars only while controlsAnimated is set. Otherwise a tap does
            // nothing here.
            if (controlsAnimated) {  //mIsInLandscape
                if (barsVisible) {
                    barsVisible = false;
                    if (bottomBar != null) {
                        bottomBar.startAnimation(AnimationUtils.loadAnimation(LiveViewNewActivity.this,
                                R.anim.bottombar_slide_hide));
                        bottomBar.setVisibility(View.INVISIBLE);
                    }
                    if (controlBar != null) {
                        controlBar.startAnimation(AnimationUtils.loadAnimation(LiveViewNewActivity.this,
                                R.anim.topbar_slide_hide));
                        controlBar.setVisibility(View.GONE);
                    }
                    // Hiding the bars also collapses the landscape quality toolbar, so its button
                    // drawable and isSpeakerMuted are reset to match a closed toolbar.
                    if (landscapeToolbar.getVisibility() != View.GONE) {
                        landscapeToolbar.setVisibility(View.GONE);
                        qvgaButtonLand.setBackgroundResource(R.drawable.btn_land_qvga_switch);
                        isSpeakerMuted = false;
                    }
                } else {
                    barsVisible = true;
                    if (bottomBar != null) {
                        bottomBar.startAnimation(AnimationUtils.loadAnimation(LiveViewNewActivity.this,
                                R.anim.bottombar_slide_show));
                        bottomBar.setVisibility(View.VISIBLE);
                    }
                    if (controlBar != null) {
                        controlBar.startAnimation(AnimationUtils.loadAnimation(LiveViewNewActivity.this,
                                R.anim.topbar_slide_show));
                        controlBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public void monitorIsReady(int index, final boolean isSoftwareDecoder) {
            // The codec label is a view, so it is set through runOnUiThread. The monitor may
            // report readiness from another thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (codecText != null) {
                        codecText.setText(isSoftwareDecoder ? " SW" : " HW");
                    }
                }
            });
            initLiveUI();
            hideProgress();
        }

        @Override
        public void returnScaleLevel(float scaleLevel) {
            Logger.debug("LiveViewNewActivity", "==== initAudioFormat ==== scaleLevel = " + scaleLevel);
            // Exact float match. The picture is rescaled only when the zoom returns to exactly
            // 1.0, not at each step of a zoom.
            if (scaleLevel == 1.0f) {
                rescaleMonitor();
            }
        }
    };

    /**
     * Asks the media scanner to index the last capture so it shows up in galleries.
     * lastCapturePath must be set before this runs, because new File(null) throws
     * NullPointerException.
     */
    private Runnable delayedRefreshTask = new Runnable() {
        @Override
        public void run() {
            Logger.debug("LiveViewNewActivity", "==== delayRunRefreshImg ====");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LiveViewNewActivity.this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                            Uri.fromFile(new File(lastCapturePath))));
                }
            });
        }
    };

    /**
     * Session, channel and frame callbacks. Each one checks that the event is for this screen's
     * camera, and most also check the channel. Most only forward events while
     * NewMultiViewActivity.isPaused is true.
     */
    private InterfaceCtrl.SimpleIRegisterIOTCListener iotcListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        @Override
        public void debugChannelInfo(Camera camera, int avChannel, int resultId) {
            if (LiveViewNewActivity.this.camera == camera && NewMultiViewActivity.isPaused) {
                Message msgObj = LiveViewNewActivity.this.uiHandler.obtainMessage();
                // 95 is a fixed message code. The three debug callbacks all send it and carry no
                // data.
                msgObj.what = 95;
                LiveViewNewActivity.this.uiHandler.sendMessage(msgObj);
            }
        }

        @Override
        public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int resultId, byte[] data) {
            if (LiveViewNewActivity.this.camera == camera && NewMultiViewActivity.isPaused) {
                Message msgObj = LiveViewNewActivity.this.uiHandler.obtainMessage();
                msgObj.what = 95;
                LiveViewNewActivity.this.uiHandler.sendMessage(msgObj);
            }
        }

        @Override
        public void debugSessionInfo(Camera camera, int resultId) {
            if (LiveViewNewActivity.this.camera == camera && NewMultiViewActivity.isPaused) {
                Message msgObj = LiveViewNewActivity.this.uiHandler.obtainMessage();
                msgObj.what = 95;
                LiveViewNewActivity.this.uiHandler.sendMessage(msgObj);
            }
        }

        @Override
        public void receiveChannelInfo(Camera camera, int avChannel, int avIOCtrlMsgType) {
            // The IOCtrl message type becomes the Message what value, so the handler switches on
            // the device's own type codes.
            if (camera == LiveViewNewActivity.this.camera && avChannel == LiveViewNewActivity.this.channel && NewMultiViewActivity.isPaused) {
                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);
                Message msgObj = LiveViewNewActivity.this.uiHandler.obtainMessage();
                msgObj.what = avIOCtrlMsgType;
                msgObj.setData(bundle);
                LiveViewNewActivity.this.uiHandler.sendMessage(msgObj);
            }
        }

        @Override
        public void receiveFrameData(Camera camera, int avChannel, int mWidth, int mHeight, boolean isUpdateExtraInfo) {
            // Frame callbacks are ignored until soundEnabled is set.
            if (!LiveViewNewActivity.this.soundEnabled) {
                return;
            }
            if (LiveViewNewActivity.this.camera == camera && avChannel == LiveViewNewActivity.this.channel) {
                // The monitor is rescaled only when the reported size changes, not on every frame.
                if (mWidth != LiveViewNewActivity.this.videoWidth || mHeight != LiveViewNewActivity.this.videoHeight) {
                    LiveViewNewActivity.this.videoWidth = mWidth;
                    LiveViewNewActivity.this.videoHeight = mHeight;
                    LiveViewNewActivity.this.rescaleMonitor();
                    Logger.debug("LiveViewNewActivity", "==== receiveFrameData(Camera camera, int i, Bitmap bitmap) ==== mVideoWidth = " + LiveViewNewActivity.this.videoWidth + " mVideoHeight = " + LiveViewNewActivity.this.videoHeight);
                }
            }
        }

        @Override
        public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFormat, byte[] extraData, boolean isUpdateExtraInfo, int avFrameFlags) {
            if (!LiveViewNewActivity.this.soundEnabled) {
                return;
            }
            Logger.debug("LiveViewNewActivity", "==== receiveFrameDataForMediaCodec ==== mVideoWidth = " + LiveViewNewActivity.this.videoWidth + " VideoCodecId = " + camera.TK_getVideoCodecId(LiveViewNewActivity.this.channel));

            if (LiveViewNewActivity.this.videoMonitor != null) {

                // In the MediaCodec path the size is read from the monitor, because the callback
                // itself carries no width or height.
                if (LiveViewNewActivity.this.videoWidth != LiveViewNewActivity.this.videoMonitor.getVideoWidth()
                        || LiveViewNewActivity.this.videoHeight != LiveViewNewActivity.this.videoMonitor.getVideoHeight()) {

                    LiveViewNewActivity.this.videoWidth = LiveViewNewActivity.this.videoMonitor.getVideoWidth();
                    LiveViewNewActivity.this.videoHeight = LiveViewNewActivity.this.videoMonitor.getVideoHeight();
                    LiveViewNewActivity.this.rescaleMonitor();
                }

                // Hardware decoding counts as ready at the first frame with a nonzero size.
                // hwCheckCount only grows on frames that update the extra info. Past 5 it is only
                // logged, and it is reset to 0 once ready.
                if (LiveViewNewActivity.this.isHwDecodeRequired && !LiveViewNewActivity.this.isHwDecodeReady) {
                    if (LiveViewNewActivity.this.videoWidth == 0 || LiveViewNewActivity.this.videoHeight == 0) {
                        if (LiveViewNewActivity.this.hwCheckCount > 5) {
                            Logger.debug("LiveViewNewActivity", "==== checkForHw >5 Run ====");
                        }
                        if (isUpdateExtraInfo) {
                            LiveViewNewActivity.this.hwCheckCount++;
                        }
                    } else {
                        LiveViewNewActivity.this.isHwDecodeReady = true;
                        LiveViewNewActivity.this.hwCheckCount = 0;
                    }
                }
            }
        }

        @Override
        public void receiveFrameInfo(Camera camera, int avChannel, long bitrate, int frameRate, int onlineNumber, int frameCount, int incompleteFrameCount) {
            if (camera == LiveViewNewActivity.this.camera && avChannel == LiveViewNewActivity.this.channel && NewMultiViewActivity.isPaused) {
                // frameDelta must be computed before lastFrameNo is overwritten below. For
                // example, lastFrameNo 120 and frameCount 150 give frameDelta 30.
                LiveViewNewActivity.this.frameDelta = frameCount - LiveViewNewActivity.this.lastFrameNo;
                LiveViewNewActivity.this.frameRate = frameRate;
                LiveViewNewActivity.this.bitrate = bitrate;
                LiveViewNewActivity.this.frameIndex = onlineNumber;
                LiveViewNewActivity.this.lastFrameNo = frameCount;
                LiveViewNewActivity.this.frameFlags = incompleteFrameCount;
                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);
                Message msgObj = LiveViewNewActivity.this.uiHandler.obtainMessage();
                // 99 is the fixed code for a statistics refresh. The values are passed in fields,
                // and the bundle only carries the channel.
                msgObj.what = 99;
                msgObj.setData(bundle);
                LiveViewNewActivity.this.uiHandler.sendMessage(msgObj);
                // playState counts frame-info reports. The first poll happens on the 12th report.
                // After that the counter goes back to 6, so a poll follows every 6th report: 13th,
                // 19th, 25th and so on.
                LiveViewNewActivity.this.playState = LiveViewNewActivity.this.playState + 1;
                if (LiveViewNewActivity.this.playState >= 12) {
                    LiveViewNewActivity.this.playState = 6;
                    LiveViewNewActivity.this.camera.pollChannelInfo(LiveViewNewActivity.this.channel);
                }
            }
        }

        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
            if (LiveViewNewActivity.this.camera == camera && NewMultiViewActivity.isPaused) {
                // Any IOCtrl reply for this camera dismisses the progress indicator before the
                // data is queued.
                LiveViewNewActivity.this.hideProgress();
                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);
                // The raw reply bytes travel in the bundle under "data". The handler parses them
                // according to the what code.
                bundle.putByteArray("data", data);
                Message msgObj = LiveViewNewActivity.this.uiHandler.obtainMessage();
                msgObj.what = avIOCtrlMsgType;
                msgObj.setData(bundle);
                LiveViewNewActivity.this.uiHandler.sendMessage(msgObj);
            }
        }

        @Override
        public void receiveSessionInfo(Camera camera, int resultCode) {
            if (LiveViewNewActivity.this.camera == camera && NewMultiViewActivity.isPaused) {
                Bundle bundle = new Bundle();
                Message msgObj = LiveViewNewActivity.this.uiHandler.obtainMessage();
                // The session result code is used directly as the message what value. It shares
                // the what space with the IOCtrl types and the fixed codes 95 to 99.
                msgObj.what = resultCode;
                msgObj.setData(bundle);
                LiveViewNewActivity.this.uiHandler.sendMessage(msgObj);
            }
        }

        @Override
        public void retStartChannel(Camera camera, int avChannel, int ret) {
            if (LiveViewNewActivity.this.camera == camera && NewMultiViewActivity.isPaused) {
                Bundle bundle = new Bundle();
                // 97 carries the start-channel result under "ret".
                bundle.putInt("ret", ret);
                Message msgObj = LiveViewNewActivity.this.uiHandler.obtainMessage();
                msgObj.what = 97;
                msgObj.setData(bundle);
                LiveViewNewActivity.this.uiHandler.sendMessage(msgObj);
            }
        }

        @Override
        public void retStartListen(Camera camera, int avChannel, Boolean listenRet) {
            if (LiveViewNewActivity.this.camera == camera && NewMultiViewActivity.isPaused) {
                Bundle bundle = new Bundle();
                // 96 carries the start-listen result under "listenRet".
                bundle.putBoolean("listenRet", listenRet);
                Message msgObj = LiveViewNewActivity.this.uiHandler.obtainMessage();
                msgObj.what = 96;
                msgObj.setData(bundle);
                LiveViewNewActivity.this.uiHandler.sendMessage(msgObj);
            }
        }
    };

    // Long press on the talk button: stops an ongoing talk, then starts voice input
    private View.OnLongClickListener talkLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // On API 23 and above, a missing permission ends the gesture. Returning true still
            // consumes the long press, so no normal click follows.
            if (Build.VERSION.SDK_INT >= 23 && !PermissionUtils.checkPermissions(LiveViewNewActivity.this)) {
                return true;
            }
            boolean wasTalking = LiveViewNewActivity.this.isTalking;
            int callOnRes = R.drawable.btn_call_on_switch;
            // An ongoing talk is stopped first, so voice input never runs while sound is being
            // sent to the device.
            if (wasTalking) {
                LiveViewNewActivity.this.loadingBar.setVisibility(View.GONE);
                if (LiveViewNewActivity.this.deviceInfo.talkMode == 0) {
                    LiveViewNewActivity.this.isSoundToDevice = false;
                    LiveViewNewActivity.this.camera.TK_stopSoundToDevice(LiveViewNewActivity.this.channel);
                }
                LiveViewNewActivity.this.isTalking = false;
                LiveViewNewActivity.this.isTalkStarted = false;
                LiveViewNewActivity.this.camera.TK_stopSoundToDevice(LiveViewNewActivity.this.channel);
                LiveViewNewActivity.this.talkButton.setBackgroundResource(R.drawable.btn_call_on_switch);
                LiveViewNewActivity.this.talkButton.setEnabled(true);
            }
            // isTalking is false on every path that reaches this line, so both the portrait and
            // landscape talk buttons show their idle drawables.
            LiveViewNewActivity.this.talkButton.setBackgroundResource(LiveViewNewActivity.this.isTalking
                    ? R.drawable.btn_lv_talking_h : callOnRes);
            LiveViewNewActivity.this.landTalkButton.setBackgroundResource(LiveViewNewActivity.this.isTalking
                    ? R.drawable.btn_lv_talking_s_h
                    : R.drawable.btn_land_call_on_switch);
            // The recognizer is created on first use and then kept. Its listener is attached only
            // once, at creation.
            if (LiveViewNewActivity.this.speechRecognizer == null) {
                LiveViewNewActivity.this.speechRecognizer = new SpeechRecognizer(LiveViewNewActivity.this);
                LiveViewNewActivity.this.speechRecognizer.setListener(LiveViewNewActivity.this.speechListener);
            }
            LiveViewNewActivity.this.startVoiceRecognition();
            return true;
        }
    };

    private boolean isVoiceStarted = false;
    private SpeechRecognizer speechRecognizer = null;
}
