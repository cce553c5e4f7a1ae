package com.tutk.kalay;

import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.kalay.ota.ExecutorHelper;
import com.tutk.kalay.ota.MessageHandler;
import com.tutk.kalay.view.roundmenu.DLRoundMenuView;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.xunfei.SpeechRecognizer;
import com.tutk.kalay.xunfei.VoiceLineView;

/**
 * This is the live view screen for one camera. It handles speech-driven PTZ moves, talk and listen
 * audio state, and the loading-to-content switch.
 */
public class LiveViewNewActivity extends SherlockActivity implements ModifyPasswordDialog.ModifyPasswordListener, View.OnTouchListener {

    private CameraDevice camera = null;
    private CameraInfo deviceInfo = null;
    private VideoMonitor videoMonitor = null;
    private int channel = 0;

    private ElapsedTimerThread h264Timer;
    private boolean soundEnabled = false;
    private boolean isTalking = false;
    private boolean isPaused2 = false;
    private int audioStatus = 0;

    /**
     * These are the runtime permissions this screen asks for: external storage writes and
     * microphone recording.
     */
    String[] requiredPermissions = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.RECORD_AUDIO"};
    private int cameraIndex;
    private String cameraUid;
    private ImageView previewImage;
    private TextView errorText;
    private ImageButton recordButton;
    private ImageButton talkButton;
    private ImageButton soundButton;
    private ImageButton btnSpeech;
    private ImageButton qvgaButton;
    private ImageButton btnSnapshot;
    private ImageButton btnQuality;
    private ImageButton btnFullscreen;
    private ImageButton btnPtzLandscape;
    private ImageButton btnMicLandscape;
    private ImageButton btnSpeechLandscape;
    private ImageButton btnPhotoLandscape;
    private LinearLayout contentLayout;
    private DLRoundMenuView roundMenuView;
    private ProgressBar loadingBar;
    private LinearLayout controlBarLayout;
    private ProgressBar bufferBar;

    public int frameDelayMs = 400;
    private String deviceUid;

