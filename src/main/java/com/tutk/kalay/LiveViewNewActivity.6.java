package com.tutk.kalay;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.view.roundmenu.DLRoundMenuView;
import com.tutk.kalay.view.roundmenu.OnMenuClickListener;
import com.tutk.kalay.view.roundmenu.OnMenuLongClickListener;
import com.tutk.kalay.xunfei.VoiceLineView;
import java.util.concurrent.ScheduledExecutorService;

// Excerpt from the live view screen class. It covers the portrait layout setup, the
// view state update, the PTZ command handling and the round menu listeners.
// Members used here and declared elsewhere in the class:
//   private InterfaceCtrl.SimpleMonitorListener monitorListener
//   private View.OnLongClickListener longClickListener
//   private View.OnClickListener toolbarClickListener
//   private void hideProgress()
//   private void sendPtzCommand(int command, boolean fast)
//   private void setBatteryLevel(int level)
//   private void setIrLed(int state)
//   private void setQualityTextColor(int color)
//   private void setStatusLed(int state)
//   private void setupPortraitLayout()
//   private void enableControls()
//   public void setSoundState(CameraDevice camera, int channel, boolean on)
public class LiveViewNewActivity extends SherlockActivity implements
        ActivityCallbacks.ModifyPasswordListener, View.OnTouchListener {

    private RelativeLayout liveLayout, cameraInfoLayout, controlBar;
    private TextView durationText, frameCountText, frameLossText, frameText;
    private TextView debugText, bitrateText, frameRateText, codecText;
    private TextView frameRatioText, frameCountSlashText, cmdDebugText, sidDebugText;
    private TextView ipText, bpsText, codecText2, batteryText, connectingText, cmdText;
    private Button connectButton2, minButton, connectButton, maxButton;
    private LinearLayout buttonBar, bottomToolbar;
    private ProgressBar bufferBar, loadingBar;
    private LinearLayout contentLayout, landscapeToolbar;
    private DLRoundMenuView roundMenuView;

    private RelativeLayout bottomBar, pictureLayout, portraitPtzRight, recordLayout;
    private RelativeLayout overlayLayoutY, portraitPtzMid, progressLayout;
    private TextView titleText, modeText, elapsedView, errorText;
    private VoiceLineView speechIconView;
    private ImageView firstImageView, loadingImage, backgroundImage, batteryIcon;
    private ImageView noSignalImage;
    private ImageButton landSoundButton, soundButton, btnSnapshot, talkButton;
    private ImageButton recordButtonLand, recordButton, fullscreenButton2, btnSpeech;
    private ImageButton btnPhotoLandscape, qvgaButtonLand, qvgaButton, fullScreenButton;
    private ImageButton btnQuality, fullscreenButton, irLedButton, btnMicLandscape;
    private ImageButton btnPtzLandscape, cameraSwitchButton, btnSpeechLandscape;
    private ImageButton hangupButton, ptzLiveButton, btnFullscreen, ptzLeftButton, ptzRightButton, ptzDownButton, ptzUpButton;
    private RelativeLayout containerLayout;
    private LinearLayout controlBarLayout;

    private CameraDevice camera = null;
    private DeviceInfo deviceInfo = null;
    private String cameraUid, deviceUid;
    private int cameraIndex;
    private int channel = 0;
    private boolean soundEnabled = false;
    private boolean isTalking = false;
    private boolean isRecording = false;
    private boolean isSpeakerMuted = false;
    private String connectionStatus = "";
    private VideoMonitor videoMonitor = null;
    private boolean isHwDecodeRequired = false;
    private int hwCheckCount = 0;
    private int videoQuality = -1;
    private String lastMessage = "";
    private int audioStatus = 0;
    /**
     * This value is both the delay for posting message 101 and the threshold checked on release.
     * Because one value drives both, the short-press and held-press cases split at the same
     * moment.
     */
    public int frameDelayMs = 400;
    private long lastActionTime;
    private ScheduledExecutorService ptzExecutor;
    private int bitrateLimit = 0;
    private int frameRateIndex = 0;
    private int batteryLevel = -1;
    private Handler uiHandler = null;
    private boolean controlsAnimated = false;


	/**************************************************************************
	 * Portrait Layout
	 **************************************************************************/
    private void setupViewInPortraitLayout() {
        // This method rebuilds the whole content view, so every view field is replaced. deviceInfo
        // must be non-null before it runs, because its name is read for the title.
        AppLog.log("LiveViewNewActivity", "==== setupViewInPortraitLayout run ==== type = " + NewMultiViewActivity.codecUnavailable);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        actionBar.hide();

        // setContentView must come before every findViewById below. Otherwise the lookups would
        // search the previous layout.
        setContentView(R.layout.live_view_acty);
        containerLayout = (RelativeLayout) findViewById(R.id.relayoutContainler);
        cameraInfoLayout = (RelativeLayout) findViewById(R.id.layoutCameraInfo);
        controlBar = (RelativeLayout) findViewById(R.id.layoutTitleBar);
        bottomBar = (RelativeLayout) findViewById(R.id.toolbarLayout);
        overlayLayoutY = (RelativeLayout) findViewById(R.id.speakerLayout);
        pictureLayout = (RelativeLayout) findViewById(R.id.layout_sound);
        portraitPtzMid = (RelativeLayout) findViewById(R.id.layout_record);
        portraitPtzRight = (RelativeLayout) findViewById(R.id.layout_snapshot);

        recordLayout = (RelativeLayout) findViewById(R.id.layout_setwifi);
        roundMenuView = (DLRoundMenuView) findViewById(R.id.dl_rmv);
        hangupButton = (ImageButton) findViewById(R.id.btn_ptz);
        ptzLiveButton = (ImageButton) findViewById(R.id.btn_lv_ptz);

        hangupButton.setOnClickListener(toolbarClickListener);
        ptzLiveButton.setOnClickListener(toolbarClickListener);

        ptzRightButton = (ImageButton) findViewById(R.id.iv_lv_ptz_right);
        ptzLeftButton = (ImageButton) findViewById(R.id.iv_lv_ptz_left);
        ptzUpButton = (ImageButton) findViewById(R.id.iv_lv_ptz_up);
        ptzDownButton = (ImageButton) findViewById(R.id.iv_lv_ptz_down);

        // The four PTZ arrows send touches to this activity's onTouch rather than click listeners.
        // Press and release have to be seen separately for handlePtzCommand.
        ptzRightButton.setOnTouchListener(this);
        ptzLeftButton.setOnTouchListener(this);
        ptzUpButton.setOnTouchListener(this);
        ptzDownButton.setOnTouchListener(this);

        titleText = (TextView) findViewById(R.id.tvTitle);
        titleText.setText(deviceInfo.name);
        titleText.setOnClickListener(toolbarClickListener);

        btnFullscreen = (ImageButton) findViewById(R.id.bar_right_imgBtn);
        btnFullscreen.setBackgroundResource(R.drawable.btn_seting_switch);
        btnFullscreen.setVisibility(View.VISIBLE);
        btnFullscreen.setOnClickListener(toolbarClickListener);

        progressLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        liveLayout = (RelativeLayout) findViewById(R.id.rl_online);

        firstImageView = (ImageView) findViewById(R.id.item_first_image);
        backgroundImage = (ImageView) findViewById(R.id.item_bg_image);
        noSignalImage = (ImageView) findViewById(R.id.play_img);


        // In fisheye mode the online layout is hidden. Otherwise it is shown.
        if(NewMultiViewActivity.isFisheyeMode) {
            liveLayout.setVisibility(View.GONE);
        } else {
            liveLayout.setVisibility(View.VISIBLE);
        }


        bufferBar = (ProgressBar) findViewById(R.id.s_progressBar);
        loadingBar = (ProgressBar) findViewById(R.id.recodingprogressBar);

        landSoundButton = (ImageButton) findViewById(R.id.btn_sound);
        soundButton = (ImageButton) findViewById(R.id.btnSound);
        btnSnapshot = (ImageButton) findViewById(R.id.btn_speaker);
        talkButton = (ImageButton) findViewById(R.id.btnSpeaker);
        recordButtonLand = (ImageButton) findViewById(R.id.button_recording);
        recordButton = (ImageButton) findViewById(R.id.buttonRecording);
        fullscreenButton2 = (ImageButton) findViewById(R.id.button_snapshot);
        btnSpeech = (ImageButton) findViewById(R.id.buttonSnapshot);
        btnPhotoLandscape = (ImageButton) findViewById(R.id.buttonSetwifi);
        qvgaButtonLand = (ImageButton) findViewById(R.id.button_QVGA);
        qvgaButton = (ImageButton) findViewById(R.id.buttonQVGA);
        fullScreenButton = (ImageButton) findViewById(R.id.btnFullScreen);
        btnQuality = (ImageButton) findViewById(R.id.btnEventlist);
        fullscreenButton = (ImageButton) findViewById(R.id.button_staled);
        irLedButton = (ImageButton) findViewById(R.id.button_irled);
        btnMicLandscape = (ImageButton) findViewById(R.id.buttonStaled);
        btnPtzLandscape = (ImageButton) findViewById(R.id.buttonIrled);
        cameraSwitchButton = (ImageButton) findViewById(R.id.button_up_down);
        btnSpeechLandscape = (ImageButton) findViewById(R.id.buttonUpdown);

        batteryIcon = (ImageView) findViewById(R.id.bat_level_display);
        // This reapplies the stored batteryLevel, initially -1, to the newly looked-up icon.
        setBatteryLevel(batteryLevel);

        bottomToolbar = (LinearLayout) findViewById(R.id.null_layout);
        landscapeToolbar = (LinearLayout) findViewById(R.id.videoQualityLayout);
        contentLayout = (LinearLayout) findViewById(R.id.layoutRecording);

        maxButton = (Button) findViewById(R.id.btnMAX);
        connectButton = (Button) findViewById(R.id.btnMID);
        minButton = (Button) findViewById(R.id.btnMIN);

        modeText = (TextView) findViewById(R.id.recording_tip);
        elapsedView = (TextView) findViewById(R.id.tvRecording);
        connectButton2 = (Button) findViewById(R.id.btn_ConnectionStatus);
        // This keeps the status button drawn above its siblings in the relative layout.
        connectButton2.bringToFront();

        debugText = (TextView) findViewById(R.id.txtResolution);
        connectingText = (TextView) findViewById(R.id.txtResolution1);
        buttonBar = (LinearLayout) findViewById(R.id.pnlCameraInfo);
        buttonBar.setVisibility(View.GONE);

        codecText2 = (TextView) findViewById(R.id.txtShowFPS);
        bpsText = (TextView) findViewById(R.id.txtShowBPS);
        ipText = (TextView) findViewById(R.id.txtShowOnlineNumber);
        sidDebugText = (TextView) findViewById(R.id.txtShowSID);
        cmdDebugText = (TextView) findViewById(R.id.txtShowCMD);

        frameRatioText = (TextView) findViewById(R.id.txtShowFrameRatio);
        frameCountSlashText = (TextView) findViewById(R.id.txtFrameCountSlash);
        batteryText = (TextView) findViewById(R.id.txtConnectionMode);
        codecText = (TextView) findViewById(R.id.txtCodec);
        debugText = (TextView) findViewById(R.id.txtResolution);
        frameRateText = (TextView) findViewById(R.id.txtFrameRate);
        bitrateText = (TextView) findViewById(R.id.txtBitRate);
        frameLossText = (TextView) findViewById(R.id.txtOnlineNumber);
        frameText = (TextView) findViewById(R.id.txtSID);
        cmdText = (TextView) findViewById(R.id.txtCMD);
        frameCountText = (TextView) findViewById(R.id.txtFrameCount);
        durationText = (TextView) findViewById(R.id.txtIncompleteFrameCount);

        batteryText.setText("");

        controlBarLayout = (LinearLayout) findViewById(R.id.layout_speech);
        loadingImage = (ImageView) findViewById(R.id.speech_cancel);
        // Tapping this image calls enableControls.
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
        btnSnapshot.setOnClickListener(toolbarClickListener);
        talkButton.setOnClickListener(toolbarClickListener);
        recordButtonLand.setOnClickListener(toolbarClickListener);
        recordButton.setOnClickListener(toolbarClickListener);
        fullscreenButton2.setOnClickListener(toolbarClickListener);
        btnSpeech.setOnClickListener(toolbarClickListener);
        btnPhotoLandscape.setOnClickListener(toolbarClickListener);
        qvgaButtonLand.setOnClickListener(toolbarClickListener);
        qvgaButton.setOnClickListener(toolbarClickListener);
        fullScreenButton.setOnClickListener(toolbarClickListener);
        btnQuality.setOnClickListener(toolbarClickListener);
        fullscreenButton.setOnClickListener(toolbarClickListener);
        irLedButton.setOnClickListener(toolbarClickListener);
        btnMicLandscape.setOnClickListener(toolbarClickListener);
        btnPtzLandscape.setOnClickListener(toolbarClickListener);
        cameraSwitchButton.setOnClickListener(toolbarClickListener);
        btnSpeechLandscape.setOnClickListener(toolbarClickListener);
        maxButton.setOnClickListener(toolbarClickListener);
        connectButton.setOnClickListener(toolbarClickListener);
        minButton.setOnClickListener(toolbarClickListener);
        titleText.setOnClickListener(toolbarClickListener);
        liveLayout.setOnClickListener(toolbarClickListener);
        talkButton.setOnLongClickListener(longClickListener);

        // The counter restarts whenever the layout is rebuilt.
        hwCheckCount = 0;

        // The listener is set before the camera is attached, so callbacks raised by attaching
        // reach monitorListener.
        videoMonitor = (VideoMonitor) findViewById(R.id.mVideoMonitor);
        videoMonitor.TK_setMonitorListener(monitorListener);
        videoMonitor.TK_attachCamera(camera, channel);

        // These run last because they use views looked up above. roundMenuView must already be
        // assigned before setupRoundMenuListeners runs.
        setupPortraitLayout();
        setupRoundMenuListeners();
    }

    /**************************************************************************
     * Normal Update Function
     **************************************************************************/
    private void updateViewState() {
        hideProgress();

        // controlsAnimated chooses which control set is visible. When it is true, the status
        // button and full-screen buttons are hidden and the bottom bar is shown. When it is false,
        // the reverse applies and controlBar is also made visible.
        if (controlsAnimated) {
            connectButton2.setVisibility(View.GONE);
            btnFullscreen.setVisibility(View.GONE);
            fullScreenButton.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);

            // While recording, the record button shows the stop image and the listed controls are
            // disabled. Only the controls in the set matching controlsAnimated are touched.
            if (isRecording) {
                contentLayout.setVisibility(View.VISIBLE);
                recordButtonLand.setBackgroundResource(R.drawable.btn_lv_record_stop);
                fullscreenButton2.setEnabled(false);
                qvgaButtonLand.setEnabled(false);
                fullscreenButton.setEnabled(false);
                irLedButton.setEnabled(false);
                cameraSwitchButton.setEnabled(false);
            }
        } else {
            connectButton2.setVisibility(View.VISIBLE);
            btnFullscreen.setVisibility(View.VISIBLE);
            fullScreenButton.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.GONE);
            controlBar.setVisibility(View.VISIBLE);

            if (isRecording) {
                contentLayout.setVisibility(View.VISIBLE);
                recordButton.setBackgroundResource(R.drawable.btn_lv_record_stop);
                btnSpeech.setEnabled(false);
                qvgaButton.setEnabled(false);
                btnMicLandscape.setEnabled(false);
                btnPtzLandscape.setEnabled(false);
                btnSpeechLandscape.setEnabled(false);
            }
        }

        // Sound to the device is started on every call while talking is on and the speaker is not
        // muted. Nothing is started while camera is null.
        if (isTalking && !isSpeakerMuted) {
            if (camera != null) {
                camera.TK_startSoundToDevice(channel);
                talkButton.setBackgroundResource(R.drawable.btn_lv_talking_h);
                btnSnapshot.setBackgroundResource(R.drawable.btn_lv_talking_s_h);
            }
        } else {
            loadingBar.setVisibility(View.GONE);
            talkButton.setBackgroundResource(R.drawable.btn_call_on_switch);
            btnSnapshot.setBackgroundResource(R.drawable.btn_land_call_on_switch);
        }

        // These two lines decide the final backgrounds. Whatever the branch above set, the talk
        // buttons end up showing the talking images whenever isTalking is true, including when the
        // speaker is muted.
        talkButton.setBackgroundResource(isTalking ? R.drawable.btn_lv_talking_h : R.drawable.btn_call_on_switch);
        btnSnapshot.setBackgroundResource(isTalking ? R.drawable.btn_lv_talking_s_h : R.drawable.btn_land_call_on_switch);

        // While isHwDecodeRequired is false, these controls are disabled and the two buttons are
        // hidden on every update. This runs after the recording branch, so it applies in both
        // layouts.
        if (!isHwDecodeRequired) {
            recordButton.setEnabled(false);
            soundButton.setEnabled(false);
            btnSpeech.setEnabled(false);
            btnPhotoLandscape.setEnabled(false);
            qvgaButton.setEnabled(false);
            btnQuality.setEnabled(false);
            btnFullscreen.setEnabled(false);
            fullscreenButton.setEnabled(false);
            irLedButton.setEnabled(false);
            cameraSwitchButton.setEnabled(false);
            talkButton.setEnabled(false);
            hangupButton.setVisibility(View.GONE);
            fullScreenButton.setVisibility(View.GONE);
        }

        if (connectButton2 != null) {
            // connectionStatus is compared with the localized text of the string resources, so it
            // must hold exactly one of those texts. Any other value falls through to the
            // connecting background, including the initial empty string.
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
        setStatusLed(bitrateLimit);
        setIrLed(frameRateIndex);

        // Sound state is reapplied only when it is on and a camera is attached. An off state is
        // left to the layout defaults.
        if (soundEnabled && camera != null) {
            setSoundState(camera, channel, soundEnabled);
        }

        // -1 is the initial value, so the quality colour is applied only after a quality has been
        // set.
        if (videoQuality != -1) {
            setQualityTextColor(videoQuality);
        }
    }

    private void showVideoQualityLayout() {
        landscapeToolbar.setVisibility(View.VISIBLE);
    }

    /**
     * This returns true only for MEDIA_MOUNTED. A read-only mount or any other state counts as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    // A short press sends a single step; a held press is stopped on release.
    private void handlePtzCommand(int cmd, int action) {
        // Only ACTION_DOWN and ACTION_UP are acted on, and other motion actions are ignored.
        // uiHandler starts as null, so it must be set before the first touch reaches here. camera
        // and deviceInfo are used without a null check on release.
        if (action == MotionEvent.ACTION_DOWN) {
            lastActionTime = System.currentTimeMillis();
            Bundle data = new Bundle();
            data.putInt("ptz_cmd", cmd);
            // The delayed message carries the command under "ptz_cmd" and is handled through
            // uiHandler.
            Message msg = uiHandler.obtainMessage();
            msg.what = 101;
            msg.setData(data);
            uiHandler.sendMessageDelayed(msg, frameDelayMs);
        } else if (action == MotionEvent.ACTION_UP) {
            // This removes every pending message with what 101, not only the one posted by the
            // last press. A second press held on another direction within the delay is cleared
            // too.
            uiHandler.removeMessages(101);
            // Only a release within frameDelayMs of the press sends one step. With the default of
            // 400 ms, a release at 250 ms cancels the delayed message before it is delivered and
            // sends cmd once. A release at 900 ms comes after the message was delivered at 400 ms,
            // so removeMessages finds nothing and the held-press branch runs.
            if (System.currentTimeMillis() - lastActionTime < frameDelayMs) {
                sendPtzCommand(cmd, false);
            } else {
                // Ending a held press shuts the executor down and clears the field before sending
                // the fixed message. That message is the same one onMenuLongPress sends, so keep
                // the two calls identical.
                if (ptzExecutor != null) {
                    ptzExecutor.shutdownNow();
                    ptzExecutor = null;
                }
                camera.sendIOCtrl(deviceInfo.channelIndex, 4097,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 0, (byte) 38,
                                (byte) 0, (byte) 0, (byte) 0, (byte) 0));
            }
        }
    }

    private void setupRoundMenuListeners() {
        roundMenuView.setOnMenuClickListener(new OnMenuClickListener() {
            @Override
            public void onMenuClick(int position) {
                // Positions 0 to 3 send commands 1, 6, 2 and 3 as single steps, with fast set to
                // false. Any other position is ignored.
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
                // Every long-press ends here, whatever menu position was held. It tears down the
                // executor the same way as a held PTZ button release, and sends the same message.
                if (ptzExecutor != null) {
                    ptzExecutor.shutdownNow();
                    ptzExecutor = null;
                }
                camera.sendIOCtrl(deviceInfo.channelIndex, 4097,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 0, (byte) 38,
                                (byte) 0, (byte) 0, (byte) 0, (byte) 0));
            }

            @Override
            public void onMenuLongClick(int position) {
                // Same position-to-command mapping as onMenuClick, but with fast set to true.
                // Positions outside 0 to 3 do nothing.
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

}
