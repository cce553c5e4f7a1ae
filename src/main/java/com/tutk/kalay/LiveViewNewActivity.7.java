package com.tutk.kalay;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.view.roundmenu.DLRoundMenuView;
import com.tutk.utils.LogUtils;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LiveViewNewActivity extends SherlockActivity implements ModifyPasswordDialog.ModifyPasswordListener, View.OnTouchListener {
    
    // CONSTANTS
    
    private static final String TAG = "LiveViewNewActivity";

    /**
     * Assigned to O on the video container and the overlay in portrait layout.
     */
    private static final float VIEW_LAYOUT_RATIO = 0.4f;
    /**
     * Assigned to O on the control bar in portrait layout.
     */
    private static final float CTRL_BAR_LAYOUT_RATIO = 0.1f;

    /**
     * This value is passed through dpToPx before use. It serves as the toolbar and control bar
     * height as well as the up button's offset.
     */
    private static final int BTN_WIDTH_PX_LAND = 36;
    private static final int BTN_MARGIN_PX = 10;

    // MEMBER VARIABLES

    private CameraDevice mycamera = null;
    private DeviceInfo mDeviceInfo = null;
    private VideoMonitor videoMonitor = null;
    private Handler mHandler = null;
    private int channel = 0;
    private boolean isListening = false;
    private boolean isTalking = false;   

    private boolean mIsRecordingPress = false;
    private boolean mIsHoldingOn = false;

    private boolean mIsSupportSD =  false;    

    // quality code of the current stream (1, 2, 3, 5)
    private int mVideoQuality = -1;

    private String mDevUID;

    private int videoWidth;
    private int videoHeight;
    private int mMiniVideoHeight;
    private int mMiniVideoWidth;

    private ScheduledFuture mScheduledQvgaFuture = null;
    private ScheduledFuture mScheduledRefreshFuture = null;

    private ScheduledFuture mScheduledDlgRefreshFuture = null;
    private ScheduledFuture mScheduledDelayRunFuture = null;

    private boolean barsVisible = false;
    private boolean controlsAnimated = false;

    private VideoViewMode mViewMode = VideoViewMode.PORTRAIT;

    // UI CONTROLS

    private RelativeLayout mMainVideoContainer;
    private RelativeLayout mCameraInfoLayout;
    private RelativeLayout overlayLayout;
    private RelativeLayout bottomBar;
    private RelativeLayout controlBar;
    private LinearLayout bottomToolbar;
    private LinearLayout landscapeToolbar;

    private ProgressBar mProgressBar;
    private ImageView mBatteryView;
    private RelativeLayout mPictureLayout;
    private RelativeLayout mContronTrol;
    private RelativeLayout mLinerRight;
    private DLRoundMenuView mRelayoutPeron;

    private Button mBtnQualityHigh;
    private Button mBtnQualityMedium;
    private Button mBtnQualityLow;
    private TextView mQualityText;
    private TextView mQualityTextLand;

    private ImageButton mButtonDefinition;
    private ImageButton mBtnCenter;
    private ImageButton mBtnLedS;
    private ImageButton ptzRightButton;
    private ImageButton ptzLeftButton;
    private ImageButton ptzUpButton;
    private ImageButton ptzDownButton;
    private ImageButton mLedControl;
    private ImageButton mLedControlLand;
    private ImageButton mIrLedControl;
    private ImageButton mIrLedControlLand;

    private ScheduledExecutorService ptzThreadPool;
    private ScheduledFuture ptz_run = null;
    
    // FIELDS

    private boolean mPausePressed;
    private long lastPressTime;
    /**
     * When posted on mHandler, this closes the live view after the delay. It is removed by
     * cancelAutoFinish.
     */
    private Runnable autoFinishRunner = new Runnable() {
		public void run() {
            LiveViewNewActivity.this.finish();
		}
	};
        
    /**
     * rescaleVideo sets this from the screen's aspect and the monitor's width before the resize.
     */
    enum VideoViewMode {
        PORTRAIT,
        LANDSCAPE_ROW_MAJOR,
        LANDSCAPE_COL_MAJOR,
    }

    // PROTECTED METHODS

    /**
     * 根据横竖屏状态来切换PTZ
     *
     */
	private void setPtz() {
		// mPausePressed records whether the PTZ controls are shown. This method applies the
		// opposite of the current state and then flips the flag, so each call toggles the
		// controls. A call in any other orientation still flips the flag without touching a view.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mPausePressed) {
                mBtnLedS.setBackgroundResource(R.drawable.btn_lv_ptz_n);
                ptzLeftButton.setVisibility(View.GONE);
                ptzRightButton.setVisibility(View.GONE);
                ptzUpButton.setVisibility(View.GONE);
                ptzDownButton.setVisibility(View.GONE);
			} else {
                mBtnLedS.setBackgroundResource(R.drawable.btn_lv_ptz_h);
                ptzLeftButton.setVisibility(View.VISIBLE);
                ptzRightButton.setVisibility(View.VISIBLE);
                ptzUpButton.setVisibility(View.VISIBLE);
                ptzDownButton.setVisibility(View.VISIBLE);
			}
		}else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			if (mPausePressed) {
                mBtnCenter.setBackgroundResource(R.drawable.btn_ptz_n);
                mRelayoutPeron.setVisibility(View.GONE);
                mPictureLayout.setVisibility(View.VISIBLE);
                mContronTrol.setVisibility(View.VISIBLE);
                mLinerRight.setVisibility(View.VISIBLE);
			}else {
                mBtnCenter.setBackgroundResource(R.drawable.btn_ptz_h);
                mRelayoutPeron.setVisibility(View.VISIBLE);
                mPictureLayout.setVisibility(View.GONE);
                mContronTrol.setVisibility(View.GONE);
                mLinerRight.setVisibility(View.GONE);
			}
		}
		// The flip has to come after the view changes, because both branches above read the old
		// value. refreshPtzLayout reads the flipped value to restore the same state after a
		// relayout.
		mPausePressed = !mPausePressed;
	}

	/**
	 * mode 2 releases the camera but keeps the activity open. Any other mode also finishes it.
	 */
	private void releaseSource(int mode) {            
        AppLog.log("LiveViewNewActivity", "==== onKeyDown KEYCODE_BACK myCamera = " + mycamera);
        hideBuffering(); 
        
        CameraDevice camera = mycamera;
        if(null != camera) {
            camera.isInLiveView = false;
            if(isListening) {
                // Listening wins when both flags are set. The codes are 1 for listening, 2 for
                // talking and 0 for neither.
                camera.audioMode = 1;
            } else if(isTalking) {
                camera.audioMode = 2;
            } else {
                camera.audioMode = 0;
            }
            
            mycamera.TK_stopRecording(channel);
        }
        // This is cleared even when no camera is attached.
        NewMultiViewActivity.isLiveViewRunning = false;

        if (2 != mode) {
            finish();
        }
	}

    /**
     * cancel(true) may interrupt a task that is already running. Nulling the field makes a second
     * call a no-op.
     */
    private void cancelDelyRun() {
        if (mScheduledDelayRunFuture != null) {
            AppLog.log("LiveViewNewActivity", "==== reMoveDelayRun ====");
            mScheduledDelayRunFuture.cancel(true);
            mScheduledDelayRunFuture = null;
        }
    }

    private void cancelDlgDelyRun() {
        if (mScheduledDlgRefreshFuture != null) {
            AppLog.log("LiveViewNewActivity", "==== reMoveDelayRunDlg ====");
            mScheduledDlgRefreshFuture.cancel(true);
            mScheduledDlgRefreshFuture = null;
        }
    }

    /**
     * mIframeRun is not cleared, so it can be posted again later. removeCallbacks is harmless when
     * nothing is pending.
     */
    private void cancelIframeDelyRun() {
        if (mIframeRun != null) {            
            AppLog.log("LiveViewNewActivity", "==== reMoveDelayRunIframe ====");
            mHandler.removeCallbacks(mIframeRun);
        }
    }

    private void cancelQvgaDelyRun() {
        if (mScheduledQvgaFuture != null) {
            AppLog.log("LiveViewNewActivity", "==== reMoveDelayRunQVGA ====");
            mScheduledQvgaFuture.cancel(true);
            mScheduledQvgaFuture = null;
        }
    }

    private void cancelRefreshImgDelyRun() {
        if (mTimeOutRunnable!= null) {
            AppLog.log("LiveViewNewActivity", "==== reMoveDelayRunRefreshImg ====");
            mHandler.removeCallbacks(mTimeOutRunnable);
        }
    }

    /**
     * This drops a pending autoFinishRunner so the activity is not finished by a delayed post.
     */
    private void cancelAutoFinish() {
        Runnable runner = autoFinishRunner;
        if (runner != null) {
            mHandler.removeCallbacks(runner);
        }
	}

    private void cancelStartRefexeDelyRun() {
        if (null != mScheduledRefreshFuture) {
            AppLog.log("LiveViewNewActivity", "==== delayRunStartListen ====");
            mScheduledRefreshFuture.cancel(true);
            mScheduledRefreshFuture = null;
        }
    }

	private void hideBuffering() {
		AppLog.log("LiveViewNewActivity", "==== reMoveprogress ====");
        // The bar is only hidden when it is showing and mIsSupportSD is set. The change is posted
        // so the method can be called from any thread.
        if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE && mIsSupportSD) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }
	}
	
	private void rescaleVideo() {
        // There is nothing to scale until the stream has reported a size. Either dimension being 0
        // skips the whole method, including the mode update.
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
                || mMainVideoContainer == null) {
            return;
        }
        AppLog.log("LiveViewNewActivity", "==== reScaleMonitor run ==== screenHeight = " + mHeight + " screenWidth = "
                + mWidth);

        // A square screen (height == width) counts as portrait.
        if (mHeight >= mWidth) {
            mViewMode = VideoViewMode.PORTRAIT;
        } else {
            // Both landscape branches give the monitor the full screen size. Only the recorded
            // mode differs: COL_MAJOR when the monitor was wider than the screen before the
            // resize.
            if (videoMonitor.getLayoutParams().width > mWidth) {
                mViewMode = VideoViewMode.LANDSCAPE_COL_MAJOR;

                videoMonitor.getLayoutParams().width = mWidth;
                videoMonitor.getLayoutParams().height = mHeight;
            } else {
                mViewMode = VideoViewMode.LANDSCAPE_ROW_MAJOR;

                videoMonitor.getLayoutParams().width = mWidth;
                videoMonitor.getLayoutParams().height = mHeight;
            }
        }
        // These are read after the possible resize above, so in landscape they equal the screen
        // size. In portrait they keep whatever the monitor already had.
        mMiniVideoHeight = videoMonitor.getLayoutParams().height;
        mMiniVideoWidth = videoMonitor.getLayoutParams().width;

        AppLog.log("LiveViewNewActivity", "==== mMiniVideoHeight ==== " + mMiniVideoHeight + " ==== mMiniVideoWidth ==== "
                + mMiniVideoWidth + " mFrameMode = " + mViewMode);


        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Setting the same params object again requests a new layout pass so the changed
                // width and height take effect. This is posted to the UI thread and only done in
                // landscape.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {// 如果已是横屏状态
                    videoMonitor.setLayoutParams(videoMonitor.getLayoutParams());

                }

            }
        });


    }

    private void cancelPtzShow() {
        ScheduledFuture run = ptz_run;
        if (run != null) {
            run.cancel(true);
            ptz_run = null;
        }
    }


    private void startCameraPtz(final int com, boolean repeat) {
        Camera camera = mycamera;
        if (camera != null) {
            if (repeat) {
                if (ptzThreadPool == null) {
                    // The pool is created lazily on the first repeating command and reused after
                    // that.
                    ptzThreadPool = Executors.newScheduledThreadPool(2);
                }
                // With repeat, the command is sent at once and then again one second after each
                // send finishes. It keeps running until its future is cancelled or the pool shuts
                // down.
                ptzThreadPool.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        // The channel comes from mDeviceInfo, not from the channel field used for
                        // recording. com is narrowed to a byte, so values above 127 wrap to
                        // negative.
                        mycamera.TK_sendIOCtrlToChannel(mDeviceInfo.channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(((byte) com),((byte) 38), ((byte) 0),  ((byte) 0),  ((byte) 0),  ((byte) 0)));
                    }
                }, 0, 1, TimeUnit.SECONDS);
            } else {
                camera.TK_sendIOCtrlToChannel(mDeviceInfo.channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(((byte) com),((byte) 38), ((byte) 0),  ((byte) 0),  ((byte) 0),  ((byte) 0)));
            }
        }
    }

    // battery codes 80-83 and 96-102 each map to one battery icon
    private void showBatteryLevel(int level) {
        // Negative levels are ignored and the current icon stays.
        if (level < 0) {
            return;
        }
        // Codes 80 to 111 pass this check, but only 80-83 and 96-102 change the icon. Any other
        // code leaves the previous icon showing.
        if (level >= 80 && level < 112) {
            switch (level) {
                case 80:
                    mBatteryView.setImageResource(R.drawable.bat_level_00);
                    break;
                case 81:
                    mBatteryView.setImageResource(R.drawable.bat_level_01);
                    break;
                case 82:
                    mBatteryView.setImageResource(R.drawable.bat_level_02);
                    break;
                case 83:
                    mBatteryView.setImageResource(R.drawable.bat_level_03);
                    break;
                case 96:
                    mBatteryView.setImageResource(R.drawable.bat_level_10);
                    break;
                case 97:
                    mBatteryView.setImageResource(R.drawable.bat_level_11);
                    break;
                case 98:
                    mBatteryView.setImageResource(R.drawable.bat_level_12);
                    break;
                case 99:
                    mBatteryView.setImageResource(R.drawable.bat_level_13);
                    break;
                case 100:
                    mBatteryView.setImageResource(R.drawable.bat_level_14);
                    break;
                case 101:
                    mBatteryView.setImageResource(R.drawable.bat_level_15);
                    break;
                case 102:
                    mBatteryView.setImageResource(R.drawable.bat_level_16);
                    break;
                default:
                    break;
            }
        }
    }

    private void updateIrLedButton(int state) {
        if (1 == state) {
            mIrLedControl.setBackgroundResource(R.drawable.btn_lv_led_ir_h);
            mIrLedControlLand.setBackgroundResource(R.drawable.btn_lv_led_ir_h);
        } else if (getRequestedOrientation() == 0) {
            mIrLedControl.setBackgroundResource(R.drawable.btn_lv_led_ir_s_n);
        } else {
            mIrLedControl.setBackgroundResource(R.drawable.btn_lv_led_ir_n);
            mIrLedControlLand.setBackgroundResource(R.drawable.btn_lv_led_ir_n);
        }
    }

    // shows the PTZ controls for the current orientation without toggling them
    private void refreshPtzLayout() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The two toggle buttons are hidden in both orientations. Only the controls they
            // toggle are restored from mPausePressed.
            mBtnCenter.setVisibility(View.GONE);
            mBtnLedS.setVisibility(View.GONE);
            if (mPausePressed) {
                mBtnLedS.setBackgroundResource(R.drawable.btn_lv_ptz_h);
                ptzLeftButton.setVisibility(View.VISIBLE);
                ptzRightButton.setVisibility(View.VISIBLE);
                ptzUpButton.setVisibility(View.VISIBLE);
                ptzDownButton.setVisibility(View.VISIBLE);
            } else {
                mBtnLedS.setBackgroundResource(R.drawable.btn_lv_ptz_n);
                ptzLeftButton.setVisibility(View.GONE);
                ptzRightButton.setVisibility(View.GONE);
                ptzUpButton.setVisibility(View.GONE);
                ptzDownButton.setVisibility(View.GONE);
            }
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mBtnCenter.setVisibility(View.GONE);
            mBtnLedS.setVisibility(View.GONE);
            ptzLeftButton.setVisibility(View.GONE);
            ptzRightButton.setVisibility(View.GONE);
            ptzUpButton.setVisibility(View.GONE);
            ptzDownButton.setVisibility(View.GONE);
            if (mPausePressed) {
                mBtnCenter.setBackgroundResource(R.drawable.btn_ptz_h);
                mRelayoutPeron.setVisibility(View.VISIBLE);
                mPictureLayout.setVisibility(View.GONE);
                mContronTrol.setVisibility(View.GONE);
                mLinerRight.setVisibility(View.GONE);
            } else {
                mBtnCenter.setBackgroundResource(R.drawable.btn_ptz_n);
                mRelayoutPeron.setVisibility(View.GONE);
                mPictureLayout.setVisibility(View.VISIBLE);
                mContronTrol.setVisibility(View.VISIBLE);
                mLinerRight.setVisibility(View.VISIBLE);
            }
        }
    }

    // highlights the button of the selected quality: 1 high, 3 medium, 5 low
    private void updateQualityButtons(int quality) {
        if (quality == 1) {
            mBtnQualityHigh.setTextColor(getResources().getColor(R.color.bg_hightlight));
            mBtnQualityMedium.setTextColor(getResources().getColor(R.color.white));
            mBtnQualityLow.setTextColor(getResources().getColor(R.color.white));
        } else if (quality == 3) {
            mBtnQualityHigh.setTextColor(getResources().getColor(R.color.white));
            mBtnQualityMedium.setTextColor(getResources().getColor(R.color.bg_hightlight));
            mBtnQualityLow.setTextColor(getResources().getColor(R.color.white));
        } else if (quality == 5) {
            mBtnQualityHigh.setTextColor(getResources().getColor(R.color.white));
            mBtnQualityMedium.setTextColor(getResources().getColor(R.color.white));
            mBtnQualityLow.setTextColor(getResources().getColor(R.color.bg_hightlight));
        } else {
            // Any other code, such as 2 or the initial -1, leaves no button highlighted.
            mBtnQualityHigh.setTextColor(getResources().getColor(R.color.white));
            mBtnQualityMedium.setTextColor(getResources().getColor(R.color.white));
            mBtnQualityLow.setTextColor(getResources().getColor(R.color.white));
        }
    }

    private void updateQualityText(int quality) {
        int textId;
        if (quality == 1) {
            textId = R.string.txt_1080_high;
        } else if (quality == 3) {
            textId = R.string.txt_1080_medium;
        } else if (quality == 5) {
            textId = R.string.txt_1080_low;
        } else {
            // For an unknown code both labels keep their previous text. Either label may be null,
            // and a null label is skipped.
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
     * of the one in updateQualityText.
     */
    private void showQualityLabel(TextView view) {
        if (view != null) {
            int quality = mVideoQuality;
            if (quality == 1) {
                view.setText(R.string.txt_4K_high);
            } else if (quality == 2) {
                view.setText(R.string.txt_2K_high);
            } else if (quality == 3) {
                view.setText(R.string.txt_1080_high);
            } else if (quality == 5) {
                view.setText(R.string.txt_1080_medium);
            } else {
                // Any other value, including the initial -1, shows the low label.
                view.setText(R.string.txt_low);
            }
        }
    }

    private void updateLedStatusButton(int state) {
        if (1 == state) {
            mLedControl.setBackgroundResource(R.drawable.btn_lv_led_sta_h);
            mLedControlLand.setBackgroundResource(R.drawable.btn_lv_led_sta_h);
        } else if (getRequestedOrientation() == 0) {
            mLedControl.setBackgroundResource(R.drawable.btn_lv_led_sta_s_n);
        } else {
            mLedControl.setBackgroundResource(R.drawable.btn_lv_led_sta_n);
            mLedControlLand.setBackgroundResource(R.drawable.btn_lv_led_sta_n);
        }
    }

    /**
     * This rebuilds the landscape full-screen layout in code. The PTZ down button is positioned
     * later, once bottomBar has been measured.
     */
    private  void doFullScreenLandscape(){
        Log.d(TAG, "---setupViewInLandscapeLayout---");

        // controlsAnimated and barsVisible are only written here and in doFullScreenPortrait.
        controlsAnimated = true;

        ConstraintLayout.LayoutParams mainContainerLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        mMainVideoContainer.setLayoutParams(mainContainerLayoutParams);

        barsVisible = true;

        RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        videoMonitor.setLayoutParams(videoLayoutParams);


        // In landscape, the bottom toolbar is vertically centred rather than docked at the bottom.
        RelativeLayout.LayoutParams bottomToolbarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(this, BTN_WIDTH_PX_LAND));
        bottomToolbarLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        bottomToolbar.setLayoutParams(bottomToolbarLayoutParams);
        RelativeLayout.LayoutParams rightToolbarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rightToolbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        landscapeToolbar.setOrientation(LinearLayout.VERTICAL);
        landscapeToolbar.setLayoutParams(rightToolbarLayoutParams);


        ConstraintLayout.LayoutParams controlBarParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, dpToPx(this, BTN_WIDTH_PX_LAND));

        controlBar.setLayoutParams(controlBarParams);
        // This keeps the control bar drawn above the full-screen video.
        controlBar.bringToFront();

        RelativeLayout.LayoutParams ptzDownParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The up button is pinned to the top and pushed down by one toolbar height, 36 through
        // dpToPx. Its padding is set on ptzDownButton, which is given its own params in the
        // listener below.
        ptzDownParams.setMargins( 0, dpToPx(this, BTN_WIDTH_PX_LAND),0,0);
        ptzDownParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ptzDownParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        int btnPading = dpToPx(this, BTN_MARGIN_PX);
        ptzDownButton.setPadding(btnPading,btnPading,btnPading,btnPading);
        ptzUpButton.setLayoutParams(ptzDownParams);

        // rescaleVideo reads videoMonitor's layout width. That width was just set to MATCH_PARENT
        // (-1), so -1 > screen width is false and this path always picks LANDSCAPE_ROW_MAJOR.
        rescaleVideo();
        updateToolbarVisibility();
        refreshPtzLayout();


        // bottomBar's height is only known after a layout pass. The listener removes itself first
        // so it runs once per call, not on every later layout.
        bottomBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 在这里处理布局完成后的操作，例如获取 RelativeLayout 的高度
                bottomBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int layoutHeight = bottomBar.getHeight();
                LogUtils.E(TAG, "工具栏高度：" + layoutHeight);
                RelativeLayout.LayoutParams ptzDownParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // A bottom margin equal to the toolbar height keeps the down button just above the
                // bottom bar instead of under it.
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
     * This rebuilds the portrait layout in code and undoes what doFullScreenLandscape set.
     */
    private void doFullScreenPortrait() {
        Log.d(TAG, "---setupViewInPortraitLayout---");

        controlsAnimated = false;

        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        defaultDisplay.getSize(size);

        int marginstartTop = (size.y - mCameraInfoLayout.getHeight() - controlBar.getHeight() ) / 2;

        // A height of 0 is match-constraint, so the constraints decide the height rather than a
        // fixed size.
        ConstraintLayout.LayoutParams cameraInfoLayoutLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
        cameraInfoLayoutLayoutParams.i = R.id.layoutCameraInfo;
        cameraInfoLayoutLayoutParams.O = VIEW_LAYOUT_RATIO;

        mMainVideoContainer.setLayoutParams(cameraInfoLayoutLayoutParams);
        mMainVideoContainer.setBackgroundColor(Color.BLACK);

        RelativeLayout.LayoutParams videoMonitorUnderTitleBar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        videoMonitorUnderTitleBar.addRule(RelativeLayout.CENTER_VERTICAL);

        // The 35 margins above and below leave room for the title and toolbar strips inside the
        // container.
        videoMonitorUnderTitleBar.setMargins(0, dpToPx(this, 35), 0, dpToPx(this, 35));
        videoMonitor.setLayoutParams(videoMonitorUnderTitleBar);

        RelativeLayout.LayoutParams bottomToolbarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(this, BTN_WIDTH_PX_LAND));
        bottomToolbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        bottomToolbar.setLayoutParams(bottomToolbarLayoutParams);


        RelativeLayout.LayoutParams LandscapeToolbarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(this, BTN_WIDTH_PX_LAND));
        LandscapeToolbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // The landscape toolbar turns horizontal and docks at the bottom, like the portrait
        // toolbar.
        landscapeToolbar.setOrientation(LinearLayout.HORIZONTAL);

        landscapeToolbar.setLayoutParams(LandscapeToolbarLayoutParams);

        ConstraintLayout.LayoutParams overlayLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
        overlayLayoutParams.i = R.id.relayoutContainler;
        overlayLayoutParams.O = VIEW_LAYOUT_RATIO;

        overlayLayout.setLayoutParams(overlayLayoutParams);

        ConstraintLayout.LayoutParams controlBarParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
        controlBarParams.O = CTRL_BAR_LAYOUT_RATIO;
        controlBar.setLayoutParams(controlBarParams);


        // These run after all params are set, so rescaleVideo and the toolbar and PTZ refreshes
        // see the portrait layout.
        rescaleVideo();
        updateToolbarVisibility();
        refreshPtzLayout();
    }

}
