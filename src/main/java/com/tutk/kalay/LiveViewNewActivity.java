package com.tutk.kalay;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.actionbarsherlock.app.SherlockActivity;
import com.melvirex.cn.PushRegistry;
import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.St_SInfo;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.helper.LiveHelper;
import com.tutk.kalay.ota.ExecutorHelper;
import com.tutk.kalay.ota.MessageHandler;
import com.tutk.kalay.view.roundmenu.DLRoundMenuView;
import com.tutk.kalay.view.roundmenu.OnMenuClickListener;
import com.tutk.kalay.view.roundmenu.OnMenuLongClickListener;
import com.tutk.kalay.xunfei.SpeechRecognizer;
import com.tutk.kalay.xunfei.VoiceLineView;
import com.tutk.utils.LogUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * WifiPasswordDialog reports the user's answer to the weak-password prompt through onModify and
 * cancel. The activity is also the touch listener for the four landscape PTZ arrows, which onTouch
 * handles.
 */
public class LiveViewNewActivity extends SherlockActivity implements WifiPasswordDialog.ModifyPasswordListener, View.OnTouchListener {

    /**
     * saveSnapshotAndExit posts this on uiHandler with a 1 s delay, so the screen closes even when
     * no snapshot completion comes back. cancelFinishRun removes it when message 98 finishes the
     * activity first.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            LiveViewNewActivity.this.finish();
        }
    };

    /**
     * Set by rescaleMonitor. It is PORTRAIT when the display is at least as tall as it is wide,
     * and one of the two landscape modes otherwise. onKeyDown and onPause use it to decide whether
     * Back or a pause must first request portrait.
     */
    enum FrameMode {
        PORTRAIT,
        LANDSCAPE_ROW_MAJOR,
        LANDSCAPE_COL_MAJOR
    }

    /**
     * True while the runtime permission request from requestStoragePermissions is outstanding.
     * onPause returns early in that state, so the system permission dialog does not stop the
     * stream or reset the sound and talk flags.
     */
    private boolean requestingPermissions;
    /**
     * Read from Prefs under the device UID plus "_auth_key_value". Every reconnect made while
     * useAuthKey is true passes it as the fourth TK_connect argument.
     */
    private String authKey;
    private ImageButton ptzUpMidButton;
    private ImageButton ptzDownMidButton;
    private ImageButton ptzLeftMidButton;
    private LinearLayout mainContainer;
    private ImageView btnPTZ;
    private VoiceLineView speechIconView;
    private LiveHelper liveHelper;
    private ImageView secondImageView;
    private Context appContext;
    private RelativeLayout overlayLayout;
    private RelativeLayout bottomControlsLayout;
    private RelativeLayout containerLayout;
    /**
     * Prefs key for the skip-password-check flag. initFromBundle sets it to deviceUid. onModify
     * and cancel store TRUE under it, so the weak-password prompt is not shown again for that
     * device.
     */
    private String channelTag;
    private boolean isMuted;
    /**
     * Last known video size. Both frame callbacks update it and call rescaleMonitor when it
     * changes. changeVideoQuality ignores a request while width and height are both still 0.
     */
    private int videoWidth;
    private int videoHeight;
    private int screenWidth;
    private int screenHeight;
    private TextView connectingText2;
    /**
     * Recording timer. loadingListener starts it once a recording has begun, and stopRecordingUi
     * stops it. Each new recording replaces the reference.
     */
    private ElapsedTimerThread monitorThread;
    private Button retryButton;
    /**
     * Number of frames counted between the last two receiveFrameInfo calls. For example, a frame
     * count going from 120 to 150 stores 30.
     */
    private int frameDelta;
    private LinearLayout controlsLayout;
    private TextView batteryText2;
    /**
     * Scheduled pool that sendPtzCommand creates on demand for repeating moves. It is shut down
     * and set to null when a held arrow is released or the round menu reports the end of a long
     * press, so the next repeat gets a fresh pool.
     */
    private ScheduledExecutorService ptzExecutor;
    private boolean autoPlay;
    private long ptzStartTime;
    private TextView elapseDebugText;
    /**
     * Shared camera that initFromBundle finds in InitCamActivity.cameraDevices by UID and UUID. It
     * stays null when nothing matches, and the paths that check for null then do nothing.
     */
    private CameraDevice camera = null;
    private VideoMonitor videoMonitor = null;
    /**
     * Built in onCreate around cameraEventListener. Camera callbacks, the PTZ hold message 101 and
     * the delayed media-scan and finish runnables all go through it, and the cancel helpers remove
     * their posts from it.
     */
    private Handler uiHandler = null;
    private Handler delayHandler = null;
    private int channel = 0;
    private int frameRate = 0;
    private long bitrate = 0L;
    private int onlineNumber = 0;
    /**
     * Frame count from the previous receiveFrameInfo. It is kept to compute frameDelta and is
     * shown in the frame count readout of message 99.
     */
    private int lastFrameNo = 0;
    private int incompleteFrameCount = 0;
    private boolean isSoundToDevice = false;
    private boolean isTalking = false;
    private boolean isRecording = false;
    private boolean isSpeakerMuted = false;
    private boolean soundEnabled = false;
    private boolean isTalkStarted = false;
    private boolean isConnected = false;
    /**
     * Event type from the launch intent or a new intent; it is empty for a normal open. In
     * initFromBundle, "2000" turns sound and talk on for a device with deviceType 1 and forces a
     * reconnect for other device types. onResume also turns both on for "2000" when echoCancelMode
     * is 1.
     */
    private String eventType = "";
    /**
     * Path of the latest snapshot, recording thumbnail or exit thumbnail. delayedRefreshTask and
     * snapshotListener scan whatever path was stored last, so a second capture made before the
     * scan runs replaces the first path.
     */
    private String lastCapturePath = null;
    private boolean isPaused = false;
    /**
     * True from initLiveUI until deinitLiveUI. It stops initLiveUI from running twice and gates
     * the hardware-decode check in receiveFrameDataForMediaCodec. While it is false,
     * updateToolbarVisibility keeps the controls disabled.
     */
    private boolean liveUiInitialized = false;
    /**
     * Set in initFromBundle when the event type calls for a fresh connection. A true value skips
     * the session reuse test there.
     */
    private boolean forceReconnect = false;
    /**
     * Set once receiveFrameDataForMediaCodec sees a non-zero video size after the live UI is up.
     * Until then, hwCheckCount counts the frames that update extra info.
     */
    private boolean isHwDecodeReady = false;
    /**
     * Whether the landscape top and bottom bars are shown. Monitor taps flip it,
     * setupLandscapeLayout sets it true, and opening the quality panel in landscape sets it false.
     */
    private boolean barsVisible = false;
    /**
     * New password sent with changePassword. It is applied to deviceInfo and the database only
     * when the 819 reply reports 0; a failed reply restores it from savedPassword.
     */
    private String pendingPassword = "";
    private int hwCheckCount = 0;
    /**
     * Battery code taken from byte 4 of the 20490 reply. -1 means none has arrived yet, and
     * setBatteryLevel ignores negative values, so no icon is set before then.
     */
    private int batteryLevel = -1;
    private String channelTagText = "";
    /**
     * When true, message 2 starts the stream without the password-strength check. It is read from
     * Prefs under channelTag and becomes true once the user answers the weak-password prompt,
     * whichever answer they give.
     */
    private boolean skipPasswordCheck = false;
    /**
     * Set by saveSnapshotAndExit while the exit thumbnail is being taken. Message 98 then finishes
     * the screen instead of showing the snapshot tip.
     */
    private boolean isBusy = false;
    private boolean isSoundStarted = false;
    /**
     * Status LED state, 0 or 1, taken from the 20490 reply or set by the status LED button.
     */
    private int statusLed = 0;
    /**
     * While this is false, tapping the live area checks the view password before restarting the
     * stream. cancel uses TK_startShowWithYUV only when it is true and isSoundStarted is false.
     */
    private boolean isPermissionGranted = false;
    private ScheduledFuture ptzUpFuture = null;
    private ScheduledFuture ptzDownFuture = null;
    private ScheduledFuture ptzLeftFuture = null;
    private ScheduledFuture ptzRightFuture = null;
    private ScheduledFuture recordFuture = null;
    String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"};
    List<String> deniedPermissions = new ArrayList<>();
    /**
     * Set only after changePassword has been sent, so an 819 reply is acted on only when this
     * screen asked for the change. onModify clears it when the dialog opens.
     */
    private boolean isChangingPassword = false;
    private boolean isRemoved = false;
    /**
     * Read from Prefs under the device UID plus "_auth_key". When true, the reconnects from the
     * password paths, message 10 and the live-area tap pass authKey. The reconnect in
     * initFromBundle never passes it.
     */
    private boolean useAuthKey = false;
    /**
     * Counter that each matching receiveFrameInfo increases; initFromBundle resets it to
     * PLAY_STATE_PLAYING (0). On reaching 12 it drops back to 6 and requests the status LED, so
     * the first request comes after 12 frame reports and later ones come every 6.
     */
    private int playState = 0;
    private int cameraIndex = 0;
    private int frameCount = 0;
    private FrameMode orientation = FrameMode.PORTRAIT;
    /**
     * True while the landscape layout is applied. Only setupLandscapeLayout and
     * setupPortraitLayout write it. It picks the control set in updateToolbarVisibility and makes
     * monitor taps toggle the bars.
     */
    private boolean inLandscapeLayout = false;