    /**
     * Callbacks from speech recognition. a, b, e and g each send one PTZ command pair. c shows
     * recognizer text, d switches audio around recognition, and f restores the controls.
     */
    private SpeechRecognizer.SpeechListener speechListener = new SpeechRecognizer.SpeechListener() {

        @Override
        public void a() {
            if (camera != null && deviceInfo.channelIndex >= 0) {
                Log.d("SpeechRecognition", "  AVIOCTRL_PTZ_LEFT");
                // The PTZ command goes out twice on the same channel, once now and once after 100
                // ms. A negative channelIndex sends nothing.
                camera.TK_sendIOCtrlToChannel(deviceInfo.channelIndex, 4097,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 3, (byte) 0x26, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                // The delayed repeat reads camera and deviceInfo again when it runs, 100 ms later,
                // so it uses whatever camera and channel are current at that moment.
                ExecutorHelper.schedule(new Runnable() {
                    @Override
                    public void run() {
                        camera.TK_sendIOCtrlToChannel(
                                deviceInfo.channelIndex,
                                4097,
                                AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 3, (byte) 0x26, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                    }
                }, 100L);
            }
        }

        @Override
        public void b() {
            if (camera != null && deviceInfo.channelIndex >= 0) {
                Log.d("SpeechRecognition", "  AVIOCTRL_PTZ_RIGHT");
                camera.TK_sendIOCtrlToChannel(deviceInfo.channelIndex, 4097,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 6, (byte) 0x26, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                ExecutorHelper.schedule(new Runnable() {
                    @Override
                    public void run() {
                        camera.TK_sendIOCtrlToChannel(
                                deviceInfo.channelIndex,
                                4097,
                                AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 6, (byte) 0x26, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                    }
                }, 100L);
            }
        }

        @Override
        public void c(final String s) {
            // The text change goes through runOnUiThread, so this callback may be invoked from any
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (errorText != null) errorText.setText(s);
                }
            });
        }

        @Override
        public void d(boolean isFinished) {
            if (isFinished) {
                if (soundEnabled) {
                    if (deviceInfo.mode == 0) {
                        isTalking = false;
                        camera.TK_stopSoundToDevice(channel);
                        talkButton.setBackgroundResource(R.drawable.btn_call_on_switch);
                    }
                    // The mode 0 path clears isTalking before this call. Other modes keep the
                    // current talk state, and both button images then follow it.
                    setSoundState(camera, channel, soundEnabled);
                    talkButton.setBackgroundResource(isTalking ? R.drawable.btn_lv_talking_h : R.drawable.btn_call_on_switch);

                    // 横屏 >> 通话
                    btnSnapshot.setBackgroundResource(isTalking ? R.drawable.btn_lv_talking_s_h : R.drawable.btn_land_call_on_switch);
                }
            } else {
                // While recognition is still running, phone audio is stopped only if sound was on.
                // The finished branch restores it through setSoundState.
                if (soundEnabled) {
                    camera.TK_stopSoundToPhone(channel);
                }
            }
        }

        @Override
        public void e() {
            if (camera != null && deviceInfo.channelIndex >= 0) {
                Log.d("SpeechRecognition", "  AVIOCTRL_PTZ_UP");
                camera.TK_sendIOCtrlToChannel(deviceInfo.channelIndex, 4097,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 1, (byte) 0x26, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                ExecutorHelper.schedule(new Runnable() {
                    @Override
                    public void run() {
                        camera.TK_sendIOCtrlToChannel(
                                deviceInfo.channelIndex,
                                4097,
                                AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 1, (byte) 0x26, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                    }
                }, 100L);
            }
        }

        @Override
        public void f() {
            // This hides the control bar, clears the error text and re-enables the portrait and
            // landscape controls in one UI-thread pass.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    controlBarLayout.setVisibility(View.GONE);
                    if (errorText != null) errorText.setText("");

                    recordButton.setEnabled(true);
                    soundButton.setEnabled(true);
                    talkButton.setEnabled(true);
                    btnSpeech.setEnabled(true);

                    btnPhotoLandscape.setEnabled(true);
                    qvgaButton.setEnabled(true);
                    btnQuality.setEnabled(true);
                    btnFullscreen.setEnabled(true);
                    btnPtzLandscape.setEnabled(true);
                    btnMicLandscape.setEnabled(true);
                    btnSpeechLandscape.setEnabled(true);
                }
            });

        }

        @Override
        public void g() {
            if (camera != null && deviceInfo.channelIndex >= 0) {
                Log.d("SpeechRecognition", "    AVIOCTRL_PTZ_DOWN ");
                camera.TK_sendIOCtrlToChannel(deviceInfo.channelIndex, 4097,
                        AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 2, (byte) 0x26, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                ExecutorHelper.schedule(new Runnable() {
                    @Override
                    public void run() {
                        camera.TK_sendIOCtrlToChannel(
                                deviceInfo.channelIndex,
                                4097,
                                AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 2, (byte) 0x26, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                    }
                }, 100L);
            }
        }

        @Override
        public void onVolumeChanged(final int volume, byte[] bytes) {
            // The volume is handed to the UI thread before it reaches speechIconView. The byte
            // buffer is not read here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    speechIconView.setVolume(volume);
                }
            });
        }
    };
    private VoiceLineView speechIconView;

    private MessageHandler.MessageCallback loadingListener = new MessageHandler.MessageCallback() {
        @Override
        public void onLoaded(Message msg) {
            // Loading finished: the spinner is swapped for the content and elapsed-time counting
            // starts.
            loadingBar.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            // Every load message starts a new ElapsedTimerThread and replaces the h264Timer
            // reference.
            h264Timer = new ElapsedTimerThread();
            h264Timer.start();
        }
    };
}