    /**
     * Callbacks from the VideoMonitor, registered in setupViewInPortraitLayout. They report taps,
     * decoder readiness and pinch scale changes.
     */
    private InterfaceCtrl.SimpleMonitorListener monitorListener = new InterfaceCtrl.SimpleMonitorListener() {
        @Override
        public void OnClick() {
            Log.d("tutk_toco","mMonitorListener  OnClick  --- mIsInLandscape:" + inLandscapeLayout);
            // Taps toggle the bars only while inLandscapeLayout is set. Otherwise a tap does
            // nothing here.
            if (inLandscapeLayout) {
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
                    // drawable and qvgaVisible are reset to match a closed toolbar.
                    if (landscapeToolbar.getVisibility() != View.GONE) {
                        landscapeToolbar.setVisibility(View.GONE);
                        qvgaButtonLand.setBackgroundResource(R.drawable.btn_land_qvga_switch);
                        qvgaVisible = false;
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

        // The decoder label is set on the UI thread. initLiveUI then enables the controls once per
        // connection, and the buffering bar is hidden.
        @Override
        public void monitorIsReady(int index, final boolean isSoftwareDecoder) {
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

        // Only a scale level of exactly 1.0 calls rescaleMonitor, which sizes the monitor again
        // for the current video; any other level changes nothing here.
        @Override
        public void returnScaleLevel(float scaleLevel) {
            AppLog.debug("LiveViewNewActivity", "==== initAudioFormat ==== scaleLevel = " + scaleLevel);
            if (scaleLevel == 1.0f) {
                rescaleMonitor();
            }
        }
    };

    /**
     * Broadcasts a media scan request for lastCapturePath on the UI thread. It is posted 100 ms
     * after a recording stops and 1 s after a snapshot is requested, and cancelRefreshImgRun drops
     * any earlier post before each new one.
     */
    private Runnable delayedRefreshTask = new Runnable() {
        @Override
        public void run() {
            AppLog.debug("LiveViewNewActivity", "==== delayRunRefreshImg ====");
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
     * NewMultiViewActivity.isCallbackBlocked is true.
     */
    private InterfaceCtrl.SimpleIRegisterIOTCListener iotcListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        // The three debug callbacks only post message 95, which refreshes the SID and command
        // readouts from fields of the camera.
        @Override
        public void debugChannelInfo(Camera camera, int avChannel, int resultId) {
            if (LiveViewNewActivity.this.camera == camera && NewMultiViewActivity.isCallbackBlocked) {
                Message msgObj = LiveViewNewActivity.this.uiHandler.obtainMessage();
                msgObj.what = 95;
                LiveViewNewActivity.this.uiHandler.sendMessage(msgObj);
            }
        }

        @Override
        public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int resultId, byte[] data) {
            if (LiveViewNewActivity.this.camera == camera && NewMultiViewActivity.isCallbackBlocked) {
                Message msgObj = LiveViewNewActivity.this.uiHandler.obtainMessage();
                msgObj.what = 95;
                LiveViewNewActivity.this.uiHandler.sendMessage(msgObj);
            }
        }

        @Override
        public void debugSessionInfo(Camera camera, int resultId) {
            if (LiveViewNewActivity.this.camera == camera && NewMultiViewActivity.isCallbackBlocked) {
                Message msgObj = LiveViewNewActivity.this.uiHandler.obtainMessage();
                msgObj.what = 95;
                LiveViewNewActivity.this.uiHandler.sendMessage(msgObj);
            }
        }

        // The third argument becomes msg.what, so channel status codes go through the same switch
        // cases as session codes. avChannel is added to the bundle so that message 2 can check the
        // channel.
        @Override
        public void receiveChannelInfo(Camera camera, int avChannel, int avIOCtrlMsgType) {
            if (camera == LiveViewNewActivity.this.camera && avChannel == LiveViewNewActivity.this.channel && NewMultiViewActivity.isCallbackBlocked) {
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
            // Frame callbacks are ignored while the live view is not showing.
            if (!LiveViewNewActivity.this.camera.isInLive) {
                return;
            }
            // A change in either dimension stores the new size and refits the monitor. For
            // example, a stream moving from 1280x720 to 1920x1080 calls rescaleMonitor once, and
            // later frames of the same size call nothing.
            if (LiveViewNewActivity.this.camera == camera && avChannel == LiveViewNewActivity.this.channel) {
                if (mWidth != LiveViewNewActivity.this.videoWidth || mHeight != LiveViewNewActivity.this.videoHeight) {
                    LiveViewNewActivity.this.videoWidth = mWidth;
                    LiveViewNewActivity.this.videoHeight = mHeight;
                    LiveViewNewActivity.this.rescaleMonitor();
                    AppLog.debug("LiveViewNewActivity", "==== receiveFrameData(Camera camera, int i, Bitmap bitmap) ==== mVideoWidth = " + LiveViewNewActivity.this.videoWidth + " mVideoHeight = " + LiveViewNewActivity.this.videoHeight);
                }
            }
        }

        @Override
        public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFormat, byte[] extraData, boolean isUpdateExtraInfo, int avFrameFlags) {
            if (!LiveViewNewActivity.this.camera.isInLive) {
                return;
            }
            AppLog.debug("LiveViewNewActivity", "==== receiveFrameDataForMediaCodec ==== mVideoWidth = " + LiveViewNewActivity.this.videoWidth + " VideoCodecId = " + camera.TK_getVideoCodecId(LiveViewNewActivity.this.channel));

            // On this path the size is read back from the monitor rather than taken from the
            // callback. Any difference from the stored size refits the layout.
            if (LiveViewNewActivity.this.videoMonitor != null) {

                if (LiveViewNewActivity.this.videoWidth != LiveViewNewActivity.this.videoMonitor.getVideoWidth()
                        || LiveViewNewActivity.this.videoHeight != LiveViewNewActivity.this.videoMonitor.getVideoHeight()) {

                    LiveViewNewActivity.this.videoWidth = LiveViewNewActivity.this.videoMonitor.getVideoWidth();
                    LiveViewNewActivity.this.videoHeight = LiveViewNewActivity.this.videoMonitor.getVideoHeight();
                    LiveViewNewActivity.this.rescaleMonitor();
                }

                // After the live UI is up, and until a non-zero size appears, each frame with
                // isUpdateExtraInfo adds to hwCheckCount; past 5, only a log line is written. A
                // non-zero size marks isHwDecodeReady and resets the count.
                if (LiveViewNewActivity.this.liveUiInitialized && !LiveViewNewActivity.this.isHwDecodeReady) {
                    if (LiveViewNewActivity.this.videoWidth == 0 || LiveViewNewActivity.this.videoHeight == 0) {
                        if (LiveViewNewActivity.this.hwCheckCount > 5) {
                            AppLog.debug("LiveViewNewActivity", "==== checkForHw >5 Run ====");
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
            if (camera == LiveViewNewActivity.this.camera && avChannel == LiveViewNewActivity.this.channel && NewMultiViewActivity.isCallbackBlocked) {
                LiveViewNewActivity.this.frameDelta = frameCount - LiveViewNewActivity.this.lastFrameNo;
                LiveViewNewActivity.this.frameRate = frameRate;
                LiveViewNewActivity.this.bitrate = bitrate;
                LiveViewNewActivity.this.onlineNumber = onlineNumber;
                LiveViewNewActivity.this.lastFrameNo = frameCount;
                LiveViewNewActivity.this.incompleteFrameCount = incompleteFrameCount;
                // Message 99 refreshes the debug readouts. After a quality change it may also
                // restart sound to the phone.
                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);
                Message msgObj = LiveViewNewActivity.this.uiHandler.obtainMessage();
                msgObj.what = 99;
                msgObj.setData(bundle);
                LiveViewNewActivity.this.uiHandler.sendMessage(msgObj);
                LiveViewNewActivity.this.playState = LiveViewNewActivity.this.playState + 1;
                if (LiveViewNewActivity.this.playState >= 12) {
                    LiveViewNewActivity.this.playState = 6;
                    LiveViewNewActivity.this.camera.requestStatusLed(LiveViewNewActivity.this.channel);
                }
            }
        }

        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
            if (LiveViewNewActivity.this.camera == camera && NewMultiViewActivity.isCallbackBlocked) {
                // Any IO control reply for this camera hides the buffering bar first. The raw
                // payload travels in the bundle as "data" for the switch to parse, with no channel
                // check here.
                LiveViewNewActivity.this.hideProgress();
                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);
                bundle.putByteArray("data", data);
                Message msgObj = LiveViewNewActivity.this.uiHandler.obtainMessage();
                msgObj.what = avIOCtrlMsgType;
                msgObj.setData(bundle);
                LiveViewNewActivity.this.uiHandler.sendMessage(msgObj);
            }
        }

        @Override
        public void receiveSessionInfo(Camera camera, int resultCode) {
            if (LiveViewNewActivity.this.camera == camera && NewMultiViewActivity.isCallbackBlocked) {
                // The bundle stays empty, so handlers read avChannel as 0. With channel 0, a
                // message 2 from this path still passes its channel check.
                Bundle bundle = new Bundle();
                Message msgObj = LiveViewNewActivity.this.uiHandler.obtainMessage();
                msgObj.what = resultCode;
                msgObj.setData(bundle);
                LiveViewNewActivity.this.uiHandler.sendMessage(msgObj);
            }
        }

        @Override
        public void retStartChannel(Camera camera, int avChannel, int ret) {
            if (LiveViewNewActivity.this.camera == camera && NewMultiViewActivity.isCallbackBlocked) {
                Bundle bundle = new Bundle();
                bundle.putInt("ret", ret);
                Message msgObj = LiveViewNewActivity.this.uiHandler.obtainMessage();
                // cameraEventListener only logs messages 97 and 96.
                msgObj.what = 97;
                msgObj.setData(bundle);
                LiveViewNewActivity.this.uiHandler.sendMessage(msgObj);
            }
        }

        @Override
        public void retStartListen(Camera camera, int avChannel, Boolean listenRet) {
            if (LiveViewNewActivity.this.camera == camera && NewMultiViewActivity.isCallbackBlocked) {
                Bundle bundle = new Bundle();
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
            // On API 23 and later, a missing audio permission consumes the long press without
            // starting recognition.
            if (Build.VERSION.SDK_INT >= 23 && !AppUtils.checkAudioPermission(LiveViewNewActivity.this)) {
                return true;
            }
            boolean wasTalking = LiveViewNewActivity.this.isTalking;
            int callOnRes = R.drawable.btn_call_on_switch;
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
            // isTalking is false at this point whether or not talk was on, so both talk buttons
            // show their idle images before the recognizer overlay opens.
            LiveViewNewActivity.this.talkButton.setBackgroundResource(LiveViewNewActivity.this.isTalking
                    ? R.drawable.btn_lv_talking_h : callOnRes);
            LiveViewNewActivity.this.talkButtonLand.setBackgroundResource(LiveViewNewActivity.this.isTalking
                    ? R.drawable.btn_lv_talking_s_h
                    : R.drawable.btn_land_call_on_switch);
            // The recognizer is created on the first long press and reused afterwards; onDestroy
            // releases it.
            if (LiveViewNewActivity.this.speechRecognizer == null) {
                LiveViewNewActivity.this.speechRecognizer = new SpeechRecognizer(LiveViewNewActivity.this);
                LiveViewNewActivity.this.speechRecognizer.setListener(LiveViewNewActivity.this.speechListener);
            }
            LiveViewNewActivity.this.startVoiceRecognition();
            return true;
        }
    };

    /**
     * True between startVoiceRecognition and enableControls. onPause calls enableControls only
     * when it is set.
     */
    private boolean isVoiceStarted = false;
    private SpeechRecognizer speechRecognizer = null;



    private ElapsedTimerThread h264Timer;
    private boolean isPaused2 = false;
    private int audioStatus = 0;

    private ImageView previewImage;


    /**
     * Callbacks from speech recognition. onLeft, onRight, onUp and onDown each send one PTZ command pair.
     * onResult shows recognizer text, onSpeechState switches audio around recognition, and onError restores the controls.
     */
    private SpeechRecognizer.SpeechListener speechListener = new SpeechRecognizer.SpeechListener() {

        @Override
        public void onLeft() {
            // Each direction sends the same PTZ packet twice, on deviceInfo.channelIndex, with the
            // second one 100 ms later through ExecutorHelper. A missing camera or a negative
            // channel index sends nothing. onUp, onDown, onLeft and onRight use commands 1, 2, 3
            // and 6, the same values as the touch arrows.
            if (camera != null && deviceInfo.channelIndex >= 0) {
                Log.d("SpeechRecognition", "  AVIOCTRL_PTZ_LEFT");
                camera.TK_sendIOCtrlToChannel(deviceInfo.channelIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 3, (byte) 0x26, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                ExecutorHelper.schedule(new Runnable() {
                    @Override
                    public void run() {
                        camera.TK_sendIOCtrlToChannel(
                                deviceInfo.channelIndex,
                                AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
                                AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 3, (byte) 0x26, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                    }
                }, 100L);
            }
        }

        @Override
        public void onRight() {
            if (camera != null && deviceInfo.channelIndex >= 0) {
                Log.d("SpeechRecognition", "  AVIOCTRL_PTZ_RIGHT");
                camera.TK_sendIOCtrlToChannel(deviceInfo.channelIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 6, (byte) 0x26, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                ExecutorHelper.schedule(new Runnable() {
                    @Override
                    public void run() {
                        camera.TK_sendIOCtrlToChannel(
                                deviceInfo.channelIndex,
                                AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
                                AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 6, (byte) 0x26, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                    }
                }, 100L);
            }
        }

        @Override
        public void onResult(final String s) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (errorText != null) errorText.setText(s);
                }
            });
        }

        @Override
        public void onSpeechState(boolean isFinished) {
            // When recognition ends and sound was on, talk is dropped for talkMode 0, listening
            // restarts through setSoundState, and both talk buttons are redrawn. When recognition
            // starts, sound to the phone is stopped if it was on.
            if (isFinished) {
                if (soundEnabled) {
                    if (deviceInfo.talkMode == 0) {
                        isTalking = false;
                        camera.TK_stopSoundToDevice(channel);
                        talkButton.setBackgroundResource(R.drawable.btn_call_on_switch);
                    }
                    setSoundState(camera, channel, soundEnabled);
                    talkButton.setBackgroundResource(isTalking ? R.drawable.btn_lv_talking_h : R.drawable.btn_call_on_switch);

                    // 横屏 >> 通话
                    talkButtonLand.setBackgroundResource(isTalking ? R.drawable.btn_lv_talking_s_h : R.drawable.btn_land_call_on_switch);
                }
            } else {
                if (soundEnabled) {
                    camera.TK_stopSoundToPhone(channel);
                }
            }
        }

        @Override
        public void onUp() {
            if (camera != null && deviceInfo.channelIndex >= 0) {
                Log.d("SpeechRecognition", "  AVIOCTRL_PTZ_UP");
                camera.TK_sendIOCtrlToChannel(deviceInfo.channelIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 1, (byte) 0x26, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                ExecutorHelper.schedule(new Runnable() {
                    @Override
                    public void run() {
                        camera.TK_sendIOCtrlToChannel(
                                deviceInfo.channelIndex,
                                AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
                                AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 1, (byte) 0x26, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                    }
                }, 100L);
            }
        }

        // Closes the overlay and re-enables the portrait controls in the same way as
        // enableControls, but it neither pauses the recognizer nor clears isVoiceStarted.
        @Override
        public void onError() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    controlBarLayout.setVisibility(View.GONE);
                    if (errorText != null) errorText.setText("");

                    recordButton.setEnabled(true);
                    soundButton.setEnabled(true);
                    talkButton.setEnabled(true);
                    snapshotButton.setEnabled(true);

                    btnPhotoLandscape.setEnabled(true);
                    qvgaButton.setEnabled(true);
                    eventListButton.setEnabled(true);
                    settingsButton.setEnabled(true);
                    irLedButtonPortrait.setEnabled(true);
                    statusLedButton.setEnabled(true);
                    flipButton.setEnabled(true);
                }
            });

        }

        @Override
        public void onDown() {
            if (camera != null && deviceInfo.channelIndex >= 0) {
                Log.d("SpeechRecognition", "    AVIOCTRL_PTZ_DOWN ");
                camera.TK_sendIOCtrlToChannel(deviceInfo.channelIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 2, (byte) 0x26, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                ExecutorHelper.schedule(new Runnable() {
                    @Override
                    public void run() {
                        camera.TK_sendIOCtrlToChannel(
                                deviceInfo.channelIndex,
                                AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
                                AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 2, (byte) 0x26, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                    }
                }, 100L);
            }
        }

        // Shows the recognizer's volume level on the speech icon, touching the view on the UI
        // thread.
        @Override
        public void onVolumeChanged(final int volume, byte[] bytes) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    speechIconView.setVolume(volume);
                }
            });
        }
    };

    /**
     * Runs for message 0 on eventHandler. The recording task sends that message after
     * TK_startRecordingForChannel succeeds, so the elapsed-time view and timer appear only for a
     * recording that actually started.
     */
    private MessageHandler.MessageCallback loadingListener = new MessageHandler.MessageCallback() {
        @Override
        public void handleMessage(Message msg) {
            loadingBar.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            // Every load message starts a new ElapsedTimerThread and replaces the monitorThread
            // reference.
            monitorThread = new ElapsedTimerThread();
            monitorThread.start();
        }
    };

	private ImageButton landSwitchButton;
	private LinearLayout toolLayout;
	private ExecutorHelper executorHelper;
	private ImageView snapshotPreview;
	private ImageView noSignalImage;
	private String deviceUuid;
	private ImageButton extraButton;
	private TextView statusText;
	private WorkerThread workerThread;
	private TextView onlineText;
	private LinearLayout onlineLayout;




	private Handler eventHandler = null;


	private boolean qvgaVisible = false;
	private boolean isSnapshotPending = false;

	/**
	 * Localized status text. It is compared with the connstus strings to decide what taps and
	 * updates do, and it starts from the "conn_status" extra.
	 */
	private String connectionStatus = "";
	/**
	 * -1 until a quality is chosen or read from an 803 reply. 1, 3 and 5 are the MAX, MID and MIN
	 * levels.
	 */
	private int videoQuality = -1;
	private String oldPassword = "";
	/**
	 * Last flip state. The flip button cycles it, and an 883 reply overwrites it with the device's
	 * mode byte.
	 */
	private int flipMode = 0;
	/**
	 * Pending hideQvgaRunnable; refreshQvgaState cancels it.
	 */
	private ScheduledFuture qvgaFuture = null;
	/**
	 * useYuv and useRgb choose the show call when the live area is tapped. When both are false,
	 * TK_startShow is used.
	 */
	private boolean useYuv = false;
	private boolean useRgb = false;
	/**
	 * Passed as the last argument of TK_startRecordingForChannel.
	 */
	private long maxRecordTime = Long.MAX_VALUE;
	private int statusLedState = 0;
	private int irLedState = 0;
	private boolean isLandscape = false;

	/**
	 * Shared click handler in which each portrait button and its landscape twin share a case.
	 * bundle and intentActivity are created on every click, but only the event list, settings and
	 * Wi-Fi cases fill and use them.
	 */
	private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			Intent intentActivity = new Intent();
			switch (v.getId()) {
			case R.id.bar_text:
			case R.id.tvTitle:
				// Rename dialog. An empty name shows an error and keeps the dialog open. A name
				// equal to the current one, ignoring case, is not saved. Any other name updates
				// the title, deviceInfo and the database row before the dialog closes.
				if (deviceInfo != null) {
					final AlertDialog alertDialog = new AlertDialog.Builder(
							new ContextThemeWrapper(LiveViewNewActivity.this,
									R.style.HoloAlertDialog)).create();

					alertDialog.setIcon(android.R.drawable.ic_menu_more);

					LayoutInflater factory = alertDialog.getLayoutInflater();

					View layout = factory.inflate(R.layout.modify_dev_name,
							null);

					alertDialog.setView(layout);

					TextView title = (TextView) layout
							.findViewById(R.id.txt_titiletip);
					title.setText(getText(R.string.txtName));

					final EditText edittext = (EditText) layout
							.findViewById(R.id.edtText);
					Button btnConfirm = (Button) layout
							.findViewById(R.id.btnOK);
					Button btnCancel = (Button) layout
							.findViewById(R.id.btnCancel);

					btnConfirm.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							String strName = edittext.getText().toString();
							if (strName.length() == 0) {
								MessageDialog mDialog = new MessageDialog(
										LiveViewNewActivity.this,
										LiveViewNewActivity.this
												.getText(
														R.string.tips_all_field_can_not_empty)
												.toString(),
										getText(R.string.ok).toString());
								mDialog.setCanceledOnTouchOutside(false);
								Window window = mDialog.getWindow();
								window.setWindowAnimations(R.style.setting_dailog_animstyle);
								mDialog.show();
								if (!edittext.isFocused()) {
									edittext.requestFocus();
									mDialog.dismiss();
								}

								return;
							}

							if (!strName
									.equalsIgnoreCase(deviceInfo.nickname)) {
								titleText.setText(strName);
								deviceInfo.nickname = strName;

								DatabaseHelper dbHelper = new DatabaseHelper(
										LiveViewNewActivity.this);
								dbHelper.updateDevice(deviceInfo.dbId,
										deviceInfo.uid, deviceInfo.nickname,
										"", "", deviceInfo.viewAccount,
										deviceInfo.viewPassword,
										deviceInfo.eventNotification,
										deviceInfo.channelIndex);
							}
							alertDialog.dismiss();
						}
					});

					btnCancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});

					alertDialog.show();
				}
				return;

			case R.id.btnSound:
			case R.id.btn_sound:
				hideQvgaUi();
				// With sound on, a tap stops it and, for talkMode 0, also ends talk. With sound
				// off, talkMode 0 first ends talk so that listening and talking are not both on in
				// that mode; setSoundState then starts audio and sets the icons.
				if (soundEnabled) {
					camera.TK_stopSoundToPhone(channel);
					soundEnabled = false;

					if (deviceInfo.talkMode == 0) {
						camera.TK_stopSoundToDevice(channel);
						isTalking = false;
					}

					landSoundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
					soundButton
							.setBackgroundResource(R.drawable.btn_tb_sound_switch);
				} else {
					if (deviceInfo.talkMode == 0) {
						isTalking = false;
						camera.TK_stopSoundToDevice(channel);
						talkButton
								.setBackgroundResource((isTalking ? R.drawable.btn_lv_talking_h
										: R.drawable.btn_call_on_switch));

						talkButtonLand
								.setBackgroundResource((isTalking ? R.drawable.btn_lv_talking_s_h
										: R.drawable.btn_land_call_on_switch));
					}
					soundEnabled = true;
					setSoundState(camera, channel, soundEnabled);

				}
				return;
			case R.id.btn_ptz:
			case R.id.btn_lv_ptz:
				togglePtzVisibility();
				return;
			case R.id.btnMAX:
				// Each quality button sets isSnapshotPending and stops sound to the phone before the change.
				// MAX, MID and MIN map to 1, 3 and 5.
				isSnapshotPending = true;
				camera.TK_stopSoundToPhone(channel);
				videoQuality = 1;
				changeVideoQuality(videoQuality);
				hideQvgaUi();
				return;

			case R.id.btnMID:
				isSnapshotPending = true;
				camera.TK_stopSoundToPhone(channel);
				videoQuality = 3;
				changeVideoQuality(videoQuality);
				hideQvgaUi();
				return;

			case R.id.btnMIN:
				isSnapshotPending = true;
				camera.TK_stopSoundToPhone(channel);
				videoQuality = 5;
				changeVideoQuality(videoQuality);
				hideQvgaUi();
				return;

			case R.id.buttonQVGA:
			case R.id.button_QVGA:
				// Opening the quality panel hides the landscape bars, shows the panel and arms
				// hideQvgaRunnable for 2 s. refreshQvgaState first cancels any earlier timer, so
				// only one is pending. Closing the panel cancels the timer instead.
				if (qvgaVisible) {
					hideQvgaUi();
					qvgaButtonLand
							.setBackgroundResource(R.drawable.btn_land_qvga_switch);
					qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
					qvgaVisible = false;
					refreshQvgaState();
				} else {
					if (isLandscape) {
						barsVisible = false;
						if (bottomBar != null) {
							bottomBar.startAnimation(AnimationUtils.loadAnimation(
									LiveViewNewActivity.this,
									R.anim.bottombar_slide_hide));
							bottomBar.setVisibility(View.INVISIBLE);
						}
						if (controlBar != null) {
							controlBar.startAnimation(AnimationUtils.loadAnimation(
									LiveViewNewActivity.this,
									R.anim.topbar_slide_hide));
							controlBar.setVisibility(View.GONE);
						}
					}

					hideQvgaUi();
					showQvgaPanel();
					qvgaButtonLand.setBackgroundResource(R.drawable.btn_lv_qvga_h);
					qvgaButton.setBackgroundResource(R.drawable.btn_lv_qvga_h);
					qvgaVisible = true;
					refreshQvgaState();
					qvgaFuture = ExecutorHelper.schedule(hideQvgaRunnable, 2000L);
				}
				return;

			case R.id.button_recording:
			case R.id.buttonRecording:
				// On API 23 and later, a missing write permission ends the click here.
				if (Build.VERSION.SDK_INT >= 23) {
					if (!AppUtils
							.checkWritePermission(LiveViewNewActivity.this))
						return;
				}

				hideQvgaUi();
				// Stopping also posts a media scan, 100 ms later, for the thumbnail path that was
				// set when the recording started.
				if (isRecording) {
					stopRecordingUi();
					cancelRefreshImgRun();
					uiHandler.postDelayed(delayedRefreshTask, 100L);
				} else {
					// More than 300 MB must be free. availableStorageMb returns -1 below API 18,
					// so on those versions this test always fails and the size tip is shown.
					if (availableStorageMb() > 300) {
						loadingBar.setVisibility(ProgressBar.VISIBLE);

						// Only these codec ids allow recording. Any other id hides the progress
						// bar and shows the format tip.
						if ((camera.TK_getVideoCodecId(channel) == 78)
								|| (camera.TK_getVideoCodecId(channel) == 80)
								|| (camera.TK_getVideoCodecId(channel) == 79)
								|| (camera.TK_getVideoCodecId(channel) == 76)
								|| (camera.TK_getVideoCodecId(channel) == 81)
								|| (camera.TK_getVideoCodecId(channel) == 82)) {
							flipButton.setEnabled(false);

							isRecording = true;
							camera.TK_startSoundToPhone(channel,
									soundEnabled);
							recordButton
									.setBackgroundResource(R.drawable.btn_lv_record_stop);
							cameraSwitchButton.setEnabled(false);

							recordButtonLand
									.setBackgroundResource(R.drawable.btn_lv_record_stop);

							// Files go under Record/<uid>/CH<n> on external storage, where n is
							// the channel plus one, so channel 0 writes to CH1. mkdir creates one
							// level at a time, which is why each parent is made before its child;
							// a SecurityException is swallowed.
							final File targetDirectory = new File(
									Environment.getExternalStorageDirectory()
											.getAbsolutePath() + "/Record/");
							final File uidFolder = new File(
									targetDirectory.getAbsolutePath()
											+ File.separator + deviceUid);
							final File channelFolder = new File(
									uidFolder.getAbsolutePath()
											+ File.separator + "CH"
											+ (channel + 1));

							if (!targetDirectory.exists()) {
								try {
									targetDirectory.mkdir();
								} catch (SecurityException ignored) {
								}
							}

							if (!uidFolder.exists()) {
								try {
									uidFolder.mkdir();
								} catch (SecurityException ignored) {
								}
							}

							if (!channelFolder.exists()) {
								try {
									channelFolder.mkdir();
								} catch (SecurityException ignored) {
								}
							}

							final String videoFileName = buildVideoFileName();
							final String targetFilePath = channelFolder
									.getAbsolutePath() + File.separator
									+ videoFileName;

							// The thumbnail path reuses the video name with mp4 replaced by png.
							// The name holds only digits and one underscore, so only the extension
							// changes.
							lastCapturePath = channelFolder.getAbsolutePath()
									+ File.separator
									+ videoFileName.replace("mp4", "png");

							// Recording starts on taskRunner, away from the click. After
							// TK_startRecordingForChannel returns true, the camera listener is
							// cleared, the thumbnail path is set, and message 0 is sent on
							// eventHandler to start the timer.
							taskRunner.submit(
									new Runnable() {
										public void run() {
											if (camera != null) {
												if (camera.TK_startRecordingForChannel(
														targetFilePath, true, 0, maxRecordTime)) {
													camera.TK_setCameraListener(null);

													camera.setThumbnailPath(targetFilePath, appContext);
													eventHandler.sendEmptyMessage(0);
												}
											}
										}
									});
						} else {
							loadingBar.setVisibility(ProgressBar.GONE);

							Toast.makeText(appContext,
									R.string.recording_tips_format,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(appContext,
								R.string.recording_tips_size, Toast.LENGTH_SHORT)
								.show();
					}
				}
				return;

			case R.id.btn_speaker:
			case R.id.btnSpeaker:
				if (Build.VERSION.SDK_INT >= 23) {
					if (!AppUtils.checkAudioPermission(LiveViewNewActivity.this))
						return;
				}

				hideQvgaUi();
				// Ending talk resets both talk buttons and, for talkMode 0, also stops sound to
				// the phone. Starting talk requires AppUtils.testMicrophone; for talkMode 0 it
				// first stops sound to the phone and any pending listen task. TK_stopSoundToDevice
				// runs before TK_startSoundToDevice so that a previous talk stream is closed.
				if (isTalking) {
					loadingBar.setVisibility(ProgressBar.GONE);

					if (deviceInfo.talkMode == 0) {
						soundEnabled = false;
						camera.TK_stopSoundToPhone(channel);
					}

					isTalking = false;
					isSpeakerMuted = false;
					camera.TK_stopSoundToDevice(channel);

					talkButtonLand
							.setBackgroundResource(R.drawable.btn_land_call_on_switch);
					talkButton
							.setBackgroundResource(R.drawable.btn_call_on_switch);

					talkButtonLand.setEnabled(true);
					talkButton.setEnabled(true);
				} else {
					if (AppUtils.testMicrophone(appContext)) {
						if (deviceInfo.talkMode == 0) {
							soundEnabled = false;
							camera.TK_stopSoundToPhone(channel);
							cancelStartListenRun();
							talkButtonLand.setEnabled(true);

							soundButton.setEnabled(true);

							landSoundButton
									.setBackgroundResource(R.drawable.btn_land_sound_switch);
							soundButton
									.setBackgroundResource(R.drawable.btn_tb_sound_switch);
						}

						isTalking = true;
						camera.TK_stopSoundToDevice(channel);
						camera.TK_startSoundToDevice(channel);

						talkButton
								.setBackgroundResource((isTalking ? R.drawable.btn_lv_talking_h
										: R.drawable.btn_call_on_switch));

						talkButtonLand
								.setBackgroundResource((isTalking ? R.drawable.btn_lv_talking_s_h
										: R.drawable.btn_land_call_on_switch));
					} else {
						Toast.makeText(LiveViewNewActivity.this,
								getText(R.string.txt_permission),
								Toast.LENGTH_SHORT).show();
					}
				}
				return;

			case R.id.buttonSnapshot:
			case R.id.button_snapshot:
				if (Build.VERSION.SDK_INT >= 23) {
					if (!AppUtils
							.checkWritePermission(LiveViewNewActivity.this))
						return;
				}

				hideQvgaUi();
				// A snapshot needs mounted external storage; otherwise the click does nothing. The
				// file goes to Snapshot/<uid>/CH<n> with a timestamped png name. Clearing
				// isSnapshotPending drops any pending sound restart in message 99.
				if (isExternalStorageMounted()) {
					isSnapshotPending = false;
					File targetDirectory = new File(Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/Snapshot/");

					File uidFolder = new File(
							(targetDirectory.getAbsolutePath() + File.separator)
									+ deviceUid);

					File channelFolder = new File(
							(uidFolder.getAbsolutePath() + File.separator)
									+ "CH" + (channel + 1));

					if (!targetDirectory.exists()) {
						try {
							targetDirectory.mkdir();
						} catch (SecurityException ignored) {
						}
					}

					if (!uidFolder.exists()) {
						try {
							uidFolder.mkdir();
						} catch (SecurityException ignored) {
						}
					}

					if (!channelFolder.exists()) {
						try {
							channelFolder.mkdir();
						} catch (SecurityException ignored) {
						}
					}

					lastCapturePath = channelFolder.getAbsolutePath()
							+ File.separator + buildPhotoFileName();

					if (camera != null) {
						// snapshotListener handles completion by scanning the file and posting
						// message 98. A separate scan broadcast is also posted 1 s later.
						camera.TK_setCameraListener(snapshotListener);
						camera.TK_setSnapshot(channel, lastCapturePath);

						cancelRefreshImgRun();
						uiHandler.postDelayed(delayedRefreshTask, 1000L);
					}
				}
				return;

			case R.id.buttonUpdown:
			case R.id.button_up_down:
				if ((camera != null)) {
					int flipValue = 0;

					// Flip cycle: a flipMode of 0 or 1 sends 1 and becomes 3, and a flipMode of 2
					// or 3 sends 0 and becomes 0. Starting from 0, successive presses therefore
					// send 1, 0, 1. Any other value from an 883 reply sends 0 and is kept.
					if ((flipMode == 0) || (flipMode == 1)) {
						flipMode = 3;
						flipValue = 1;
					} else if ((flipMode == 3) || (flipMode == 2)) {
						flipMode = 0;
					}

					camera.setPtzUpDown(channel, (byte) flipValue);
				}
				return;

			case R.id.buttonStaled:
			case R.id.button_staled:
				if ((camera != null)) {
					int value = 0;

					// The value sent and statusLed flip together: 0 sends 1, and anything else
					// sends 0. The icon changes before the device answers, and a 20492 reply with
					// result 0 asks the device for its state again.
					if (statusLed == 0) {
						value = 1;
						statusLed = 1;
					} else {
						statusLed = 0;
					}

					setStatusLed(value);
					camera.setStatusLed(channel, (byte) value);
				}
				return;

			case R.id.buttonIrled:
			case R.id.button_irled:
				if ((camera != null)) {
					int value = 0;

					// Same toggle for the IR LED. A 20484 reply with result 0 asks the device for
					// the state again.
					if (irLed == 0) {
						value = 1;
						irLed = 1;
					} else {
						irLed = 0;
					}

					setIrLed(value);
					camera.setIrLed(channel, (byte) value);
				}
				return;

			case R.id.btnFullScreen:
				Log.d("LiveViewNewActivity", "---btnFullScreen---");
				runOnUiThread(new Runnable() {
					public void run() {
						// 0 is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, so this requests
						// landscape unless landscape is already requested.
						if (getRequestedOrientation() != 0) {
							setRequestedOrientation(0);
						}
					}
				});
				return;

			// The event list opens with request code 3 and channel 0, while settings and Wi-Fi use
			// request code 2 with deviceInfo.channelIndex. onActivityResult finishes this screen
			// when a code-2 screen returns RESULT_FIRST_USER.
			case R.id.btnEventlist:
				bundle.putString("dev_uid", deviceInfo.uid);
				bundle.putString("dev_uuid", deviceInfo.uuid);
				bundle.putString("dev_nickname", deviceInfo.nickname);
				bundle.putString("conn_status", connectionStatus);
				bundle.putString("view_acc", deviceInfo.viewAccount);
				bundle.putString("view_pwd", deviceInfo.viewPassword);
				bundle.putInt("camera_channel", 0);

				intentActivity.putExtras(bundle);
				intentActivity.setClass(LiveViewNewActivity.this,
						EventListActivity.class);
				startActivityForResult(intentActivity, 3);
				return;

			case R.id.bar_right_imgBtn:
				bundle.putString("dev_uid", deviceInfo.uid);
				bundle.putString("dev_uuid", deviceInfo.uuid);
				bundle.putString("dev_nickname", deviceInfo.nickname);
				bundle.putString("conn_status", deviceInfo.connStatus);
				bundle.putString("view_acc", deviceInfo.viewAccount);
				bundle.putString("view_pwd", deviceInfo.viewPassword);
				bundle.putInt("camera_channel", deviceInfo.channelIndex);

				intentActivity.putExtras(bundle);

				intentActivity.setClass(LiveViewNewActivity.this,
						EditDeviceActivity.class);
				startActivityForResult(intentActivity, 2);
				return;

			case R.id.buttonSetwifi:
				bundle.putString("dev_uid", deviceInfo.uid);
				bundle.putString("dev_uuid", deviceInfo.uuid);
				bundle.putString("dev_nickname", deviceInfo.nickname);
				bundle.putString("conn_status", deviceInfo.connStatus);
				bundle.putString("view_acc", deviceInfo.viewAccount);
				bundle.putString("view_pwd", deviceInfo.viewPassword);
				bundle.putInt("camera_channel", deviceInfo.channelIndex);

				intentActivity.putExtras(bundle);
				intentActivity.setClass(LiveViewNewActivity.this,
						SetWiFiActivity.class);
				startActivityForResult(intentActivity, 2);
				return;

			case R.id.rl_online:
				{
				// Tapping the live area acts on connectionStatus. Connected restarts the stream,
				// wrong password asks for a new password, and any other state except connecting
				// reconnects. While connecting, the tap is ignored.
				if (midButton != null
						&& !getText(R.string.connstus_connecting).toString()
								.equals(connectionStatus)) {

					if (getText(R.string.connstus_connected).toString()
							.equals(connectionStatus)) {
						if (videoMonitor != null) {
							videoMonitor
									.TK_deattachCamera();
						}

						// Without permission, a password that is not mixed alphanumeric, or is
						// shorter than 8 or longer than 20, opens the change-password prompt. It
						// returns before the display restarts. savedPassword keeps the current value
						// for ModifyPasswordListener.
						if (
								!isPermissionGranted) {
							if (!AppUtils
									.isAlphanumericMixed(deviceInfo.viewPassword)
									|| deviceInfo.viewPassword.length() < 8
									|| deviceInfo.viewPassword.length() > 20) {
								savedPassword = deviceInfo.viewPassword;

								final WifiPasswordDialog mWifiPasswordDialog = new WifiPasswordDialog(
										LiveViewNewActivity.this,
										LiveViewNewActivity.this
												.getText(
														R.string.txt_modify_camera_password)
												.toString(),
										getText(
												R.string.txt_modify_camera_password_ok).toString(),
										getText(
												R.string.txt_modify_camera_password_no).toString());
								mWifiPasswordDialog.setShowCancel(true);
								mWifiPasswordDialog
										.setCanceledOnTouchOutside(false);
								Window window = mWifiPasswordDialog.getWindow();
								window.setWindowAnimations(R.style.setting_dailog_animstyle);
								WifiPasswordDialog
										.setListener(LiveViewNewActivity.this);
								mWifiPasswordDialog.show();

								return;
							}
						}

						// The stream restart picks RGB, YUV or the plain show according to useRgb
						// and useYuv, then reattaches the monitor detached above.
						bufferBar.setVisibility(ProgressBar.VISIBLE);

						liveLayout.setVisibility(RelativeLayout.VISIBLE);
						noSignalImage.setVisibility(ImageView.GONE);
						if (useRgb) {
							camera.TK_startShowWithRGB(channel, true,
									NewMultiViewActivity.codecUnavailable,
									false);
						} else if (useYuv) {
							camera.TK_startShowWithYUV(channel, true,
									NewMultiViewActivity.codecUnavailable,
									false);
						} else {

							camera.TK_startShow(channel, true,
									NewMultiViewActivity.codecUnavailable,
									false);
						}

						videoMonitor.TK_attachCamera(camera,
								channel);
					} else if (getText(R.string.connstus_wrong_password).toString()
									.equals(
											connectionStatus)) {

						final AlertDialog alertDialog2 = new AlertDialog.Builder(
								new ContextThemeWrapper(LiveViewNewActivity.this,
										R.style.HoloAlertDialog)).create();

						alertDialog2.setIcon(android.R.drawable.ic_menu_more);

						LayoutInflater factory = alertDialog2.getLayoutInflater();

						View layout = factory.inflate(
								R.layout.modify_dev_password, null);

						alertDialog2.setView(layout);

						TextView title = (TextView) layout
								.findViewById(R.id.txt_titiletip);
						title.setText(getText(R.string.txt_input_password));

						final EditText edittext = (EditText) layout
								.findViewById(R.id.edtText);
						Button btnConfirm = (Button) layout
								.findViewById(R.id.btnOK);
						Button btnCancel = (Button) layout
								.findViewById(R.id.btnCancel);

						btnConfirm.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								String strPassword = edittext.getText()
										.toString();
								if (TextUtils.isEmpty(strPassword)) {
									Toast.makeText(
											LiveViewNewActivity.this,
											LiveViewNewActivity.this
													.getString(R.string.txt_input_password),
											Toast.LENGTH_SHORT).show();
								} else {
									// The entered password replaces deviceInfo.viewPassword and
									// the stored row, and the session is rebuilt. isDewarpMode
									// makes message 2 start the stream once the channel connects.
									deviceInfo.viewPassword = strPassword;

									DatabaseHelper dbHelper = new DatabaseHelper(
											LiveViewNewActivity.this);
									dbHelper.updateDevice(deviceInfo.dbId,
											deviceInfo.uid,
											deviceInfo.nickname, "", "",
											deviceInfo.viewAccount,
											deviceInfo.viewPassword,
											deviceInfo.eventNotification,
											deviceInfo.channelIndex);
									camera.setPassword(strPassword);
									camera.TK_disconnect();
									if (useAuthKey) {
										camera.TK_connect(deviceInfo.uid,
												deviceInfo.viewAccount,
												deviceInfo.viewPassword, authKey);
									} else {
										camera.TK_connect(deviceInfo.uid,
												deviceInfo.viewAccount,
												deviceInfo.viewPassword);
									}

									NewMultiViewActivity.isDewarpMode = true;
									alertDialog2.dismiss();
								}
							}
						});

						btnCancel.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								alertDialog2.dismiss();
							}
						});

						alertDialog2.show();
					} else {
						// Any other state, such as disconnected, detaches the monitor and rebuilds
						// the session with the stored credentials.
						if (camera != null) {
							camera.TK_disconnect();
							if (videoMonitor != null) {
								videoMonitor
										.TK_deattachCamera();
							}

							if (useAuthKey) {
								camera.TK_connect(deviceInfo.uid,
										deviceInfo.viewAccount,
										deviceInfo.viewPassword, authKey);
							} else {
								camera.TK_connect(deviceInfo.uid,
										deviceInfo.viewAccount,
										deviceInfo.viewPassword);
							}
						}
					}
				}

			}
			return;

			default:
				return;
			}
		}
	};

	/**
	 * Scheduled 500 ms after a quality change. It restarts the stream and reattaches the monitor
	 * that changeVideoQuality detached.
	 */
	private Runnable startShowTask = new Runnable() {
		public void run() {
			if (NewMultiViewActivity.codecUnavailable) {
				camera.TK_startShow(channel, true,
						NewMultiViewActivity.codecUnavailable, false);
			} else {
				camera.TK_startShow(channel, true,
						NewMultiViewActivity.codecUnavailable, false);
			}

			if (videoMonitor != null) {
				videoMonitor.TK_attachCamera(camera,
						channel);
			}
		}
	};

	/**
	 * Set on the camera only for user snapshots. On completion the file is scanned as an image,
	 * and the scan callback posts message 98, which shows the tip or finishes an exit.
	 */
	private InterfaceCtrl.SimpleCameraListener snapshotListener = new InterfaceCtrl.SimpleCameraListener() {
		@Override
		public void OnSnapshotComplete() {
			MediaScannerConnection.scanFile(LiveViewNewActivity.this,
					new String[] { lastCapturePath.toString() },
					new String[] { "image/*" },
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							sendBroadcast(new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
									Uri.parse("file://" + path.toString())));
							AppLog.log("ExternalStorage", "Scanned " + path
									+ ":");
							AppLog.log("ExternalStorage", "-> uri=" + uri);

							Message message = uiHandler.obtainMessage();
							message.what = 98;

							uiHandler.sendMessage(message);
						}
					});
		}
	};

	/**
	 * Filled by IOTC_Session_Check on each debug refresh. Its Mode and NatType feed the connection
	 * mode readout.
	 */
	private St_SInfo sInfo = null;


	private TextView connectModeDebug;
	private TextView frameIndexText;
	private TextView frameFlagsText;
	private ImageView signalImage;
	private RelativeLayout ptzLayout;
	/**
	 * Set when an 883 video mode reply arrives.
	 */
	private boolean videoModeReceived;
	private LinearLayout debugLayout;
	
	private Handler handler = null;
	
	
	private String deviceType = "";
	/**
	 * View password captured when the weak-password prompt opens. onModify checks the old password
	 * against it, and a failed change restores pendingPassword from it.
	 */
	private String savedPassword = "";
	
	
	/**
	 * Pending hideStatusRunnable. cancelDelayRun clears it before each new one is scheduled, so
	 * only the latest status tip has a hide timer.
	 */
	private ScheduledFuture delayRunFuture = null;
	
	/**
	 * Public, so other classes can read or tune it. A PTZ press held longer than this moves the camera until release.
	 */
	public int ptzHoldDelayMs = 400;

	/**
	 * Hides the status tip 2 s after a snapshot or the end of a recording shows it.
	 */
	private Runnable hideStatusRunnable = new Runnable() {
		@Override
		public void run() {
			AppLog.log("LiveViewNewActivity", "==== delayRun Run ====");
			LiveViewNewActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					modeText.setVisibility(View.GONE);
				}
			});
		}
	};
	
	
	
	/**
	 * Runs each message posted to uiHandler. Codes 1 to 10 are session and channel states; codes
	 * from 801 up are device replies whose payload is in "data"; 95 to 101 are posted by this
	 * class. Missing bundle keys read as 0 for avChannel, -1 for ret and ptz_cmd, and null for
	 * data.
	 */
	private MessageHandler.MessageCallback cameraEventListener = new MessageHandler.MessageCallback(){

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			int avChannel = data.getInt("avChannel");
			byte[] bData = data.getByteArray("data");
			int ret = data.getInt("ret", -1);
			Boolean starListenRet = data.getBoolean("listenRet", false);
			int ptzTag = data.getInt("ptz_cmd", -1);
			
			switch (msg.what) {
			// Connecting: the live UI is torn down unless the session and the channel are already
			// up, in which case nothing changes.
			case 1:
				deinitLiveUI();
				if (camera.TK_isSessionConnected() && camera.TK_isChannelConnected(channel)) {
					break;
				}
				connectionStatus = LiveViewNewActivity.this.getText(R.string.connstus_connecting).toString();
				if (connectButton2 != null) {
					connectButton2.setText(connectionStatus);
					connectButton2.setBackgroundResource(R.drawable.btn_corners_connecting);
					setStatusLed(statusLed);
					setIrLed(irLed);
				}
				updateConnectionState(connectionStatus);
				break ;
			case 2:
				// Connected on this channel: the device is asked for its video mode and both LED
				// states, and the audio codec is synced. The stream starts only when isDewarpMode
				// is set, and clearing the flag here makes that start happen once per request.
				if (camera.TK_isSessionConnected() && avChannel == channel && camera.TK_isChannelConnected(channel)) {
					camera.requestVideoMode(channel);
					camera.requestStatusLed(channel);
					camera.requestIrLed(channel);
					syncAudioFormat();
					connectionStatus = LiveViewNewActivity.this.getText(R.string.connstus_connected).toString();
					if (connectButton2 != null) {
						connectButton2.setText(connectionStatus);
						connectButton2.setBackgroundResource(R.drawable.btn_corners_online);
					}
					if (NewMultiViewActivity.isDewarpMode) {
						NewMultiViewActivity.isDewarpMode = false;
						bufferBar.setVisibility(View.VISIBLE);
						liveLayout.setVisibility(View.VISIBLE);
						noSignalImage.setVisibility(View.GONE);
						if (videoMonitor != null) {
							videoMonitor.TK_deattachCamera();
						}
						
						// ask for a new password unless the current one passes the check
						if (skipPasswordCheck || AppUtils.isAlphanumericMixed(deviceInfo.viewPassword)) {
							camera.TK_startShow(channel, true, NewMultiViewActivity.codecUnavailable, false);
							if (deviceType.equalsIgnoreCase("2000") && deviceInfo.echoCancelMode == 1) {
								soundEnabled = true;
								isTalking = true;
							}
							if (soundEnabled && orientation == FrameMode.PORTRAIT) {
								setSoundState(camera, channel, soundEnabled);
							} else if (soundEnabled && orientation != FrameMode.PORTRAIT) {
								setSoundState(camera, channel, soundEnabled);
							} else{
								soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
							}
							
							// isSpeakerMuted marks talk as already started, so
							// updateToolbarVisibility does not start it again.
							if (isTalking && orientation == FrameMode.PORTRAIT) {
								isSpeakerMuted = true;
								camera.TK_startSoundToDevice(channel);
								talkButton.setBackgroundResource(isTalking ? R.drawable.btn_lv_talking_h : R.drawable.btn_call_on_switch);
							} else if (isTalking && orientation != FrameMode.PORTRAIT) {
								isSpeakerMuted = true;
								camera.TK_startSoundToDevice(channel);
								talkButtonLand.setBackgroundResource(isTalking ? R.drawable.btn_lv_talking_s_h : R.drawable.btn_land_call_on_switch);
							} else {
								talkButton.setBackgroundResource(R.drawable.btn_call_on_switch);
							}
							
							videoMonitor.TK_attachCamera(camera, channel);
						} else {
							// The current password is kept so it can be restored into pendingPassword
							// if setting a new one fails.
							savedPassword = deviceInfo.viewPassword;
							WifiPasswordDialog dialog = new WifiPasswordDialog(LiveViewNewActivity.this, 
									LiveViewNewActivity.this.getText(R.string.txt_modify_camera_password).toString(), 
									LiveViewNewActivity.this.getText(R.string.txt_modify_camera_password_ok).toString(), 
									LiveViewNewActivity.this.getText(R.string.txt_modify_camera_password_no).toString());
							dialog.setShowCancel(true);
							dialog.setCanceledOnTouchOutside(false);
							dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
							WifiPasswordDialog.setListener(LiveViewNewActivity.this);
							dialog.show();
						}
					} else {
						updateConnectionState(connectionStatus);
					}
					break ;
				}
				// Session up but channel not yet connected: start channel 0. The second argument
				// is 1 when Prefs holds true under the UID plus "_auth_token".
				if (camera.TK_isSessionConnected()) {
					String key = deviceUid + "_auth_token";
					boolean authToken = (Boolean)Prefs.get(LiveViewNewActivity.this, key, false);
					LogUtils.E("LiveViewNewActivity", "添加方式, isAuthToken = " + authToken + ", key = " + key);
					camera.TK_start(0, authToken ? 1 : 0);
				}
				break ;
			// All these codes count as disconnected. The live UI is reset, and
			// updateConnectionState shows the refresh icon over the placeholder.
			case 3:
			case 4:
			case 6:
			case 8:
				deinitLiveUI();
				connectionStatus = LiveViewNewActivity.this.getText(R.string.connstus_disconnect).toString();
				if (connectButton2 != null) {
					connectButton2.setText(connectionStatus);
					connectButton2.setBackgroundResource(R.drawable.btn_corners_connecting);
				}
				updateConnectionState(connectionStatus);
				break ;
			// Wrong password: with this status text, a tap on the live area opens the password
			// dialog instead of reconnecting.
			case 5:
				deinitLiveUI();
				connectionStatus = LiveViewNewActivity.this.getText(R.string.connstus_wrong_password).toString();
				if (connectButton2 != null) {
					connectButton2.setText(connectionStatus);
					connectButton2.setBackgroundResource(R.drawable.btn_corners_connecting);
				}
				updateConnectionState(connectionStatus);
				break ;
			case 10:
				// reconnect after a short delay
				ExecutorHelper.schedule(new Runnable() {
					
					@Override
					public void run() {
						camera.TK_disconnect();
						if (useAuthKey) {
							camera.TK_connect(deviceUid, deviceInfo.viewAccount, deviceInfo.viewPassword, authKey);
							
						} else {
							camera.TK_connect(deviceUid, deviceInfo.viewAccount, deviceInfo.viewPassword);
						}					
					}
				}, 500L);
				break ;
			// Posted by handlePtzCommand after ptzHoldDelayMs while an arrow is still held. It
			// starts the one-second repeat that the release stops.
			case 101:
				if (-1 != ptzTag) {
					sendPtzCommand(ptzTag, true);
				}
				break;
			case 801: {
				// The first 4 bytes hold a little-endian result. Only a result of 0 updates the
				// quality colour and text to videoQuality.
				byte[] result = new byte[4];
				System.arraycopy(bData, 0, result, 0, 4);
				int value = Packet.byteArrayToInt_Little(result);
				AppLog.log("LiveViewNewActivity", " IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP ret = " + value);
				if (value == 0) {
					setQualityTextColor(videoQuality);
					setQualityText(videoQuality);
				}
				break;
			}
			case 803: {
				// Byte 4 is the device's current quality level. For example, 3 highlights MID and
				// shows the 1080 medium text.
				byte quality = bData[4];
				AppLog.log("LiveViewNewActivity", " IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP videoQuality = " + quality);
				videoQuality = quality;
				setQualityTextColor(quality);
				setQualityText(videoQuality);
				break;
			}
			case 811: {
				// Payload layout: channel at offset 0 and audio format at offset 4, both
				// little-endian, then bytes 8 to 11, which are checked against bytes 0, 1, 11 and
				// 15 of the mapped UID. A mismatch stops callbacks and leaves through
				// handleBackKey(1). The local channel hides the field only inside this case.
				int channel = Packet.byteArrayToInt_Little(bData,0);
				int audioformat = Packet.byteArrayToInt_Little(bData,4);
				byte[] no = new byte[4];
				byte[] mode = new byte[21];
				byte[] input = new byte[4];
				no[0] = bData[8];
				no[1] = bData[9];
				no[2] = bData[10];
				no[3] = bData[11];
				mapKeyBytes(mode);
				input[0] = mode[0];
				input[1] = mode[1];
				input[2] = mode[11];
				input[3] = mode[15];
				AppLog.log("LiveViewNewActivity", "==== setAudioInputCodecId ==== ch = "+channel+" audioformat = "+audioformat);
				deviceInfo.audioFormat = audioformat;
				new DatabaseHelper(LiveViewNewActivity.this).updateAudioFormat(camera.getUid(),audioformat);
				syncAudioFormat();
				if (no[0]!=input[0] || no[1]!=input[1] || no[2]!=input[2] || no[3]!=input[3]) {
					NewMultiViewActivity.isCallbackBlocked = false;
					cancelIframeRun();
					handleBackKey(1);	
				}
				// A device just added in AddDeviceActivity gets the phone's time, and a finished
				// Wi-Fi setup binds the saved device for push. Each static flag is cleared so that
				// each action happens once.
				if (AddDeviceActivity.hasCurrentDevice) {
					AddDeviceActivity.hasCurrentDevice = false;
					syncTimeToCamera();
				}
				if (SetWiFiActivity.wifiSetSuccess) {
					SetWiFiActivity.wifiSetSuccess = false;
					PushRegistry.bindDevice(SetWiFiActivity.savedDevUid, SetWiFiActivity.savedDevNickname);
				}

				break;
			}	
			case 819:{
				// Reply to changePassword. The 20 s timeout is cancelled and the progress view
				// hidden first.
				cancelDlgDelayRun();
				progressLayout.setVisibility(View.GONE);
				if (isChangingPassword) {
			      	byte[] result = new byte[4];
			      	System.arraycopy(bData, 0, result, 0, 4);
			      	int value = Packet.byteArrayToInt_Little(result);
					AppLog.log("LiveViewNewActivity", " IOTYPE_USER_IPCAM_SETPASSWORD_RESP = " + value);
			      	// On success, pendingPassword is saved, the session reconnects, and a dialog
			      	// appears whose button sets isDewarpMode and taps the live area to start the
			      	// stream. On failure, pendingPassword is restored from savedPassword and the
			      	// mismatch tip is shown.
			      	if (value==0) {
			      		deviceInfo.viewPassword = pendingPassword;
			      		DatabaseHelper db = new DatabaseHelper(LiveViewNewActivity.this);
			      		db.updatePassword(deviceInfo.uid, pendingPassword);
			      		camera.TK_disconnect();
			      		if (useAuthKey) {
			      			camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword, authKey);
			      		} else {
			      			camera.TK_connect(deviceInfo.uid, deviceInfo.viewAccount, deviceInfo.viewPassword);
			      		}
						final MessageDialog dialog1 = new MessageDialog(LiveViewNewActivity.this, 
								LiveViewNewActivity.this.getText(R.string.txt_Change_Password_Success).toString(), 
								LiveViewNewActivity.this.getText(R.string.ok).toString());
						dialog1.setCanceledOnTouchOutside(false);
						dialog1.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
						dialog1.show();
						
						Button btnSingle = (Button) dialog1.findViewById(R.id.btnSingle);
						btnSingle.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog1.dismiss();
								NewMultiViewActivity.isDewarpMode = true;
								liveLayout.performClick();
							}
						});
					} else {
						pendingPassword = savedPassword;
						MessageDialog dialog2 = new MessageDialog(LiveViewNewActivity.this, 
								LiveViewNewActivity.this.getText(R.string.tips_new_passwords_do_not_match).toString(), 
								LiveViewNewActivity.this.getText(R.string.ok).toString());
						dialog2.setCanceledOnTouchOutside(false);
						dialog2.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
						dialog2.show();
					}
				}
				break;
			}
			case 881:
				// A result byte of 0 at offset 4 triggers a new video mode request, and its 883
				// reply updates flipMode.
				if (bData[4] == 0 && camera != null) {
					camera.requestVideoMode(channel);
				}
				break;
			case 883:{
				videoModeReceived = true;
				byte mode = bData[4];
				// The mode byte at offset 4 is stored as flipMode, and videoModeReceived marks
				// that a reply arrived.
				flipMode = mode;
				break;
			}
			case 2071:
				// A byte 0 equal to 0 for the UID being added clears
				// AddDeviceActivity.hasCurrentDevice, so the time sync in 811 and 20490 does not
				// run for that device.
				if (bData[0] == 0 && AddDeviceActivity.currentUid.equals(camera.getUid())) {
					AddDeviceActivity.hasCurrentDevice = false;
				}
				break;
			case 20482:{
				// IR LED state, read as a little-endian int at offset 0.
				irLed = Packet.byteArrayToInt_Little(bData,0);
				setIrLed(irLed);
				break;
			}
			case 20484:
				if (Packet.byteArrayToInt_Little(bData,0) == 0 && camera != null) {
					setIrLed(irLed);
					camera.requestIrLed(channel);
				}
				break;
			case 20490:{
				// Status LED at offset 0 and battery code at byte 4. This reply also runs the
				// one-time time sync for a newly added device.
				statusLed = Packet.byteArrayToInt_Little(bData,0);
				setStatusLed(statusLed);
				batteryLevel = bData[4];
				setBatteryLevel(batteryLevel);
				if (AddDeviceActivity.hasCurrentDevice) {
					AddDeviceActivity.hasCurrentDevice = false;
					syncTimeToCamera();
				}
				break;
			}
			case 20492:
				if (Packet.byteArrayToInt_Little(bData,0) == 0 && camera != null) {
					setStatusLed(statusLed);
					camera.requestStatusLed(channel);
				}
				break;
			// The readouts change only when AppLog.debugEnabled is set; the log line is written
			// either way.
			case 95:
				AppLog.log("LiveViewNewActivity", "==== STS_CHANGE_DEBUGINFO run ==== sid:"+camera.sessionId+" avIndex:"+camera.avIndex+" avIOType:"+camera.avIOType);
				if (AppLog.debugEnabled) {
					if (sidText != null) {
						sidText.setText(String.valueOf(camera.sessionId) + "," + String.valueOf(camera.avIndex) + "  ");
					}
					if (cmdText != null) {
						cmdText.setText(String.valueOf(camera.avIOType) + "," + String.valueOf(camera.avIOCtrlCount) + "  ");
					}
				}
				break;
			case 96:
				AppLog.log("LiveViewNewActivity", "==== START_LISTEN_RET run ==== starListenRet = "+starListenRet);
				break ;
			case 97:
				AppLog.log("LiveViewNewActivity", "==== START_CHANNEL_RET run ==== starChannelRet = "+ret);
				break ;
			case 98: 
				// isBusy means the exit thumbnail is being taken, so the pending finishRunnable is
				// dropped and the screen closes now.
				if(isBusy){
					cancelFinishRun();
			    	finish();
				} else {
					modeText.setText(LiveViewNewActivity.this.getText(R.string.tips_snapshot_ok));
					modeText.setVisibility(View.VISIBLE);
					cancelDelayRun();
					delayRunFuture = ExecutorHelper.schedule(hideStatusRunnable, 2000L);
				}
				break;
			case 99:
				// With debug on, the session is queried and every readout is refreshed. With debug
				// off, only the connecting text shows and the readout bar is hidden.
				if (AppLog.debugEnabled) {
					sInfo = new St_SInfo();
					IOTCAPIs.IOTC_Session_Check(camera.getMSID(), sInfo);
					connectingText.setVisibility(View.GONE);
					buttonBar.setVisibility(View.VISIBLE);
					if (liveUiInitialized && debugText != null) {
						updateInfoText(debugText);
					}
					if (frameRateText != null) {
						frameRateText.setText(String.valueOf(frameRate) + "  ");
					}
					if (bitrateText != null) {
						bitrateText.setText(String.valueOf(bitrate) + "Kbps");
					}
					if (onlineNumberText != null) {
						onlineNumberText.setText(String.valueOf(onlineNumber) + "  ");
					}
					if (sidText != null) {
						sidText.setText(String.valueOf(camera.sessionId) + "," + String.valueOf(camera.avIndex) + "  ");
					}
					if (cmdText != null) {
						cmdText.setText(String.valueOf(camera.avIOType) + "," + String.valueOf(camera.avIOCtrlCount) + "  ");
					}
					if (frameCountText != null) {
						frameCountText.setText(String.valueOf(lastFrameNo) + "  ");
					}
					if (incompleteFrameCountText != null) {
						incompleteFrameCountText.setText(String.valueOf(incompleteFrameCount) + "  ");
					}
					if (connectionModeText != null) {
						// getConnectModeName turns Mode values 0, 1 and 2 into the P2P, relay and
						// LAN names.
						connectionModeText.setText(getConnectModeName(camera != null ? (int) sInfo.Mode : -1)
								+ " C: " + IOTCAPIs.IOTC_Get_Nat_Type()
								+ ", D: " + sInfo.NatType
								+ ",R" + camera.getbResend() + "   ");
					}
				} else {
					connectingText.setVisibility(View.VISIBLE);
					buttonBar.setVisibility(View.GONE);
				}
				// A quality change stops sound to the phone and sets isSnapshotPending, so the
				// first frame report afterwards restarts sound if it is still on.
				if (soundEnabled && isSnapshotPending) {
					isSnapshotPending = false;
					camera.TK_startSoundToPhone(channel, soundEnabled);
				}
				break;
			default:
				break;
			}
		}
	};




	private final static String TAG = "LiveViewNewActivity";



	/**
	 * Set in initFromBundle and cleared in onPause. onResume uses it together with
	 * NewMultiViewActivity.isDewarpEnabled to start the stream once with the second argument
	 * false.
	 */
	private boolean fromEvent = false;
	private int currentIndex = -1;


	private int counter = 0;
	private ImageView imageView;


	/**
	 * Permissions checked by requestStoragePermissions; the request always asks for both of them.
	 */
	String[] requiredPermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO };
	/**
	 * Refilled by requestStoragePermissions with the entries not yet granted. Only its size
	 * decides whether to prompt.
	 */
	List<String> missingPermissions = new ArrayList<>();

	/**
	 * Background executor made in onCreate after initFromBundle. It starts and stops recordings
	 * away from the UI thread.
	 */
	private ExecutorHelper taskRunner;

	private static final int REQUEST_WRITE_STORAGE = 100;



	private static final int PLAY_STATE_PLAYING = 0;



	/**
	 * Shows a timeout toast and leaves through handleBackKey(1). cancelIframeRun removes it from
	 * uiHandler.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		public void run() {
			AppLog.debug(TAG, "==== delayRunIframe Run ====");
			Toast.makeText(LiveViewNewActivity.this, getText(R.string.txtTimeout).toString(),
					Toast.LENGTH_SHORT).show();
			handleBackKey(1);
		}
	};



	/**
	 * Closes the quality panel 2 s after it was opened, unless it has already been closed.
	 */
	private Runnable hideQvgaRunnable = new Runnable() {
		public void run() {
			AppLog.debug(TAG, "==== delayRunQVGA Run ====");

			LiveViewNewActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					// The toolbar is reset only while qvgaVisible is set.
					if (qvgaVisible == true) {
						qvgaButtonLand.setBackgroundResource(R.drawable.btn_land_qvga_switch);
						landscapeToolbar.setVisibility(View.GONE);
						qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
						qvgaVisible = false;
					}
				}
			});
		}
	};


	/**
	 * Scheduled for 20 s when a password change is sent. If no 819 reply cancels it first, the
	 * progress views are hidden and a timeout dialog is shown.
	 */
	private Runnable showDialogRunnable = new Runnable() {
		public void run() {
			AppLog.debug(TAG, "==== delayRunDlg Run ====");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bufferBar.setVisibility(View.GONE);
					progressLayout.setVisibility(View.GONE);

			MessageDialog alertDlg = new MessageDialog(LiveViewNewActivity.this, getText(
					R.string.txtTimeout).toString(), getText(R.string.ok).toString());
			alertDlg.setCanceledOnTouchOutside(false);
			alertDlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			alertDlg.show();
				}
			});
		}
	};


	/**
	 * Rounds to the nearest pixel. At density 1.5, 35 dp gives 52.5 + 0.5 = 53.0, which is 53 px.
	 */
	private int dpToPx(Context context, float dp) {
		return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
	}

	/**
	 * Does nothing unless isRecording is set. It re-enables the controls that recording disabled,
	 * stops the recording on taskRunner, stops the timer, clears isRecording and shows the
	 * record-end tip for 2 s.
	 */
	private void stopRecordingUi() {
		if (isRecording) {
			recordButton.setBackgroundResource(R.drawable.btn_tb_recording_switch_start);

			snapshotButton.setEnabled(true);
			qvgaButton.setEnabled(true);

			flipButton.setEnabled(true);
			statusLedButton.setEnabled(true);
			irLedButtonPortrait.setEnabled(true);



			recordButtonLand.setBackgroundResource(R.drawable.btn_land_recording_switch_start);
			snapshotButtonLand.setEnabled(true);
			qvgaButtonLand.setEnabled(true);

			cameraSwitchButton.setEnabled(true);
			statusLedButtonLand.setEnabled(true);
			irLedButton.setEnabled(true);


			loadingBar.setVisibility(View.GONE);
			contentLayout.setVisibility(View.GONE);
			taskRunner.submit(new Runnable() {
				@Override
				public void run() {
					try {
						camera.TK_stopRecording(channel);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});

			if (monitorThread != null) {
				monitorThread.stopTimer();
			}

			isRecording = false;

			modeText.setText(getText(R.string.live_record_end));
			modeText.setVisibility(View.VISIBLE);
			cancelDelayRun();
			delayRunFuture = ExecutorHelper.schedule(this.hideStatusRunnable, 2000L);
		}
	}

	/**
	 * Resets the quality panel and its button images, and hides the progress bar and the status
	 * tip. qvgaFuture is left armed, so hideQvgaRunnable may still run, but it then finds
	 * qvgaVisible false.
	 */
	private void hideQvgaUi() {
		loadingBar.setVisibility(View.GONE);
		modeText.setVisibility(View.GONE);
		qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
		qvgaButtonLand.setBackgroundResource(R.drawable.btn_land_qvga_switch);
		qvgaVisible=false;
		landscapeToolbar.setVisibility(View.GONE);
	}

	/**
	 * Maps the first 20 bytes of the device UID into the given array.
	 * 
	 * @param bytes
	 *            The target bytes
	 */
	private void mapKeyBytes(byte[] bytes) {
		// Reads exactly 20 bytes, so deviceUid must encode to at least 20 bytes and the target
		// must hold at least 20; message 811 passes 21. Each byte listed below is swapped for
		// another character, and all other bytes are copied unchanged.
		byte[] buf = deviceUid.getBytes();
		for (int i = 0; i < 20; i++) {
			if (buf[i] == '1') {
				bytes[i] = 'H';
			} else if (buf[i] == 'D') {
				bytes[i] = 'I';
			} else if (buf[i] == 'H') {
				bytes[i] = 'J';
			} else if (buf[i] == 'K') {
				bytes[i] = '1';
			} else if (buf[i] == 'N') {
				bytes[i] = 'K';
			} else if (buf[i] == 'R') {
				bytes[i] = 'L';
			} else if (buf[i] == 'V') {
				bytes[i] = 'M';
			} else if (buf[i] == 'A') {
				bytes[i] = 'N';
			} else if (buf[i] == 'E') {
				bytes[i] = '2';
			} else if (buf[i] == 'I') {
				bytes[i] = 'O';
			} else if (buf[i] == '6') {
				bytes[i] = 'P';
			} else if (buf[i] == 'O') {
				bytes[i] = '3';
			} else if (buf[i] == '9') {
				bytes[i] = 'Q';
			} else if (buf[i] == 'W') {
				bytes[i] = 'R';
			} else if (buf[i] == 'B') {
				bytes[i] = '4';
			} else if (buf[i] == 'F') {
				bytes[i] = 'S';
			} else if (buf[i] == '4') {
				bytes[i] = 'T';
			} else if (buf[i] == 'L') {
				bytes[i] = '5';
			} else if (buf[i] == '8') {
				bytes[i] = 'U';
			} else if (buf[i] == 'S') {
				bytes[i] = 'V';
			} else if (buf[i] == 'X') {
				bytes[i] = '6';
			} else if (buf[i] == 'C') {
				bytes[i] = 'W';
			} else if (buf[i] == '3') {
				bytes[i] = '7';
			} else if (buf[i] == 'J') {
				bytes[i] = 'X';
			} else if (buf[i] == '7') {
				bytes[i] = 'Y';
			} else if (buf[i] == 'P') {
				bytes[i] = '8';
			} else if (buf[i] == 'T') {
				bytes[i] = 'Z';
			} else if (buf[i] == 'Y') {
				bytes[i] = 'A';
			} else if (buf[i] == '2') {
				bytes[i] = 'B';
			} else if (buf[i] == 'G') {
				bytes[i] = '9';
			} else if (buf[i] == '5') {
				bytes[i] = 'C';
			} else if (buf[i] == 'M') {
				bytes[i] = 'D';
			} else if (buf[i] == 'Q') {
				bytes[i] = 'E';
			} else if (buf[i] == 'U') {
				bytes[i] = 'F';
			} else if (buf[i] == 'Z') {
				bytes[i] = 'G';
			} else {
				bytes[i] = buf[i];
			}
		}
	}

	/**
	 * Re-runs the whole setup from the new intent's extras, including building a new layout. An
	 * intent without extras is ignored.
	 */
	private void handleEventIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		AppLog.debug("vincentTPNS", "eventToLive");
		if (bundle == null) {
			return;
		}
		this.initFromBundle(bundle);
	}

	/**
	 * Free space in whole MB. For example, 4096-byte blocks with 100,000 available give
	 * 409,600,000 bytes, which is 400,000 KB and 390 MB after truncation. Below API 18 it returns
	 * -1.
	 */
	private long availableStorageMb() {
		long mb = -1;
		if (Build.VERSION.SDK_INT >= 18) {
			File path = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(path.getPath());
			long blockSize = sf.getBlockSizeLong();
			mb = blockSize * sf.getAvailableBlocksLong() / 1024 / 1024;
		}
		return mb;
	}

	/**
	 * Builds a local-time name in the order year, month, day, underscore, hour, minute, second,
	 * padding each field below 10 with a zero, so month 3 is written as 03.
	 */
	private static String buildPhotoFileName() {
		Calendar calendar = Calendar.getInstance();
		int iYear = calendar.get(calendar.YEAR);
		int iMonth = calendar.get(calendar.MONTH) + 1;
		int iDay = calendar.get(calendar.DAY_OF_MONTH);
		int iHour = calendar.get(calendar.HOUR_OF_DAY);
		int iMinute = calendar.get(calendar.MINUTE);
		int iSecond = calendar.get(calendar.SECOND);
		StringBuffer sb = new StringBuffer();
		sb.append(iYear);
		if (iMonth < 10) {
			sb.append('0');
		}
		sb.append(iMonth);
		if (iDay < 10) {
			sb.append('0');
		}
		sb.append(iDay);
		sb.append('_');
		if (iHour < 10) {
			sb.append('0');
		}
		sb.append(iHour);
		if (iMinute < 10) {
			sb.append('0');
		}
		sb.append(iMinute);
		if (iSecond < 10) {
			sb.append('0');
		}
		sb.append(iSecond);
		sb.append(".png");
		return sb.toString();
	}

	/**
	 * Same layout as buildPhotoFileName but with an .mp4 extension, so two recordings started in
	 * the same second share a name.
	 */
	private static String buildVideoFileName() {
		Calendar calendar = Calendar.getInstance();
		int iYear = calendar.get(calendar.YEAR);
		int iMonth = calendar.get(calendar.MONTH) + 1;
		int iDay = calendar.get(calendar.DAY_OF_MONTH);
		int iHour = calendar.get(calendar.HOUR_OF_DAY);
		int iMinute = calendar.get(calendar.MINUTE);
		int iSecond = calendar.get(calendar.SECOND);
		StringBuffer sb = new StringBuffer();
		sb.append(iYear);
		if (iMonth < 10) {
			sb.append('0');
		}
		sb.append(iMonth);
		if (iDay < 10) {
			sb.append('0');
		}
		sb.append(iDay);
		sb.append('_');
		if (iHour < 10) {
			sb.append('0');
		}
		sb.append(iHour);
		if (iMinute < 10) {
			sb.append('0');
		}
		sb.append(iMinute);
		if (iSecond < 10) {
			sb.append('0');
		}
		sb.append(iSecond);
		sb.append(".mp4");
		return sb.toString();
	}

	/**
	 * Any value other than 0, 1 or 2, including -1, gives the none text.
	 */
	private String getConnectModeName(int nMode) {
		return nMode == 0 ? getText(R.string.connmode_p2p).toString()
				: nMode == 1 ? getText(R.string.connmode_relay).toString()
						: nMode == 2 ? getText(R.string.connmode_lan).toString() : getText(R.string.connmode_none)
								.toString();
	}

	/**
	 * initialise the audio format.
	 */
	private void syncAudioFormat() {
		// Returns when the stored format already equals the camera's current input codec id.
		// Otherwise the camera's own id, if it is non-negative, is set on the camera again;
		// deviceInfo.audioFormat is only used in the comparison.
		if (deviceInfo.audioFormat == camera.TK_getAudioInputCodecId(channel))
			return;

		LogUtils.I(TAG, "==== initAudioFormat ====" + "  myCamera.getAudioInputCodecId = "
				+ camera.TK_getAudioInputCodecId(channel) + " AudioFormat = " + deviceInfo.audioFormat);
		int codecId = camera.TK_getAudioInputCodecId(channel);
		if (codecId >= 0) {
			camera.TK_setAudioInputCodecId(channel, codecId);
		}
	}


	/**
	 * 从Bundle加载数据
	 * 
	 * @param bundle
	 */
	private void initFromBundle(Bundle bundle) {
		// Keeps the screen on and makes the window full screen before any view is built.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // 隐藏通知栏
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		playState = PLAY_STATE_PLAYING;
		// While isCallbackBlocked is true, iotcListener forwards events to uiHandler.
		NewMultiViewActivity.isCallbackBlocked = true;
		appContext = this;
		fromEvent = true;
		deviceUid = bundle.getString("dev_uid");
		cameraUid = bundle.getString("dev_uuid");
		String viewPwd = bundle.getString("view_pwd");
		connectionStatus = bundle.getString("conn_status");
		channel = bundle.getInt("camera_channel");
		int channel = bundle.getInt("camera_channel");
		int index = bundle.getInt("MonitorIndex");
		eventType = bundle.getString("event_type", "");
		AppLog.debug(TAG, "eventType = " + eventType);

		channelTag = deviceUid;
		skipPasswordCheck = (Boolean) Prefs.get(this, channelTag, false);
		LogUtils.I(TAG, "检测密码key：" + channelTag + ", notCheckPassword = " + skipPasswordCheck);

		String useAuthKeyTag = deviceUid + "_auth_key";
		String authKeyTag = deviceUid + "_auth_key_value";
		useAuthKey = (Boolean) Prefs.get(LiveViewNewActivity.this, useAuthKeyTag, false);
		authKey = (String) Prefs.get(LiveViewNewActivity.this, authKeyTag, "");

		// Matches UID and UUID ignoring case. The first match is taken and marked as being in live
		// view.
		for (CameraDevice temp : InitCamActivity.cameraDevices) {
			if (deviceUid.equalsIgnoreCase(temp.getUid()) && cameraUid.equalsIgnoreCase(temp.getUuid())) {
				camera = temp;
				camera.isInLive = true;
				break;
			}
		}

		for (DeviceInfo temp : InitCamActivity.deviceItems) {
			if (deviceUid.equalsIgnoreCase(temp.uid) && cameraUid.equalsIgnoreCase(temp.uuid)) {
				deviceInfo = temp;
				break;
			}
		}

		// deviceInfo must have been found by the loop above. If no entry matches both UID and
		// UUID, it is still null and the screen closes. pushType 1 turns AppLog on for the whole
		// app, not only for this screen.
		if (deviceInfo == null) {
			finish();
			return;
		}
		// deviceInfo.debugMode decides AppLog.debugEnabled, which gates the readouts in messages
		// 95 and 99.
		if (deviceInfo.debugMode == 1) {
			AppLog.debugEnabled = true;
		} else {
			AppLog.debugEnabled = false;
		}

		LogUtils.E(TAG, "推送类型-1：2000, 设备类型：" + deviceInfo.deviceType);
		// For event "2000" on deviceType 1, forceReconnect is left as it was, so the session may
		// be reused. Any other non-empty event type sets it true, which forces a reconnect below.
		// An empty event type clears it.
		if (eventType.equalsIgnoreCase("2000")) {

			if (deviceInfo.deviceType == 1) {
				soundEnabled = true;
				isTalking = true;
			} else {
				cancelIframeRun();
				forceReconnect = true;
			}
		} else {
			if (eventType.equalsIgnoreCase("")) {
				forceReconnect = false;
			} else {
				cancelIframeRun();
				forceReconnect = true;
			}
		}

		if (camera != null) {

			// The open session is kept only when it is connected, forceReconnect is false and a
			// connection status was passed. Any other case forces a full reconnect. A missing
			// "conn_status" extra leaves connectionStatus null, which counts as non-empty here.
			if (camera.TK_isSessionConnected() == true && forceReconnect == false && !"".equals(connectionStatus)) {
				syncAudioFormat();
			} else {
				// Reconnect path: channel 0 and the session are stopped, the listener is
				// unregistered before it is registered again, and the session reconnects without
				// the auth key.
				camera.TK_stop(0);
				camera.TK_disconnect();
				camera.TK_unregisterIOTCListener(iotcListener);
				camera.TK_registerIOTCListener(iotcListener);
				camera.TK_connect(deviceUid, deviceInfo.viewAccount, deviceInfo.viewPassword);
			}
		}
		// The layout reads deviceInfo, so it is built only after the null check above.
		setupViewInPortraitLayout();

		requestStoragePermissions();
	}


	private void requestStoragePermissions() {
		// Cleared first so that each call recounts from scratch.
		missingPermissions.clear();
		for (int i = 0; i < requiredPermissions.length; i++) {
			if (ContextCompat.checkSelfPermission(this, requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(requiredPermissions[i]);
			}
		}

		// requestingPermissions is set true whenever at least one permission is still missing.
		if (missingPermissions.size() > 0) {
			requestingPermissions = true;
			// Ask for every listed permission, not only the missing ones
			ActivityCompat.requestPermissions(this, requiredPermissions, REQUEST_WRITE_STORAGE);
		} else {
			requestingPermissions = false;

		}
	}




    /**
     * Views bound in setupViewInPortraitLayout; every run of that method rebinds them all.
     */
    private RelativeLayout liveLayout, cameraInfoLayout, controlBar;
    private TextView incompleteFrameCountText, frameCountText, onlineNumberText, sidText;
    private TextView debugText, bitrateText, frameRateText, codecText;
    private TextView frameRatioText, frameCountSlashText, cmdDebugText, sidDebugText;
    private TextView onlineNumberLabel, bpsText, fpsLabel, connectionModeText, connectingText, cmdText;
    private Button connectButton2, minButton, midButton, maxButton;
    private LinearLayout buttonBar, bottomToolbar;
    private ProgressBar bufferBar, loadingBar;
    private LinearLayout contentLayout, landscapeToolbar;

    private RelativeLayout bottomBar, soundLayout, snapshotLayout, setWifiLayout;
    private RelativeLayout speakerLayout, recordLayout, progressLayout;
    private TextView titleText, modeText, elapsedView, errorText;
    private ImageView firstImageView, loadingImage, backgroundImage, batteryIcon;
    private ImageButton landSoundButton, soundButton, talkButtonLand, talkButton;
    private ImageButton recordButtonLand, recordButton, snapshotButtonLand, snapshotButton;
    private ImageButton btnPhotoLandscape, qvgaButtonLand, qvgaButton, fullScreenButton;
    private ImageButton eventListButton, statusLedButtonLand, irLedButton, statusLedButton;
    private ImageButton irLedButtonPortrait, cameraSwitchButton, flipButton;
    private ImageButton ptzButton, ptzLiveButton, settingsButton, ptzLeftButton, ptzRightButton, ptzDownButton, ptzUpButton;
    private LinearLayout controlBarLayout;

    /**
     * Stored record from InitCamActivity.deviceItems, matched by UID and UUID. It supplies
     * credentials, channelIndex, talkMode and echoCancelMode, and this screen edits its nickname
     * and passwords and writes them through DatabaseHelper.
     */
    private DeviceInfo deviceInfo = null;
    /**
     * deviceUid comes from "dev_uid" and cameraUid from "dev_uuid". Both must match to pick the
     * camera and the record.
     */
    private String cameraUid, deviceUid;
    /**
     * Time of the last PTZ arrow press, compared with ptzHoldDelayMs on release.
     */
    private long lastActionTime;
    /**
     * IR LED state, 0 or 1.
     */
    private int irLed = 0;


	/**************************************************************************
	 * Portrait Layout
	 **************************************************************************/
    private void setupViewInPortraitLayout() {
        // Inflates the live layout, binds every view, wires the listeners, attaches the monitor
        // and finally applies the portrait params. initFromBundle runs it on every launch and
        // every new event intent, so each run replaces the views.
        AppLog.log("LiveViewNewActivity", "==== setupViewInPortraitLayout run ==== type = " + NewMultiViewActivity.codecUnavailable);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        actionBar.hide();

        setContentView(R.layout.live_view_acty);
        containerLayout = (RelativeLayout) findViewById(R.id.relayoutContainler);
        cameraInfoLayout = (RelativeLayout) findViewById(R.id.layoutCameraInfo);
        controlBar = (RelativeLayout) findViewById(R.id.layoutTitleBar);
        bottomBar = (RelativeLayout) findViewById(R.id.toolbarLayout);
        speakerLayout = (RelativeLayout) findViewById(R.id.speakerLayout);
        soundLayout = (RelativeLayout) findViewById(R.id.layout_sound);
        recordLayout = (RelativeLayout) findViewById(R.id.layout_record);
        snapshotLayout = (RelativeLayout) findViewById(R.id.layout_snapshot);

        setWifiLayout = (RelativeLayout) findViewById(R.id.layout_setwifi);
        roundMenuView = (DLRoundMenuView) findViewById(R.id.dl_rmv);
        ptzButton = (ImageButton) findViewById(R.id.btn_ptz);
        ptzLiveButton = (ImageButton) findViewById(R.id.btn_lv_ptz);

        ptzButton.setOnClickListener(toolbarClickListener);
        ptzLiveButton.setOnClickListener(toolbarClickListener);

        ptzRightButton = (ImageButton) findViewById(R.id.iv_lv_ptz_right);
        ptzLeftButton = (ImageButton) findViewById(R.id.iv_lv_ptz_left);
        ptzUpButton = (ImageButton) findViewById(R.id.iv_lv_ptz_up);
        ptzDownButton = (ImageButton) findViewById(R.id.iv_lv_ptz_down);

        ptzRightButton.setOnTouchListener(this);
        ptzLeftButton.setOnTouchListener(this);
        ptzUpButton.setOnTouchListener(this);
        ptzDownButton.setOnTouchListener(this);

        titleText = (TextView) findViewById(R.id.tvTitle);
        titleText.setText(deviceInfo.nickname);
        titleText.setOnClickListener(toolbarClickListener);

        settingsButton = (ImageButton) findViewById(R.id.bar_right_imgBtn);
        settingsButton.setBackgroundResource(R.drawable.btn_seting_switch);
        settingsButton.setVisibility(View.VISIBLE);
        settingsButton.setOnClickListener(toolbarClickListener);

        progressLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        liveLayout = (RelativeLayout) findViewById(R.id.rl_online);

        firstImageView = (ImageView) findViewById(R.id.item_first_image);
        backgroundImage = (ImageView) findViewById(R.id.item_bg_image);
        noSignalImage = (ImageView) findViewById(R.id.play_img);


        // With isDewarpMode set, the live area starts hidden. Otherwise it is shown, and a tap on
        // it starts the stream.
        if(NewMultiViewActivity.isDewarpMode) {
            liveLayout.setVisibility(View.GONE);
        } else {
            liveLayout.setVisibility(View.VISIBLE);
        }


        bufferBar = (ProgressBar) findViewById(R.id.s_progressBar);
        loadingBar = (ProgressBar) findViewById(R.id.recodingprogressBar);

        landSoundButton = (ImageButton) findViewById(R.id.btn_sound);
        soundButton = (ImageButton) findViewById(R.id.btnSound);
        talkButtonLand = (ImageButton) findViewById(R.id.btn_speaker);
        talkButton = (ImageButton) findViewById(R.id.btnSpeaker);
        recordButtonLand = (ImageButton) findViewById(R.id.button_recording);
        recordButton = (ImageButton) findViewById(R.id.buttonRecording);
        snapshotButtonLand = (ImageButton) findViewById(R.id.button_snapshot);
        snapshotButton = (ImageButton) findViewById(R.id.buttonSnapshot);
        btnPhotoLandscape = (ImageButton) findViewById(R.id.buttonSetwifi);
        qvgaButtonLand = (ImageButton) findViewById(R.id.button_QVGA);
        qvgaButton = (ImageButton) findViewById(R.id.buttonQVGA);
        fullScreenButton = (ImageButton) findViewById(R.id.btnFullScreen);
        eventListButton = (ImageButton) findViewById(R.id.btnEventlist);
        statusLedButtonLand = (ImageButton) findViewById(R.id.button_staled);
        irLedButton = (ImageButton) findViewById(R.id.button_irled);
        statusLedButton = (ImageButton) findViewById(R.id.buttonStaled);
        irLedButtonPortrait = (ImageButton) findViewById(R.id.buttonIrled);
        cameraSwitchButton = (ImageButton) findViewById(R.id.button_up_down);
        flipButton = (ImageButton) findViewById(R.id.buttonUpdown);

        batteryIcon = (ImageView) findViewById(R.id.bat_level_display);
        setBatteryLevel(batteryLevel);

        bottomToolbar = (LinearLayout) findViewById(R.id.null_layout);
        landscapeToolbar = (LinearLayout) findViewById(R.id.videoQualityLayout);
        contentLayout = (LinearLayout) findViewById(R.id.layoutRecording);

        maxButton = (Button) findViewById(R.id.btnMAX);
        midButton = (Button) findViewById(R.id.btnMID);
        minButton = (Button) findViewById(R.id.btnMIN);

        modeText = (TextView) findViewById(R.id.recording_tip);
        elapsedView = (TextView) findViewById(R.id.tvRecording);
        connectButton2 = (Button) findViewById(R.id.btn_ConnectionStatus);
        connectButton2.bringToFront();

        debugText = (TextView) findViewById(R.id.txtResolution);
        connectingText = (TextView) findViewById(R.id.txtResolution1);
        // mQualityText points at the same view as debugText, so setQualityText and updateInfoText
        // write to the same text view.
        mQualityText = debugText;
        buttonBar = (LinearLayout) findViewById(R.id.pnlCameraInfo);
        buttonBar.setVisibility(View.GONE);

        fpsLabel = (TextView) findViewById(R.id.txtShowFPS);
        bpsText = (TextView) findViewById(R.id.txtShowBPS);
        onlineNumberLabel = (TextView) findViewById(R.id.txtShowOnlineNumber);
        sidDebugText = (TextView) findViewById(R.id.txtShowSID);
        cmdDebugText = (TextView) findViewById(R.id.txtShowCMD);

        frameRatioText = (TextView) findViewById(R.id.txtShowFrameRatio);
        frameCountSlashText = (TextView) findViewById(R.id.txtFrameCountSlash);
        connectionModeText = (TextView) findViewById(R.id.txtConnectionMode);
        codecText = (TextView) findViewById(R.id.txtCodec);
        debugText = (TextView) findViewById(R.id.txtResolution);
        frameRateText = (TextView) findViewById(R.id.txtFrameRate);
        bitrateText = (TextView) findViewById(R.id.txtBitRate);
        onlineNumberText = (TextView) findViewById(R.id.txtOnlineNumber);
        sidText = (TextView) findViewById(R.id.txtSID);
        cmdText = (TextView) findViewById(R.id.txtCMD);
        frameCountText = (TextView) findViewById(R.id.txtFrameCount);
        incompleteFrameCountText = (TextView) findViewById(R.id.txtIncompleteFrameCount);

        connectionModeText.setText("");

        controlBarLayout = (LinearLayout) findViewById(R.id.layout_speech);
        loadingImage = (ImageView) findViewById(R.id.speech_cancel);
        loadingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableControls();
            }
        });
        speechIconView = (VoiceLineView) findViewById(R.id.icon_speech);
        errorText = (TextView) findViewById(R.id.text_speech);

        landSoundButton.setOnClickListener(toolbarClickListener);
        soundButton.setOnClickListener(toolbarClickListener);
        talkButtonLand.setOnClickListener(toolbarClickListener);
        talkButton.setOnClickListener(toolbarClickListener);
        recordButtonLand.setOnClickListener(toolbarClickListener);
        recordButton.setOnClickListener(toolbarClickListener);
        snapshotButtonLand.setOnClickListener(toolbarClickListener);
        snapshotButton.setOnClickListener(toolbarClickListener);
        btnPhotoLandscape.setOnClickListener(toolbarClickListener);
        qvgaButtonLand.setOnClickListener(toolbarClickListener);
        qvgaButton.setOnClickListener(toolbarClickListener);
        fullScreenButton.setOnClickListener(toolbarClickListener);
        eventListButton.setOnClickListener(toolbarClickListener);
        statusLedButtonLand.setOnClickListener(toolbarClickListener);
        irLedButton.setOnClickListener(toolbarClickListener);
        statusLedButton.setOnClickListener(toolbarClickListener);
        irLedButtonPortrait.setOnClickListener(toolbarClickListener);
        cameraSwitchButton.setOnClickListener(toolbarClickListener);
        flipButton.setOnClickListener(toolbarClickListener);
        maxButton.setOnClickListener(toolbarClickListener);
        midButton.setOnClickListener(toolbarClickListener);
        minButton.setOnClickListener(toolbarClickListener);
        titleText.setOnClickListener(toolbarClickListener);
        liveLayout.setOnClickListener(toolbarClickListener);
        talkButton.setOnLongClickListener(talkLongClickListener);

        hwCheckCount = 0;

        // The monitor gets its listener and the camera right away; frames appear once the camera
        // shows the channel.
        videoMonitor = (VideoMonitor) findViewById(R.id.mVideoMonitor);
        videoMonitor.TK_setMonitorListener(monitorListener);
        videoMonitor.TK_attachCamera(camera, channel);

        setupPortraitLayout();
        setupRoundMenuListeners();
    }

    /**************************************************************************
     * Normal Update Function
     **************************************************************************/
    private void updateToolbarVisibility() {
        // Re-applies visibility, enabled state and icons from the current flags. Both layout
        // setups call it as their last step.
        hideProgress();

        // inLandscapeLayout chooses which control set is visible. When it is true, the status
        // button and full-screen buttons are hidden and the bottom bar is shown. When it is false,
        // the reverse applies and controlBar is also made visible.
        if (inLandscapeLayout) {
            connectButton2.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
            fullScreenButton.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);

            // While recording, the record button shows the stop image and the listed controls are
            // disabled. Only the controls in the set matching inLandscapeLayout are touched.
            if (isRecording) {
                contentLayout.setVisibility(View.VISIBLE);
                recordButtonLand.setBackgroundResource(R.drawable.btn_lv_record_stop);
                snapshotButtonLand.setEnabled(false);
                qvgaButtonLand.setEnabled(false);
                statusLedButtonLand.setEnabled(false);
                irLedButton.setEnabled(false);
                cameraSwitchButton.setEnabled(false);
            }
        } else {
            connectButton2.setVisibility(View.VISIBLE);
            settingsButton.setVisibility(View.VISIBLE);
            fullScreenButton.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.GONE);
            controlBar.setVisibility(View.VISIBLE);

            if (isRecording) {
                contentLayout.setVisibility(View.VISIBLE);
                recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
                snapshotButton.setEnabled(false);
                qvgaButton.setEnabled(false);
                statusLedButton.setEnabled(false);
                irLedButtonPortrait.setEnabled(false);
                flipButton.setEnabled(false);
            }
        }

        // Talk is restarted unless isSpeakerMuted marks it as already started by onResume or
        // message 2.
        if (isTalking && !isSpeakerMuted) {
            if (camera != null) {
                camera.TK_startSoundToDevice(channel);
                talkButton.setBackgroundResource(R.drawable.btn_lv_talking_h);
                talkButtonLand.setBackgroundResource(R.drawable.btn_lv_talking_s_h);
            }
        } else {
            loadingBar.setVisibility(View.GONE);
            talkButton.setBackgroundResource(R.drawable.btn_call_on_switch);
            talkButtonLand.setBackgroundResource(R.drawable.btn_land_call_on_switch);
        }

        // These lines set the talk images again from isTalking alone, so they override the branch
        // above.
        talkButton.setBackgroundResource(isTalking ? R.drawable.btn_lv_talking_h : R.drawable.btn_call_on_switch);
        talkButtonLand.setBackgroundResource(isTalking ? R.drawable.btn_lv_talking_s_h : R.drawable.btn_land_call_on_switch);

        // While liveUiInitialized is false, these controls are disabled and the two buttons are
        // hidden on every update. This runs after the recording branch, so it applies in both
        // layouts.
        if (!liveUiInitialized) {
            recordButton.setEnabled(false);
            soundButton.setEnabled(false);
            snapshotButton.setEnabled(false);
            btnPhotoLandscape.setEnabled(false);
            qvgaButton.setEnabled(false);
            eventListButton.setEnabled(false);
            settingsButton.setEnabled(false);
            statusLedButtonLand.setEnabled(false);
            irLedButton.setEnabled(false);
            cameraSwitchButton.setEnabled(false);
            talkButton.setEnabled(false);
            ptzButton.setVisibility(View.GONE);
            fullScreenButton.setVisibility(View.GONE);
        }

        // The button colour follows connectionStatus. Connecting and any unrecognised text share
        // the connecting style.
        if (connectButton2 != null) {
            if (getText(R.string.connstus_connecting).toString().equals(connectionStatus)) {
                connectButton2.setBackgroundResource(R.drawable.btn_corners_connecting);
            } else if (getText(R.string.connstus_connected).toString().equals(connectionStatus)) {
                connectButton2.setBackgroundResource(R.drawable.btn_corners_online);
            } else if (getText(R.string.connstus_wrong_password).toString().equals(connectionStatus)) {
                connectButton2.setBackgroundResource(R.drawable.btn_corners_wrongpw);
            } else {
                connectButton2.setBackgroundResource(R.drawable.btn_corners_connecting);
            }
        }

        connectButton2.setText(connectionStatus);
        setStatusLed(statusLed);
        setIrLed(irLed);

        // Sound is restarted on every refresh while soundEnabled is set.
        if (soundEnabled && camera != null) {
            setSoundState(camera, channel, soundEnabled);
        }

        if (videoQuality != -1) {
            setQualityTextColor(videoQuality);
        }
    }

    private void showQvgaPanel() {
        landscapeToolbar.setVisibility(View.VISIBLE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    // A short press sends a single step; a held press is stopped on release.
    private void handlePtzCommand(int cmd, int action) {
        // A press only arms message 101 to fire ptzHoldDelayMs later; nothing is sent yet.
        if (action == MotionEvent.ACTION_DOWN) {
            lastActionTime = System.currentTimeMillis();
            Bundle data = new Bundle();
            data.putInt("ptz_cmd", cmd);
            Message msg = uiHandler.obtainMessage();
            msg.what = 101;
            msg.setData(data);
            uiHandler.sendMessageDelayed(msg, ptzHoldDelayMs);
        } else if (action == MotionEvent.ACTION_UP) {
            uiHandler.removeMessages(101);
            // Only a release within ptzHoldDelayMs of the press sends one step. With the default of
            // 400 ms, a release at 250 ms cancels the delayed message before it is delivered and
            // sends cmd once. A release at 900 ms comes after the message was delivered at 400 ms,
            // so removeMessages finds nothing and the held-press branch runs.
            if (System.currentTimeMillis() - lastActionTime < ptzHoldDelayMs) {
                sendPtzCommand(cmd, false);
            } else {
                // A held press ends here: the repeating executor is shut down and a command-0
                // packet is sent on deviceInfo.channelIndex.
                if (ptzExecutor != null) {
                    ptzExecutor.shutdownNow();
                    ptzExecutor = null;
                }
                camera.TK_sendIOCtrlToChannel(deviceInfo.channelIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 0, (byte) 38,
                                (byte) 0, (byte) 0, (byte) 0, (byte) 0));
            }
        }
    }

    /**
     * Round menu positions 0 to 3 send commands 1, 6, 2 and 3, the same as onUp, onRight, onDown
     * and onLeft. A click sends one step, a long click starts the one-second repeat, and
     * onMenuLongPress ends it with the command-0 packet.
     */
    private void setupRoundMenuListeners() {
        roundMenuView.setOnMenuClickListener(new OnMenuClickListener() {
            @Override
            public void onMenuClick(int position) {
                switch (position) {
                    case 0:
                        sendPtzCommand(1, false);
                        break;
                    case 1:
                        sendPtzCommand(6, false);
                        break;
                    case 2:
                        sendPtzCommand(2, false);
                        break;
                    case 3:
                        sendPtzCommand(3, false);
                        break;
                }
            }
        });

        roundMenuView.setOnMenuLongClickListener(new OnMenuLongClickListener() {
            @Override
            public void onMenuLongPress() {
                if (ptzExecutor != null) {
                    ptzExecutor.shutdownNow();
                    ptzExecutor = null;
                }
                camera.TK_sendIOCtrlToChannel(deviceInfo.channelIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 0, (byte) 38,
                                (byte) 0, (byte) 0, (byte) 0, (byte) 0));
            }

            @Override
            public void onMenuLongClick(int position) {
                switch (position) {
                    case 0:
                        sendPtzCommand(1, true);
                        break;
                    case 1:
                        sendPtzCommand(6, true);
                        break;
                    case 2:
                        sendPtzCommand(2, true);
                        break;
                    case 3:
                        sendPtzCommand(3, true);
                        break;
                }
            }
        });
    }


    
    // CONSTANTS
    

    private static final float VIEW_LAYOUT_RATIO = 0.4f;
    /**
     * In portrait, the video container and the speaker area each take VIEW_LAYOUT_RATIO (40%) of
     * the parent height, and the control bar takes this 10%.
     */
    private static final float CTRL_BAR_LAYOUT_RATIO = 0.1f;

    /**
     * Passed through dpToPx, so it is read as dp: 36 dp at density 2 is 72 px. It sets the toolbar
     * and control bar heights and the up arrow's top margin.
     */
    private static final int BTN_WIDTH_PX_LAND = 36;
    /**
     * Padding for the PTZ arrows, also read as dp through dpToPx.
     */
    private static final int BTN_MARGIN_PX = 10;

    // MEMBER VARIABLES


    private boolean mIsRecordingPress = false;
    private boolean mIsHoldingOn = false;

    private boolean mIsSupportSD =  false;    



    private int mMiniVideoHeight;
    private int mMiniVideoWidth;

    /**
     * Cancelled by cancelStartListenRun when talk starts in talkMode 0.
     */
    private ScheduledFuture mScheduledRefreshFuture = null;

    /**
     * Pending showDialogRunnable for a password change; cancelDlgDelayRun clears it.
     */
    private ScheduledFuture dlgDelayFuture = null;



    // UI CONTROLS



    private TextView mQualityText;
    private TextView mQualityTextLand;

    private ImageButton mButtonDefinition;

    /**
     * Cancelled by cancelPtzRepeat during a quality change.
     */
    private ScheduledFuture ptz_run = null;
    
    // FIELDS

    private boolean ptzControlsShown;
    private long lastPressTime;
        

    // PROTECTED METHODS

    /**
     * 根据横竖屏状态来切换PTZ
     *
     */
	private void togglePtzVisibility() {
		// ptzControlsShown records whether the PTZ controls are shown. This method applies the
		// opposite of the current state and then flips the flag, so each call toggles the
		// controls. A call in any other orientation still flips the flag without touching a view.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (ptzControlsShown) {
                ptzLiveButton.setBackgroundResource(R.drawable.btn_lv_ptz_n);
                ptzLeftButton.setVisibility(View.GONE);
                ptzRightButton.setVisibility(View.GONE);
                ptzUpButton.setVisibility(View.GONE);
                ptzDownButton.setVisibility(View.GONE);
			} else {
                ptzLiveButton.setBackgroundResource(R.drawable.btn_lv_ptz_h);
                ptzLeftButton.setVisibility(View.VISIBLE);
                ptzRightButton.setVisibility(View.VISIBLE);
                ptzUpButton.setVisibility(View.VISIBLE);
                ptzDownButton.setVisibility(View.VISIBLE);
			}
		}else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			if (ptzControlsShown) {
                ptzButton.setBackgroundResource(R.drawable.btn_ptz_n);
                roundMenuView.setVisibility(View.GONE);
                soundLayout.setVisibility(View.VISIBLE);
                recordLayout.setVisibility(View.VISIBLE);
                snapshotLayout.setVisibility(View.VISIBLE);
			}else {
                ptzButton.setBackgroundResource(R.drawable.btn_ptz_h);
                roundMenuView.setVisibility(View.VISIBLE);
                soundLayout.setVisibility(View.GONE);
                recordLayout.setVisibility(View.GONE);
                snapshotLayout.setVisibility(View.GONE);
			}
		}
		ptzControlsShown = !ptzControlsShown;
	}

	/**
	 * Leaves live view. It marks the camera as not in live view and stores audioMode as 1 when
	 * sound was on, 2 when only talk was on, and 0 otherwise. It then stops any recording and
	 * clears isSessionActive. Mode 2 keeps the activity open so onKeyDown can take the exit
	 * thumbnail; any other mode finishes.
	 */
	private void handleBackKey(int mode) {            
        AppLog.log("LiveViewNewActivity", "==== onKeyDown KEYCODE_BACK myCamera = " + camera);
        hideProgress(); 
        
        CameraDevice camera = this.camera;
        if(null != camera) {
            camera.isInLive = false;
            if(soundEnabled) {
                camera.audioMode = 1;
            } else if(isTalking) {
                camera.audioMode = 2;
            } else {
                camera.audioMode = 0;
            }
            
            camera.TK_stopRecording(channel);
        }
        NewMultiViewActivity.isSessionActive = false;

        if (2 != mode) {
            finish();
        }
	}

    /**
     * Cancels the pending status-tip hide, if there is one.
     */
    private void cancelDelayRun() {
        if (delayRunFuture != null) {
            AppLog.log("LiveViewNewActivity", "==== reMoveDelayRun ====");
            delayRunFuture.cancel(true);
            delayRunFuture = null;
        }
    }

    private void cancelDlgDelayRun() {
        if (dlgDelayFuture != null) {
            AppLog.log("LiveViewNewActivity", "==== reMoveDelayRunDlg ====");
            dlgDelayFuture.cancel(true);
            dlgDelayFuture = null;
        }
    }

    /**
     * timeoutRunnable is not cleared, so it can be posted again later. removeCallbacks is harmless when
     * nothing is pending.
     */
    private void cancelIframeRun() {
        if (timeoutRunnable != null) {            
            AppLog.log("LiveViewNewActivity", "==== reMoveDelayRunIframe ====");
            uiHandler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Cancels the pending quality-panel auto-hide.
     */
    private void refreshQvgaState() {
        if (qvgaFuture != null) {
            AppLog.log("LiveViewNewActivity", "==== reMoveDelayRunQVGA ====");
            qvgaFuture.cancel(true);
            qvgaFuture = null;
        }
    }

    private void cancelRefreshImgRun() {
        if (delayedRefreshTask!= null) {
            AppLog.log("LiveViewNewActivity", "==== reMoveDelayRunRefreshImg ====");
            uiHandler.removeCallbacks(delayedRefreshTask);
        }
    }

    /**
     * This drops a pending finishRunnable so the activity is not finished by a delayed post.
     */
    private void cancelFinishRun() {
        Runnable runner = finishRunnable;
        if (runner != null) {
            uiHandler.removeCallbacks(runner);
        }
	}

    /**
     * Cancels mScheduledRefreshFuture before talk starts.
     */
    private void cancelStartListenRun() {
        if (null != mScheduledRefreshFuture) {
            AppLog.log("LiveViewNewActivity", "==== delayRunStartListen ====");
            mScheduledRefreshFuture.cancel(true);
            mScheduledRefreshFuture = null;
        }
    }

	private void hideProgress() {
		AppLog.log("LiveViewNewActivity", "==== reMoveprogress ====");
        // The bar is only hidden when it is showing. The change is posted
        // so the method can be called from any thread.
        if (bufferBar != null && bufferBar.getVisibility() == View.VISIBLE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bufferBar.setVisibility(View.GONE);
                }
            });
        }
	}
	
	/**
	 * Returns early until a video size is known, and while the monitor or the container is
	 * unbound.
	 */
	private void rescaleMonitor() {
        if (videoHeight == 0 || videoWidth == 0) {
            return;
        }

        Display display =
                getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int mWidth = size.x;
        int mHeight = size.y;

        if (videoMonitor == null
                || containerLayout == null) {
            return;
        }
        AppLog.log("LiveViewNewActivity", "==== reScaleMonitor run ==== screenHeight = " + mHeight + " screenWidth = "
                + mWidth);

        // For example, a 1080 x 2340 display is PORTRAIT and its params are left alone. A 2340 x
        // 1080 display sets the monitor to 2340 x 1080 in either landscape mode; the mode only
        // records whether the previous width was wider than the screen.
        if (mHeight >= mWidth) {
            orientation = FrameMode.PORTRAIT;
        } else {
            if (videoMonitor.getLayoutParams().width > mWidth) {
                orientation = FrameMode.LANDSCAPE_COL_MAJOR;

                videoMonitor.getLayoutParams().width = mWidth;
                videoMonitor.getLayoutParams().height = mHeight;
            } else {
                orientation = FrameMode.LANDSCAPE_ROW_MAJOR;

                videoMonitor.getLayoutParams().width = mWidth;
                videoMonitor.getLayoutParams().height = mHeight;
            }
        }
        mMiniVideoHeight = videoMonitor.getLayoutParams().height;
        mMiniVideoWidth = videoMonitor.getLayoutParams().width;

        AppLog.log("LiveViewNewActivity", "==== mMiniVideoHeight ==== " + mMiniVideoHeight + " ==== mMiniVideoWidth ==== "
                + mMiniVideoWidth + " mFrameMode = " + orientation);


        // In landscape the params are set again, which asks the view for a new layout pass with
        // the new size.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {// 如果已是横屏状态
                    videoMonitor.setLayoutParams(videoMonitor.getLayoutParams());

                }

            }
        });


    }

    /**
     * Stops a pending PTZ repeat held in ptz_run.
     */
    private void cancelPtzRepeat() {
        ScheduledFuture run = ptz_run;
        if (run != null) {
            run.cancel(true);
            ptz_run = null;
        }
    }


    private void sendPtzCommand(final int com, boolean repeat) {
        Camera camera = this.camera;
        if (camera != null) {
            // A repeat sends at once and then one second after each previous send ends. All
            // repeats share one pool until a release shuts it down.
            if (repeat) {
                if (ptzExecutor == null) {
                    ptzExecutor = Executors.newScheduledThreadPool(2);
                }
                ptzExecutor.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        // The channel comes from deviceInfo, not from the channel field used for
                        // recording. com is narrowed to a byte, so values above 127 wrap to
                        // negative.
                        camera.TK_sendIOCtrlToChannel(deviceInfo.channelIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(((byte) com),((byte) 38), ((byte) 0),  ((byte) 0),  ((byte) 0),  ((byte) 0)));
                    }
                }, 0, 1, TimeUnit.SECONDS);
            } else {
                camera.TK_sendIOCtrlToChannel(deviceInfo.channelIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(((byte) com),((byte) 38), ((byte) 0),  ((byte) 0),  ((byte) 0),  ((byte) 0)));
            }
        }
    }

    // battery codes 80-83 and 96-102 each map to one battery icon
    private void setBatteryLevel(int level) {
        // A negative code means no battery level is known yet.
        if (level < 0) {
            return;
        }
        // Codes 84 to 95 and 103 to 111 pass the range test but match no case, so the icon stays
        // as it was. Codes of 112 and above are skipped.
        if (level >= 80 && level < 112) {
            switch (level) {
                case 80:
                    batteryIcon.setImageResource(R.drawable.bat_level_00);
                    break;
                case 81:
                    batteryIcon.setImageResource(R.drawable.bat_level_01);
                    break;
                case 82:
                    batteryIcon.setImageResource(R.drawable.bat_level_02);
                    break;
                case 83:
                    batteryIcon.setImageResource(R.drawable.bat_level_03);
                    break;
                case 96:
                    batteryIcon.setImageResource(R.drawable.bat_level_10);
                    break;
                case 97:
                    batteryIcon.setImageResource(R.drawable.bat_level_11);
                    break;
                case 98:
                    batteryIcon.setImageResource(R.drawable.bat_level_12);
                    break;
                case 99:
                    batteryIcon.setImageResource(R.drawable.bat_level_13);
                    break;
                case 100:
                    batteryIcon.setImageResource(R.drawable.bat_level_14);
                    break;
                case 101:
                    batteryIcon.setImageResource(R.drawable.bat_level_15);
                    break;
                case 102:
                    batteryIcon.setImageResource(R.drawable.bat_level_16);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * State 1 highlights both IR buttons. Otherwise, when landscape (0) is requested, only the
     * portrait button gets its alternate idle image; in any other requested orientation, both get
     * the normal idle image.
     */
    private void setIrLed(int state) {
        if (1 == state) {
            irLedButtonPortrait.setBackgroundResource(R.drawable.btn_lv_led_ir_h);
            irLedButton.setBackgroundResource(R.drawable.btn_lv_led_ir_h);
        } else if (getRequestedOrientation() == 0) {
            irLedButtonPortrait.setBackgroundResource(R.drawable.btn_lv_led_ir_s_n);
        } else {
            irLedButtonPortrait.setBackgroundResource(R.drawable.btn_lv_led_ir_n);
            irLedButton.setBackgroundResource(R.drawable.btn_lv_led_ir_n);
        }
    }

    // shows the PTZ controls for the current orientation without toggling them
    private void refreshPtzLayout() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Only this orientation's toggle button is shown. The controls the buttons
            // toggle are restored from ptzControlsShown.
            ptzButton.setVisibility(View.GONE);
            ptzLiveButton.setVisibility(View.VISIBLE);
            if (ptzControlsShown) {
                ptzLiveButton.setBackgroundResource(R.drawable.btn_lv_ptz_h);
                ptzLeftButton.setVisibility(View.VISIBLE);
                ptzRightButton.setVisibility(View.VISIBLE);
                ptzUpButton.setVisibility(View.VISIBLE);
                ptzDownButton.setVisibility(View.VISIBLE);
            } else {
                ptzLiveButton.setBackgroundResource(R.drawable.btn_lv_ptz_n);
                ptzLeftButton.setVisibility(View.GONE);
                ptzRightButton.setVisibility(View.GONE);
                ptzUpButton.setVisibility(View.GONE);
                ptzDownButton.setVisibility(View.GONE);
            }
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            ptzButton.setVisibility(View.VISIBLE);
            ptzLiveButton.setVisibility(View.GONE);
            ptzLeftButton.setVisibility(View.GONE);
            ptzRightButton.setVisibility(View.GONE);
            ptzUpButton.setVisibility(View.GONE);
            ptzDownButton.setVisibility(View.GONE);
            if (ptzControlsShown) {
                ptzButton.setBackgroundResource(R.drawable.btn_ptz_h);
                roundMenuView.setVisibility(View.VISIBLE);
                soundLayout.setVisibility(View.GONE);
                recordLayout.setVisibility(View.GONE);
                snapshotLayout.setVisibility(View.GONE);
            } else {
                ptzButton.setBackgroundResource(R.drawable.btn_ptz_n);
                roundMenuView.setVisibility(View.GONE);
                soundLayout.setVisibility(View.VISIBLE);
                recordLayout.setVisibility(View.VISIBLE);
                snapshotLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    // highlights the button of the selected quality: 1 high, 3 medium, 5 low
    private void setQualityTextColor(int quality) {
        if (quality == 1) {
            maxButton.setTextColor(getResources().getColor(R.color.bg_hightlight));
            midButton.setTextColor(getResources().getColor(R.color.white));
            minButton.setTextColor(getResources().getColor(R.color.white));
        } else if (quality == 3) {
            maxButton.setTextColor(getResources().getColor(R.color.white));
            midButton.setTextColor(getResources().getColor(R.color.bg_hightlight));
            minButton.setTextColor(getResources().getColor(R.color.white));
        } else if (quality == 5) {
            maxButton.setTextColor(getResources().getColor(R.color.white));
            midButton.setTextColor(getResources().getColor(R.color.white));
            minButton.setTextColor(getResources().getColor(R.color.bg_hightlight));
        } else {
            maxButton.setTextColor(getResources().getColor(R.color.white));
            midButton.setTextColor(getResources().getColor(R.color.white));
            minButton.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Levels other than 1, 3 and 5 leave both texts unchanged.
     */
    private void setQualityText(int quality) {
        int textId;
        if (quality == 1) {
            textId = R.string.txt_1080_high;
        } else if (quality == 3) {
            textId = R.string.txt_1080_medium;
        } else if (quality == 5) {
            textId = R.string.txt_1080_low;
        } else {
            return;
        }
        TextView text = mQualityText;
        if (text != null) {
            text.setText(getString(textId));
        }
        TextView textLand = mQualityTextLand;
        if (textLand != null) {
            textLand.setText(getString(textId));
        }
    }

    /**
     * The mapping here is 1 to 4K, 2 to 2K, 3 to 1080 high and 5 to 1080 medium. It is independent
     * of the one in setQualityText.
     */
    private void updateInfoText(TextView view) {
        if (view != null) {
            int quality = videoQuality;
            if (quality == 1) {
                view.setText(R.string.txt_4K_high);
            } else if (quality == 2) {
                view.setText(R.string.txt_2K_high);
            } else if (quality == 3) {
                view.setText(R.string.txt_1080_high);
            } else if (quality == 5) {
                view.setText(R.string.txt_1080_medium);
            } else {
                view.setText(R.string.txt_low);
            }
        }
    }

    /**
     * Same scheme as setIrLed, applied to the two status LED buttons.
     */
    private void setStatusLed(int state) {
        if (1 == state) {
            statusLedButton.setBackgroundResource(R.drawable.btn_lv_led_sta_h);
            statusLedButtonLand.setBackgroundResource(R.drawable.btn_lv_led_sta_h);
        } else if (getRequestedOrientation() == 0) {
            statusLedButton.setBackgroundResource(R.drawable.btn_lv_led_sta_s_n);
        } else {
            statusLedButton.setBackgroundResource(R.drawable.btn_lv_led_sta_n);
            statusLedButtonLand.setBackgroundResource(R.drawable.btn_lv_led_sta_n);
        }
    }

    /**
     * Switches the shared layout to full screen. The container and the monitor fill the parent,
     * the quality panel stands vertically at the right, and the 36 dp control bar is raised above
     * the video.
     */
    private  void setupLandscapeLayout(){
        Log.d(TAG, "---setupViewInLandscapeLayout---");

        // inLandscapeLayout is only written here and in setupPortraitLayout.
        inLandscapeLayout = true;

        ConstraintLayout.LayoutParams mainContainerLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        containerLayout.setLayoutParams(mainContainerLayoutParams);

        barsVisible = true;

        RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        videoMonitor.setLayoutParams(videoLayoutParams);


        RelativeLayout.LayoutParams bottomToolbarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(this, BTN_WIDTH_PX_LAND));
        bottomToolbarLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        bottomToolbar.setLayoutParams(bottomToolbarLayoutParams);
        RelativeLayout.LayoutParams rightToolbarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rightToolbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        landscapeToolbar.setOrientation(LinearLayout.VERTICAL);
        landscapeToolbar.setLayoutParams(rightToolbarLayoutParams);


        ConstraintLayout.LayoutParams controlBarParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, dpToPx(this, BTN_WIDTH_PX_LAND));

        controlBar.setLayoutParams(controlBarParams);
        controlBar.bringToFront();

        // These params, centred and 36 dp from the top, are applied to the up arrow. The down
        // arrow only gets padding here; its params are set once the bottom bar has been measured.
        RelativeLayout.LayoutParams ptzDownParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ptzDownParams.setMargins( 0, dpToPx(this, BTN_WIDTH_PX_LAND),0,0);
        ptzDownParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ptzDownParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        int btnPading = dpToPx(this, BTN_MARGIN_PX);
        ptzDownButton.setPadding(btnPading,btnPading,btnPading,btnPading);
        ptzUpButton.setLayoutParams(ptzDownParams);

        // rescaleMonitor reads videoMonitor's layout width. That width was just set to MATCH_PARENT
        // (-1), so -1 > screen width is false and this path always picks LANDSCAPE_ROW_MAJOR.
        rescaleMonitor();
        updateToolbarVisibility();
        refreshPtzLayout();


        // The down arrow needs the bottom bar's measured height, so a layout listener places it.
        // The listener removes itself on its first call and uses that height as the bottom margin.
        bottomBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 在这里处理布局完成后的操作，例如获取 RelativeLayout 的高度
                bottomBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int layoutHeight = bottomBar.getHeight();
                LogUtils.E(TAG, "工具栏高度：" + layoutHeight);
                RelativeLayout.LayoutParams ptzDownParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                ptzDownParams.setMargins( 0, 0,0, layoutHeight);
                ptzDownParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                ptzDownParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                int btnPading = dpToPx(LiveViewNewActivity.this, BTN_MARGIN_PX);
                ptzDownButton.setPadding(btnPading, btnPading, btnPading, btnPading);

                ptzDownButton.setLayoutParams(ptzDownParams);
            }
        });

    }

    /**
     * This rebuilds the portrait layout in code and undoes what setupLandscapeLayout set.
     */
    private void setupPortraitLayout() {
        Log.d(TAG, "---setupViewInPortraitLayout---");

        inLandscapeLayout = false;

        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        defaultDisplay.getSize(size);

        int marginstartTop = (size.y - cameraInfoLayout.getHeight() - controlBar.getHeight() ) / 2;

        // The container sits below the camera info area and takes 40% of the parent height; the
        // monitor inside it keeps 35 dp above and below.
        ConstraintLayout.LayoutParams cameraInfoLayoutLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
        cameraInfoLayoutLayoutParams.topToBottom = R.id.layoutCameraInfo;
        cameraInfoLayoutLayoutParams.matchConstraintPercentHeight = VIEW_LAYOUT_RATIO;

        containerLayout.setLayoutParams(cameraInfoLayoutLayoutParams);
        containerLayout.setBackgroundColor(Color.BLACK);

        RelativeLayout.LayoutParams videoMonitorUnderTitleBar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        videoMonitorUnderTitleBar.addRule(RelativeLayout.CENTER_VERTICAL);

        videoMonitorUnderTitleBar.setMargins(0, dpToPx(this, 35), 0, dpToPx(this, 35));
        videoMonitor.setLayoutParams(videoMonitorUnderTitleBar);

        RelativeLayout.LayoutParams bottomToolbarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(this, BTN_WIDTH_PX_LAND));
        bottomToolbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        bottomToolbar.setLayoutParams(bottomToolbarLayoutParams);


        RelativeLayout.LayoutParams LandscapeToolbarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(this, BTN_WIDTH_PX_LAND));
        LandscapeToolbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        landscapeToolbar.setOrientation(LinearLayout.HORIZONTAL);

        landscapeToolbar.setLayoutParams(LandscapeToolbarLayoutParams);

        // The speaker area takes the next 40%, below the container.
        ConstraintLayout.LayoutParams overlayLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
        overlayLayoutParams.topToBottom = R.id.relayoutContainler;
        overlayLayoutParams.matchConstraintPercentHeight = VIEW_LAYOUT_RATIO;

        speakerLayout.setLayoutParams(overlayLayoutParams);

        ConstraintLayout.LayoutParams controlBarParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
        controlBarParams.matchConstraintPercentHeight = CTRL_BAR_LAYOUT_RATIO;
        controlBar.setLayoutParams(controlBarParams);


        // These run after all params are set, so rescaleMonitor and the toolbar and PTZ refreshes
        // see the portrait layout.
        rescaleMonitor();
        updateToolbarVisibility();
        refreshPtzLayout();
    }








	



	

	

	


	private ImageView thumbnailImage;




	/**
	 * Future of the delayed startShowTask scheduled by changeVideoQuality.
	 */
	private ScheduledFuture hideBarsTask = null;


	// Saves a snapshot as thumbnail before leaving; the activity finishes shortly after.
	private boolean saveSnapshotAndExit() {
		// initLiveUI enables qvgaButtonLand and deinitLiveUI disables it, so a thumbnail is taken
		// only while the live UI is up. Otherwise the screen finishes at once and true is
		// returned.
		if (qvgaButtonLand.isEnabled()) {
			isBusy = true;
			uiHandler.postDelayed(finishRunnable, 1000L);
			// The file is Thumbnail/<uid>/Snapshot/Snapshot.png, the same file that
			// updateConnectionState loads as the placeholder image.
			File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/");
			File uidFolder = new File(rootFolder.getAbsolutePath() + File.separator + camera.getUid());
			File snapshotFolder = new File(uidFolder.getAbsolutePath() + File.separator + "Snapshot");
			if (!rootFolder.exists()) {
				try {
					rootFolder.mkdir();
				} catch (SecurityException e) {}
			}
			if (!uidFolder.exists()) {
				try {
					uidFolder.mkdir();
				} catch (SecurityException e) {}
			}
			if (!snapshotFolder.exists()) {
				try {
					snapshotFolder.mkdir();
				} catch (SecurityException e) {}
			}
			lastCapturePath = snapshotFolder.getAbsoluteFile() + File.separator + "Snapshot.png";
			if (camera != null) {
				// The camera listener is cleared, so snapshotListener does not handle this
				// capture, and finishRunnable ends the screen after 1 s.
				camera.TK_setCameraListener(null);
				camera.TK_setSnapshot(channel, lastCapturePath);
			}
			return false;
		}
		finish();
		return true;
	}

	/**
	 * Shows the control bar overlay and starts speech recognition. isVoiceStarted records the
	 * start. No button is null-checked here, so every button must already be bound.
	 */
	private void startVoiceRecognition() {
		if (controlBarLayout != null) {
			controlBarLayout.setVisibility(View.VISIBLE);
		}
		
		if(speechRecognizer!=null){
			isVoiceStarted = true;
			speechRecognizer.resume();
		}
		recordButton.setEnabled(false);
		soundButton.setEnabled(false);
		talkButton.setEnabled(false);
		snapshotButton.setEnabled(false);
		btnPhotoLandscape.setEnabled(false);
		qvgaButton.setEnabled(false);
		eventListButton.setEnabled(false);
		settingsButton.setEnabled(false);
		irLedButtonPortrait.setEnabled(false);
		statusLedButton.setEnabled(false);
		flipButton.setEnabled(false);
	}

	/**
	 * The reverse of startVoiceRecognition. Each button is null-checked, so this may run before the
	 * views are bound.
	 */
	private void enableControls() {
		if (controlBarLayout != null) {
			controlBarLayout.setVisibility(View.GONE);
		}
		
		if(speechRecognizer!=null){
			isVoiceStarted = false;
			speechRecognizer.pause();
		}
		if(recordButton!=null)recordButton.setEnabled(true);
		if(soundButton!=null)soundButton.setEnabled(true);
		if(talkButton!=null)talkButton.setEnabled(true);
		if(snapshotButton!=null)snapshotButton.setEnabled(true);
		if(btnPhotoLandscape!=null)btnPhotoLandscape.setEnabled(true);
		if(qvgaButton!=null)qvgaButton.setEnabled(true);
		if(eventListButton!=null)eventListButton.setEnabled(true);
		if(settingsButton!=null)settingsButton.setEnabled(true);
		if(irLedButtonPortrait!=null)irLedButtonPortrait.setEnabled(true);
		if(statusLedButton!=null)statusLedButton.setEnabled(true);
		if(flipButton!=null)flipButton.setEnabled(true);
	}

	/**
	 * Sends the phone's local date and time with the zone offset in seconds. For UTC+8, 28,800,000
	 * ms / 1000 gives 28,800.
	 */
	private void syncTimeToCamera() {
		Calendar cal = Calendar.getInstance();

		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		int timeZone = 1;

		// sync time to device, offset in seconds
		int zone = TimeZone.getDefault().getOffset(
				System.currentTimeMillis())
				/ 1000;

		camera.setDeviceTime(year, month, day, hour, minute, second, timeZone, zone);
	}
	
	/**
	 * Sends the new level, stops the stream on the UI thread and detaches the monitor;
	 * startShowTask restarts both 500 ms later. While no frame size is known (0 x 0), the call is
	 * dropped.
	 */
	public void changeVideoQuality(int err) {
		if (videoWidth == 0 && videoHeight == 0) {
			return;
		}
		
		if(camera != null){
			camera.setStreamControl(channel,(byte) err);
			this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					camera.TK_stopShow(channel);
				}
				
			});
		}

		if (videoMonitor != null) {
			videoMonitor.TK_deattachCamera();
		}
		cancelPtzRepeat();
		hideBarsTask = ExecutorHelper.schedule(startShowTask, 500L);
	}
	
	/**
	 * On the UI thread, resets every control to its idle image and disabled state and clears the
	 * sound, talk, recording and connection flags. enableControls runs first to close any speech
	 * overlay. stopRecordingUi runs before isRecording is cleared, so an active recording is
	 * actually stopped.
	 */
	public void deinitLiveUI() {
		AppLog.debug("LiveViewNewActivity", "==== deinitLiveUI ====");

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clearing liveUiInitialized lets the next initLiveUI run again.
				if(liveUiInitialized){
					NewMultiViewActivity.isDewarpMode = false;
					liveUiInitialized = false;
				}
				enableControls();
				hideProgress();
				loadingBar.setVisibility(View.GONE);
				soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
				snapshotButton.setBackgroundResource(R.drawable.btn_tb_snapshot_off_switch);
				recordButton.setBackgroundResource(R.drawable.btn_tb_recording_switch_start);
				btnPhotoLandscape.setBackgroundResource(R.drawable.btn_tb_setwifi);
				qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
				statusLedButton.setBackgroundResource(R.drawable.btn_staled_switch);
				irLedButtonPortrait.setBackgroundResource(R.drawable.btn_irled_switch);
				flipButton.setBackgroundResource(R.drawable.btn_up_down_switch);
				talkButton.setBackgroundResource(R.drawable.btn_call_on_switch);
				
				landSoundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
				snapshotButtonLand.setBackgroundResource(R.drawable.btn_land_snapshot_off_switch);
				recordButtonLand.setBackgroundResource(R.drawable.btn_land_recording_switch_start);
				qvgaButtonLand.setBackgroundResource(R.drawable.btn_land_qvga_switch);
				statusLedButtonLand.setBackgroundResource(R.drawable.btn_land_staled_switch);
				irLedButton.setBackgroundResource(R.drawable.btn_land_irled_switch);
				cameraSwitchButton.setBackgroundResource(R.drawable.btn_land_up_down_switch);
				talkButtonLand.setBackgroundResource(R.drawable.btn_land_call_on_switch);
				
				stopRecordingUi();
				soundButton.setEnabled(false);
				landSoundButton.setEnabled(false);
				recordButton.setEnabled(false);
				recordButtonLand.setEnabled(false);
				snapshotButton.setEnabled(false);
				snapshotButtonLand.setEnabled(false);
				btnPhotoLandscape.setEnabled(false);
				qvgaButton.setEnabled(false);
				qvgaButtonLand.setEnabled(false);
				eventListButton.setEnabled(false);
				settingsButton.setEnabled(false);
				talkButtonLand.setEnabled(false);
				talkButton.setEnabled(false);
				irLedButtonPortrait.setEnabled(false);
				irLedButton.setEnabled(false);
				statusLedButton.setEnabled(false);
				statusLedButtonLand.setEnabled(false);
				flipButton.setEnabled(false);
				cameraSwitchButton.setEnabled(false);
				ptzButton.setVisibility(View.GONE);
				fullScreenButton.setVisibility(View.GONE);

				soundEnabled = false;
				isTalking = false;
				isRecording = false;
				isConnected = false;
				isSpeakerMuted = false;
				liveLayout.setVisibility(View.VISIBLE);
				setStatusLed(statusLed);
				setIrLed(irLed);
			}
		});
	}
	
	public void initLiveUI() {
		// Runs once per connection. A later call does nothing until deinitLiveUI clears
		// liveUiInitialized.
		if(!liveUiInitialized){
			liveUiInitialized = true;
			if(!NewMultiViewActivity.codecUnavailable)
				hwCheckCount=0;
			
			NewMultiViewActivity.isDewarpMode = false;
			cancelIframeRun();
			hideProgress();
		
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					liveLayout.setVisibility(View.GONE);
					recordButton.setEnabled(true);
					recordButtonLand.setEnabled(true);
					soundButton.setEnabled(true);
					landSoundButton.setEnabled(true);
					talkButton.setEnabled(true);
					talkButtonLand.setEnabled(true);
					snapshotButton.setEnabled(true);
					snapshotButtonLand.setEnabled(true);
					btnPhotoLandscape.setEnabled(true);
					qvgaButton.setEnabled(true);
					qvgaButtonLand.setEnabled(true);
					eventListButton.setEnabled(true);
					settingsButton.setEnabled(true);
					ptzButton.setVisibility(View.VISIBLE);
					fullScreenButton.setVisibility(View.VISIBLE);
					statusLedButton.setEnabled(true);
					statusLedButtonLand.setEnabled(true);
					irLedButtonPortrait.setEnabled(true);
					irLedButton.setEnabled(true);
					flipButton.setEnabled(true);
					cameraSwitchButton.setEnabled(true);
				}
			});
			// Once per connection, asks for the status LED on channel 0 and sends the stored
			// display mode.
			camera.requestStatusLed(0);
			camera.sendDisplayMode(deviceInfo.displayMode);
		}
	}
	
	/**
	 * Called when the user accepts the weak-password prompt. The prompt is switched off for this
	 * device, and a change-password dialog checks the fields before anything is sent.
	 */
	@Override
	public void onModify() {
		skipPasswordCheck = true;
		Prefs.put(this, channelTag, Boolean.TRUE);
		isChangingPassword = false;
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.HoloAlertDialog)).create();
        dialog.setIcon(android.R.drawable.ic_menu_more);
        View modifySecurityCodeDialogView = dialog.getLayoutInflater().inflate(R.layout.modify_security_code, null);
        dialog.setView(modifySecurityCodeDialogView);
		dialog.setCanceledOnTouchOutside(false);
     
        final EditText edtOldPassword = (EditText)modifySecurityCodeDialogView.findViewById(R.id.edtOldPassword);
        final EditText edtNewPassword = (EditText)modifySecurityCodeDialogView.findViewById(R.id.edtNewPassword);
        final EditText edtConfirmPassword = (EditText)modifySecurityCodeDialogView.findViewById(R.id.edtConfirmPassword);
        
        Button btnOK = (Button)modifySecurityCodeDialogView.findViewById(R.id.btnOK);
        Button btnCancel = (Button)modifySecurityCodeDialogView.findViewById(R.id.btnCancel);
        
        btnOK.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		// The progress view and a 20 s timeout start before the checks, and each failed
        		// check cancels them again.
        		progressLayout.setVisibility(View.VISIBLE);
        		cancelDlgDelayRun();
        		dlgDelayFuture = ExecutorHelper.schedule(showDialogRunnable, 20 * 1000L);
        		final String oldPwd = edtOldPassword.getText().toString();
                final String newPwd = edtNewPassword.getText().toString();
                final String confirmPwd = edtConfirmPassword.getText().toString();
                
                AppLog.debug("LiveViewNewActivity", "==== CheckPw easy password ====");
                
                // Checks run in a fixed order: empty fields, old password against savedPassword, new
                // against confirm, old equal to new, then the new password's length and content.
                // Only the first failing check is reported.
                if (oldPwd.length() == 0  || newPwd.length() == 0 || confirmPwd.length() == 0) {
                	cancelDlgDelayRun();
                	progressLayout.setVisibility(View.GONE);
                	AlertDialog builder = new AlertMessageDialog(LiveViewNewActivity.this, LiveViewNewActivity.this.getText(R.string.tips_all_field_can_not_empty).toString(), getText(R.string.ok).toString());
                	builder.setCanceledOnTouchOutside(false);
                	builder.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					builder.show();
                    return;
                }
                else if (oldPwd.equalsIgnoreCase(savedPassword) == false) {
                	cancelDlgDelayRun();
                	progressLayout.setVisibility(View.GONE);
                	AlertDialog builder = new AlertMessageDialog(LiveViewNewActivity.this, LiveViewNewActivity.this.getText(R.string.tips_old_password_is_wrong).toString(), getText(R.string.ok).toString());
                	builder.setCanceledOnTouchOutside(false);
                	builder.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					builder.show();
                    return;
                }
                else if(newPwd.equals(confirmPwd) == false) {
                	cancelDlgDelayRun();
                	progressLayout.setVisibility(View.GONE);
                	AlertDialog builder = new AlertMessageDialog(LiveViewNewActivity.this, LiveViewNewActivity.this.getText(R.string.tips_new_passwords_do_not_match).toString(), getText(R.string.ok).toString());
                	builder.setCanceledOnTouchOutside(false);
                	builder.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					builder.show();
                    return;
                }
                else if(oldPwd.equalsIgnoreCase(confirmPwd)){
                	cancelDlgDelayRun();
                	progressLayout.setVisibility(View.GONE);
                	AlertDialog 	builder = new AlertMessageDialog(LiveViewNewActivity.this, LiveViewNewActivity.this.getText(R.string.tips_old_password_is_sametonewpwd).toString(), getText(R.string.ok).toString());
                	builder.setCanceledOnTouchOutside(false);
                	builder.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					builder.show();
                    return;
                }
                
                else if (newPwd.length() < 8 || newPwd.length() > 20 || AppUtils.isAlphanumericMixed(newPwd) == false) {
                	cancelDlgDelayRun();
                	progressLayout.setVisibility(View.GONE);
                	AlertDialog 	builder = new AlertMessageDialog(LiveViewNewActivity.this, LiveViewNewActivity.this.getText(R.string.txt_Change_Password).toString(), getText(R.string.ok).toString());
                	builder.setCanceledOnTouchOutside(false);
                	builder.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					builder.show();
                    return;
                }
                else{
                	// On success the timeout and progress layout stay active until a reply comes
                	// back. pendingPassword keeps the new password meanwhile. If camera is null, the
                	// dialog still closes without sending anything.
                	if (camera != null) {
                		camera.changePassword(oldPwd, newPwd);
                		pendingPassword = newPwd;
                		isChangingPassword = true;
                		AppLog.debug("LiveViewNewActivity", "==== IOTYPE_USER_IPCAM_SETPASSWORD_REQ ====");
                	}
	                dialog.dismiss();
                }
                
        	}
        });
        
        btnCancel.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		dialog.dismiss();
        	}
        });
        
        dialog.show();
	}
	
	/**
	 * Called when the user declines the prompt. The choice is remembered for this device and the
	 * stream starts: with RGB when isSoundStarted is set, with YUV when isPermissionGranted is
	 * set, and with the plain show otherwise.
	 */
	@Override
	public void cancel() {
		skipPasswordCheck = true;
		Prefs.put(this, channelTag, Boolean.TRUE);
		if(videoMonitor!=null)videoMonitor.TK_deattachCamera();
		bufferBar.setVisibility(View.VISIBLE);
		liveLayout.setVisibility(View.VISIBLE);
		noSignalImage.setVisibility(View.GONE);
		if(isSoundStarted)
		camera.TK_startShowWithRGB(channel, true, NewMultiViewActivity.codecUnavailable, false);
		else if(isPermissionGranted){
			camera.TK_startShowWithYUV(channel, true, NewMultiViewActivity.codecUnavailable, false);
		}else{
			camera.TK_startShow(channel, true, NewMultiViewActivity.codecUnavailable, false);
		}
		videoMonitor.TK_attachCamera(camera, channel);
	}

	
	
	

	
	
	



	// round view control
	private DLRoundMenuView roundMenuView;

	


	
	
	



	
	
	/**
	 * Recording limit, in elapsed ms, for ElapsedTimerThread. Long.MAX_VALUE is never reached.
	 */
	private long lastTouchTime = Long.MAX_VALUE;



	/**
	 * Connecting or connected shows the buffering bar over the cached thumbnail or the background
	 * image. Wrong password shows the unknown icon, and any other text shows the refresh icon. A
	 * null status changes nothing.
	 */
	public void updateConnectionState(String rstatus) {
		if(rstatus!=null) {
            if (getText(R.string.connstus_connecting).toString().equals(rstatus) || getText(R.string.connstus_connected).toString().equals(rstatus)) {
                eventListButton.setEnabled(true);
                settingsButton.setEnabled(true);

                noSignalImage.setVisibility(View.GONE);
                bufferBar.setVisibility(View.VISIBLE);

                boolean hasThum = true;
                Bitmap bm = null;
                // The thumbnail path depends on deviceInfo.uid. A file that exists but cannot be
                // decoded counts as no thumbnail, and deviceInfo.hasSnapshot records the result.
                File tmbFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/" + deviceInfo.uid + "/Snapshot/Snapshot.png");
                if(tmbFile.exists()) {
                    bm = BitmapFactory.decodeFile(tmbFile.getAbsolutePath());
                    if(bm==null) {
                        hasThum = false;
                        deviceInfo.hasSnapshot = false;
                    } else {
                        deviceInfo.hasSnapshot = true;
                    }
                } else {
                    hasThum = false;
                    deviceInfo.hasSnapshot = false;
                }
                if(hasThum) {
                    firstImageView.setImageBitmap(bm);
                    firstImageView.setVisibility(View.VISIBLE);
                    backgroundImage.setVisibility(View.GONE);
                } else {
                    firstImageView.setVisibility(View.GONE);
                    backgroundImage.setVisibility(View.VISIBLE);
                }
            } else if((getText(R.string.connstus_wrong_password).toString()).equals(rstatus)) {
                liveLayout.setVisibility(View.VISIBLE);
                bufferBar.setVisibility(View.GONE);
                firstImageView.setVisibility(View.GONE);
                backgroundImage.setVisibility(View.VISIBLE);
                noSignalImage.setImageResource(R.drawable.btn_add_device_unknow);
                noSignalImage.setVisibility(View.VISIBLE);
            } else {
                liveLayout.setVisibility(View.VISIBLE);
                bufferBar.setVisibility(View.GONE);
                firstImageView.setVisibility(View.GONE);
                backgroundImage.setVisibility(View.VISIBLE);
                noSignalImage.setImageResource(R.drawable.btn_add_device_refresh);
                noSignalImage.setVisibility(View.VISIBLE);
            }
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode==3 && resultCode==RESULT_OK) {
			// nothing to do
		} else if (requestCode==2 && resultCode==RESULT_FIRST_USER) {
			finish();
		}
	}

	/**
	 * Resets the monitor zoom, then applies the layout for the new orientation. Other orientation
	 * values change nothing.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

        AppLog.log("LiveViewNewActivity","==== onConfigurationChanged run ====");

		if (videoMonitor!=null) videoMonitor.scaleReset();

		int orient = getResources().getConfiguration().orientation;
		if (orient==Configuration.ORIENTATION_LANDSCAPE) {
			setupLandscapeLayout();

		} else if (orient==Configuration.ORIENTATION_PORTRAIT) {
			setupPortraitLayout();
		}
	}

	/**
	 * The handlers are made before initFromBundle because it can already call cancelIframeRun on
	 * uiHandler, and camera callbacks post to it. The launch intent must carry extras. taskRunner
	 * is only used by button actions, so it can be created afterwards.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

        uiHandler = new MessageHandler<>(cameraEventListener);
        eventHandler = new MessageHandler<>(loadingListener);

        initFromBundle(bundle);

		// initial task runner
		taskRunner = new ExecutorHelper(2, 3, 10000L);
	}

	/**
	 * Removes this screen's listener from the shared camera and releases the recognizer; the
	 * session itself is left open.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (camera != null) camera.TK_unregisterIOTCListener(iotcListener);
		if (speechRecognizer != null) speechRecognizer.destroy();
	}
	
	/**
	 * Back in landscape requests portrait, sets isDewarpMode and returns without finishing. Back
	 * in portrait stops callbacks, leaves live view without finishing and returns the result of
	 * saveSnapshotAndExit.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

        AppLog.log("LiveViewNewActivity","==== onKeyDown ====");
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (orientation != FrameMode.PORTRAIT) {
                AppLog.log("LiveViewNewActivity","==== onKeyDown SCREEN_ORIENTATION_SENSOR_PORTRAIT====");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        NewMultiViewActivity.isDewarpMode = true;
                    }
                });
                return false;
            } else if (orientation == FrameMode.PORTRAIT) {
                NewMultiViewActivity.isCallbackBlocked = false;
                AppLog.log("robin", "==== onKeyDown quit====");
                cancelIframeRun();
                handleBackKey(2);
            }
	        return saveSnapshotAndExit();
		}
		return super.onKeyDown(keyCode, event);
	}

    /**
     * Only a non-empty event type re-runs setup; other intents are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if(bundle!=null) {
            eventType = bundle.getString("event_type", "");
            if (!"".equalsIgnoreCase(eventType)) {
                handleEventIntent(intent);
            }
        }
    }
	
	/**
	 * Stops the stream and all audio, closes the speech overlay and any recording, clears the
	 * state flags and requests portrait when in landscape, so that onResume starts from a known
	 * state.
	 */
	@Override
	protected void onPause() {
        super.onPause();
        // While requestingPermissions is set, pausing leaves the stream, sound and orientation untouched.
        // Only request code 100 in onRequestPermissionsResult clears it.
        if(requestingPermissions) {
            return;
        }
        cancelIframeRun();
		// stop all camera activities
		fromEvent = false;
		if (camera!=null) {
			if (videoMonitor!=null)
                videoMonitor.TK_deattachCamera();

			camera.isInLive = false;

			if (deviceInfo.echoCancelMode==1)
                camera.TK_stopAcousticEchoCanceler();

			camera.TK_stopSoundToDevice(channel);
			camera.TK_stopSoundToPhone(channel);
			camera.TK_stopShow(channel);
		}
		if(isVoiceStarted) {
            enableControls();
        }
		
		if (isRecording)
			stopRecordingUi();

		soundEnabled = false;
		isTalking = false;
		isRecording = false;
		isSpeakerMuted = false;


        NewMultiViewActivity.isDewarpMode = false;
        if (orientation != FrameMode.PORTRAIT) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            });
        }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch(requestCode){
		  case REQUEST_WRITE_STORAGE:
			  requestingPermissions = false;
			  break;
		}
	}

	/**
	 * Starts from a reset UI showing the play image. The stream restarts by itself only when
	 * isDewarpMode is set and the session is up; otherwise the live area waits for a tap. Sound
	 * and talk restart according to their flags, and the LED and video mode states are requested
	 * again.
	 */
	@Override
	protected void onResume() {
		super.onResume();

        if (camera != null) camera.isInLive = true;
        NewMultiViewActivity.isCallbackBlocked = true;
        deinitLiveUI();
        updateConnectionState(connectionStatus);
        bufferBar.setVisibility(View.GONE);
        noSignalImage.setImageResource(R.drawable.btn_play);
        noSignalImage.setVisibility(View.VISIBLE);
        isPaused2 = true;
		
		// resume camera activities
		if (camera!=null) {
            if(NewMultiViewActivity.isDewarpMode && camera.TK_isSessionConnected()) {
                camera.TK_registerIOTCListener(iotcListener);

                noSignalImage.setVisibility(View.GONE);
                bufferBar.setVisibility(View.VISIBLE);
                liveLayout.setVisibility(View.VISIBLE);

                if (eventType.equalsIgnoreCase("2000") && deviceInfo.echoCancelMode == 1) {
                    soundEnabled = true;
                    isTalking = true;
                }

                if (fromEvent && NewMultiViewActivity.isDewarpEnabled) {
                    camera.TK_startShow(channel, false, NewMultiViewActivity.codecUnavailable, false);
                    NewMultiViewActivity.isDewarpEnabled = false;
                } else {
                    camera.TK_startShow(channel, true, NewMultiViewActivity.codecUnavailable, false);
                }
            } else {
                liveLayout.setVisibility(View.VISIBLE);
            }


            if ((soundEnabled)&&(orientation==FrameMode.PORTRAIT)) {
                setSoundState(camera, channel, soundEnabled);
            } else if ((soundEnabled)&&(orientation!=FrameMode.PORTRAIT)) {
                setSoundState(camera, channel, soundEnabled);
            } else {
                soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
            }
            if ((isTalking)&&(orientation==FrameMode.PORTRAIT)) {
                isSpeakerMuted = true;
                camera.TK_startSoundToDevice(channel);
            } else if ((isTalking)&&(orientation!=FrameMode.PORTRAIT)) {
                isSpeakerMuted = true;
                camera.TK_startSoundToDevice(channel);
            }


            talkButton.setBackgroundResource(isTalking ? R.drawable.btn_lv_talking_h : R.drawable.btn_call_on_switch);
            talkButtonLand.setBackgroundResource(isTalking ? R.drawable.btn_lv_talking_s_h : R.drawable.btn_land_call_on_switch);

            camera.requestStatusLed(channel);
            camera.requestVideoMode(channel);
            camera.requestIrLed(channel);
		}
		

		
		videoMonitor.TK_attachCamera(camera, channel);
	}

	/**
	 * Maps each arrow to its command (up 1, down 2, left 3, right 6) and passes 0 or 1, the values
	 * of ACTION_DOWN and ACTION_UP, to handlePtzCommand. Other actions are ignored, and every
	 * touch is consumed.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int id = view.getId();

		switch(id) {
		case R.id.iv_lv_ptz_down:
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				this.ptzDownButton.setBackgroundResource(R.drawable.btn_lv_ptz_down_h);
				handlePtzCommand(2, 0);	
			}else if(event.getAction() == MotionEvent.ACTION_UP)
			{
				this.ptzDownButton.setBackgroundResource(R.drawable.btn_lv_ptz_down_n);
				handlePtzCommand(2, 1);
			}
			break;
		case R.id.iv_lv_ptz_left:
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				this.ptzLeftButton.setBackgroundResource(R.drawable.btn_lv_ptz_left_h);
				handlePtzCommand(3, 0);
			}else if(event.getAction() == MotionEvent.ACTION_UP)
			{
				this.ptzLeftButton.setBackgroundResource(R.drawable.btn_lv_ptz_left_n);
				handlePtzCommand(3, 1);	
			}
			break;
		case R.id.iv_lv_ptz_right:
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				this.ptzRightButton.setBackgroundResource(R.drawable.btn_lv_ptz_right_h);
				handlePtzCommand(6, 0);	
			}else if(event.getAction() == MotionEvent.ACTION_UP)
			{
				this.ptzRightButton.setBackgroundResource(R.drawable.btn_lv_ptz_right_n);
				handlePtzCommand(6, 1);
			}
			break;
		case R.id.iv_lv_ptz_up:
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				this.ptzUpButton.setBackgroundResource(R.drawable.btn_lv_ptz_up_h);
				handlePtzCommand(1, 0);	
			}else if(event.getAction() == MotionEvent.ACTION_UP)
			{
				this.ptzUpButton.setBackgroundResource(R.drawable.btn_lv_ptz_up_n);
				handlePtzCommand(1, 1);	
			}
			break;
		}
		return true;
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	private class WorkerThread extends Thread {
	}

	/**
	 * Counts recording time on its own thread and shows it as minutes and seconds in elapsedView
	 * on the UI thread.
	 */
	private class ElapsedTimerThread extends Thread {
    	long currentMillis = 0;
    	long lastMillis = 0;
    	long elapsedMillis = 0;
    	public boolean running = false;
    	String elapsedText;
    	Time time = new Time();
    	
    	/**
    	 * Lets run finish after its current pass.
    	 */
    	public void stopTimer() {
    		running = false;
    	}
    	
    	/**
    	 * Polls every 50 ms and only acts once at least 1000 ms have passed since the last
    	 * tick. The first pass sees a gap from 0, so it adds nothing and just sets lastMillis.
    	 */
    	public void run() {
    		running = true;
    		while(running) {
    			currentMillis = System.currentTimeMillis();
    			if((currentMillis - lastMillis) < 1000) {
    				SystemClock.sleep(50);
    				continue;
    			} else {
    				// gaps of two seconds or more are not counted
    				if( (currentMillis - lastMillis) >= 2000 ) {
    					elapsedMillis += 0;
    				} else {
    					// For example, a tick 1040 ms after the previous one adds 1040 ms. With 50
    					// ms polling, counted gaps fall between 1000 ms and about 1050 ms.
    					elapsedMillis += (currentMillis - lastMillis);
    				}
    				time.set(elapsedMillis);
    				elapsedText = time.format("%M:%S");
    				
    				runOnUiThread(new Runnable(){
    					public void run(){
    						elapsedView.setText(elapsedText);

    						// A non-positive lastTouchTime is reset to mean no limit. Once the
    						// elapsed time reaches lastTouchTime during a recording, the recording
    						// is stopped.
    						if(lastTouchTime<=0)
    							lastTouchTime = Long.MAX_VALUE;
    						if((elapsedMillis>=lastTouchTime)&&(isRecording)) {
    							stopRecordingUi();
    						}
    		
    					}
    				});
    				lastMillis = currentMillis;
    				continue;
    			}
    		}
    	}

    }
	
	/**
	 * Starts sound to the phone with the given flag and sets both sound buttons to match. Both
	 * buttons stay enabled either way.
	 */
	public void setSoundState(CameraDevice dev, int ch, boolean en) {
		dev.TK_startSoundToPhone(ch, en);
		if (en) {
			// portrait mode
			soundButton.setBackgroundResource(R.drawable.btn_tb_sound_h);
			soundButton.setEnabled(true);
			
			// landscape mode
			landSoundButton.setBackgroundResource(R.drawable.btn_lv_sound_s_h);
			landSoundButton.setEnabled(true);
		} else {
			// portrait mode
			soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
			soundButton.setEnabled(true);

			// landscape mode
			landSoundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
			landSoundButton.setEnabled(true);
		}
	}

}
