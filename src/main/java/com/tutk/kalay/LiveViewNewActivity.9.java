package com.tutk.kalay;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.ota.ExecutorHelper;
import com.tutk.kalay.ota.MessageHandler;
import com.tutk.kalay.view.roundmenu.DLRoundMenuView;

import java.io.File;

public class LiveViewNewActivity extends SherlockActivity implements ModifyPasswordDialog.ModifyPasswordListener, View.OnTouchListener {
	// UI components
	private RelativeLayout liveLayout;
	
	private ImageButton btnFullscreen;
	
	private ImageButton btnQuality;
	
	private ImageButton btnSnapshot;
	private ImageButton talkButton;
	private ImageButton soundButton;
	private ImageButton landSoundButton;

	// PTZ components
	private ImageButton ptzUpButton;
	private ImageButton ptzDownButton;
	private ImageButton ptzLeftButton;
	private ImageButton ptzRightButton;
	
	private ImageView firstImageView;
	
	private boolean isPaused2 = false;
	
	// orientation mode
	static enum FrameMode { PORTRAIT, LANDSCAPE_ROW_MAJOR, LANDSCAPE_COL_MAJOR, };

	private RelativeLayout progressLayout;
	private ProgressBar bufferBar;
	private ImageView placeholderImage;

	private ImageView noSignalImage;

	// round view control
	private DLRoundMenuView roundMenuView;

    // Elapsed time UI Components
    private TextView elapsedView;
	
	private FrameMode orientation = FrameMode.PORTRAIT;

    private String cameraUid;

    // connection status
	private String connectionStatus = "";
	
	private TextView debugText, sidDebugText;
	
	private CameraDevice camera = null;
	private DeviceInfo deviceInfo = null;
	private VideoMonitor videoMonitor = null;
	
	private ExecutorHelper taskRunner;

	private Handler uiHandler = null;

    private Handler eventHandler = null;

	private int channel = 0;
	private boolean soundEnabled = false;
	private boolean isTalking = false;
	private boolean isRecording = false;
	private boolean isSpeakerMuted = false;
	
	private boolean fromEvent = false;
    private String eventType = "";
    private String lastEvent = "";
    private String lastMessage = "";
	
	private boolean isRecordingActive = false;
	private boolean isAudioEnabled = false;
	/**
	 * Acts as the recording time limit checked by ElapsedTimerThread. Long.MAX_VALUE means no
	 * automatic stop.
	 */
	private long lastTouchTime = Long.MAX_VALUE;

    private boolean autoPlay = false;

     private boolean isVoiceStarted = false;

	public void updateConnectionState(String rstatus) {
		if(rstatus!=null) {
            // Status is matched against localized strings, so these resources and the strings the
            // sender passes must agree. A null status changes nothing.
            if (getText(R.string.connstus_connecting).toString().equals(rstatus) || getText(R.string.connstus_connected).toString().equals(rstatus)) {
                btnQuality.setEnabled(true);
                btnFullscreen.setEnabled(true);

                noSignalImage.setVisibility(View.GONE);
                bufferBar.setVisibility(View.VISIBLE);

                boolean hasThum = true;
                Bitmap bm = null;
                // The thumbnail path depends on deviceInfo.dpid. A file that exists but cannot be
                // decoded counts as no thumbnail, and deviceInfo.hasThumb records the result.
                File tmbFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/" + deviceInfo.dpid + "/Snapshot/Snapshot.png");
                if(tmbFile.exists()) {
                    bm = BitmapFactory.decodeFile(tmbFile.getAbsolutePath());
                    if(bm==null) {
                        hasThum = false;
                        deviceInfo.hasThumb = false;
                    } else {
                        deviceInfo.hasThumb = true;
                    }
                } else {
                    hasThum = false;
                    deviceInfo.hasThumb = false;
                }
                if(hasThum) {
                    firstImageView.setImageBitmap(bm);
                    firstImageView.setVisibility(View.VISIBLE);
                    placeholderImage.setVisibility(View.GONE);
                } else {
                    firstImageView.setVisibility(View.GONE);
                    placeholderImage.setVisibility(View.VISIBLE);
                }
            } else if((getText(R.string.connstus_wrong_password).toString()).equals(rstatus)) {
                liveLayout.setVisibility(View.VISIBLE);
                bufferBar.setVisibility(View.GONE);
                firstImageView.setVisibility(View.GONE);
                placeholderImage.setVisibility(View.VISIBLE);
                noSignalImage.setImageResource(R.drawable.btn_add_device_unknow);
                noSignalImage.setVisibility(View.VISIBLE);
            } else {
                liveLayout.setVisibility(View.VISIBLE);
                bufferBar.setVisibility(View.GONE);
                firstImageView.setVisibility(View.GONE);
                placeholderImage.setVisibility(View.VISIBLE);
                noSignalImage.setImageResource(R.drawable.btn_add_device_refresh);
                noSignalImage.setVisibility(View.VISIBLE);
            }
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only request 2 with RESULT_FIRST_USER closes this screen. Request 3 with RESULT_OK is
		// accepted with no action.
		if (requestCode==3 && resultCode==RESULT_OK) {
			// nothing to do
		} else if (requestCode==2 && resultCode==RESULT_FIRST_USER) {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

        AppLog.log("LiveViewNewActivity","==== onConfigurationChanged run ====");

		// The zoom or pan scale is reset before switching layouts so it does not carry over to the
		// new size. Orientations other than landscape or portrait are ignored.
		if (videoMonitor!=null) videoMonitor.scaleReset();

		int orient = getResources().getConfiguration().orientation;
		if (orient==Configuration.ORIENTATION_LANDSCAPE) {
			setupLandscapeLayout();

		} else if (orient==Configuration.ORIENTATION_PORTRAIT) {
			setupPortraitLayout();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

        // Both handlers are created before initFromBundle runs, so they exist when it executes.
        uiHandler = new MessageHandler<>(cameraEventListener);
        eventHandler = new MessageHandler<>(loadingListener);

        initFromBundle(bundle);

		// initial task runner
		taskRunner = new ExecutorHelper(2, 3, 10000L);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

        AppLog.log("LiveViewNewActivity","==== onKeyDown ====");
		// In landscape, back only rotates to portrait and returns without reaching
		// saveSnapshotAndExit. In portrait it runs the exit path.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (orientation != FrameMode.PORTRAIT) {
                AppLog.log("LiveViewNewActivity","==== onKeyDown SCREEN_ORIENTATION_SENSOR_PORTRAIT====");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        NewMultiViewActivity.isFisheyeMode = true;
                    }
                });
                return false;
            } else if (orientation == FrameMode.PORTRAIT) {
                NewMultiViewActivity.isPaused = false;
                AppLog.log("robin", "==== onKeyDown quit====");
                cancelIframeRun();
                handleBackKey(2);
            }
	        return saveSnapshotAndExit();
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if(bundle!=null) {
            // eventType is overwritten on every new intent with extras, and an empty value skips
            // event handling.
            eventType = bundle.getString("event_type", "");
            if (!"".equalsIgnoreCase(eventType)) {
                handleEventIntent(intent);
            }
        }
    }
	
	@Override
	protected void onPause() {
        super.onPause();
        // While isAudioEnabled is set, pausing leaves the stream, sound and orientation untouched.
        // Only request code 100 in onRequestPermissionsResult clears it.
        if(isAudioEnabled) {
            return;
        }
        cancelIframeRun();
		// stop all camera activities
		fromEvent = false;
		if (camera!=null) {
			// The monitor is detached before the stream is stopped, and the echo canceler is only
			// stopped when echoCancelMode is 1.
			if (videoMonitor!=null)
                videoMonitor.TK_deattachCamera();

			camera.liveViewActive = false;

			if (deviceInfo.echoCancelMode==1)
                camera.TK_stopAcousticEchoCanceler();

			camera.TK_stopSoundToDevice(channel);
			camera.TK_stopSoundToPhone(channel);
			camera.TK_stopShow(channel);
		}
		if(isVoiceStarted) {
            enableControls();
        }
		
		// This must run before isRecording is cleared below, or the recording UI would never be
		// stopped.
		if (isRecording)
			stopRecordingUi();

		soundEnabled = false;
		isTalking = false;
		isRecording = false;
		isSpeakerMuted = false;


        // Clearing this flag makes the next onResume show the play icon instead of restarting the
        // stream.
        NewMultiViewActivity.isFisheyeMode = false;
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
		  case 100:
			  // Any result for request 100, granted or denied, lets onPause stop the stream again.
			  isAudioEnabled = false;
			  break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

        camera.liveViewActive = true;
        NewMultiViewActivity.isPaused = true;
        // The play icon is shown by default. The block below replaces it only when fisheye mode is
        // on and the session is connected.
        deinitLiveUI();
        updateConnectionState(connectionStatus);
        bufferBar.setVisibility(View.GONE);
        noSignalImage.setImageResource(R.drawable.btn_play);
        noSignalImage.setVisibility(View.VISIBLE);
        isPaused2 = true;
		
		// resume camera activities
		if (camera!=null) {
            if(NewMultiViewActivity.isFisheyeMode && camera.isSessionConnected()) {
                camera.TK_registerIOTCListener(iotcListener);

                noSignalImage.setVisibility(View.GONE);
                bufferBar.setVisibility(View.VISIBLE);
                liveLayout.setVisibility(View.VISIBLE);

                // An event of type "2000" on a device with echoCancelMode 1 resumes with both
                // listening and talking turned on.
                if (eventType.equalsIgnoreCase("2000") && deviceInfo.echoCancelMode == 1) {
                    soundEnabled = true;
                    isTalking = true;
                }

                // Starting from an event with the dewarp flag set starts the show with its second
                // argument false. The flag is then cleared, so this applies to one resume only.
                if (fromEvent && NewMultiViewActivity.isDewarpEnabled) {
                    camera.TK_startShow(channel, false, NewMultiViewActivity.codecUnavailable, false);
                    NewMultiViewActivity.isDewarpEnabled = false;
                } else {
                    camera.TK_startShow(channel, true, NewMultiViewActivity.codecUnavailable, false);
                }
            } else {
                liveLayout.setVisibility(View.VISIBLE);
            }


            // Both orientations take the same action. Only the off state resets the portrait
            // button.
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
            btnSnapshot.setBackgroundResource(isTalking ? R.drawable.btn_lv_talking_s_h : R.drawable.btn_land_call_on_switch);

            camera.requestChannelStatus(channel);
            camera.requestChannelSettings(channel);
            camera.requestChannelInfo(channel);
		}
		

		
		// Attaches on every resume, pairing with the detach in onPause.
		videoMonitor.TK_attachCamera(camera, channel);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int id = view.getId();

		switch(id) {
		case R.id.iv_lv_ptz_down:
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				this.ptzDownButton.setBackgroundResource(R.drawable.btn_lv_ptz_down_h);
				// Direction codes are up 1, down 2, left 3 and right 6. The second argument is 0
				// on press and 1 on release.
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
		// Returning true for every event keeps ACTION_UP coming to this view, so each press is
		// matched by its release command.
		return true;
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	private class ElapsedTimerThread extends Thread {
    	long currentMillis = 0;
    	long lastMillis = 0;
    	long elapsedMillis = 0;
    	public boolean running = false;
    	String elapsedText;
    	Time time = new Time();
    	
    	public void stopTimer() {
    		running = false;
    	}
    	
    	/**
    	 * Polls in a tight loop and only acts once at least 1000 ms have passed since the last
    	 * tick. The first pass sees a gap from 0, so it adds nothing and just sets lastMillis.
    	 */
    	public void run() {
    		running = true;
    		while(running) {
    			currentMillis = System.currentTimeMillis();
    			if((currentMillis - lastMillis) < 1000) {
    				continue;
    			} else {
    				// gaps of two seconds or more are not counted
    				if( (currentMillis - lastMillis) >= 2000 ) {
    					elapsedMillis += 0;
    				} else {
    					elapsedMillis += (currentMillis - lastMillis);
    				}
    				// Time.set reads elapsedMillis as epoch millis, so "%M:%S" shows minutes and
    				// seconds up to 59:59 and then wraps.
    				time.set(elapsedMillis);
    				elapsedText = time.format("%M:%S");
    				
    				runOnUiThread(new Runnable(){
    					public void run(){
    						elapsedView.setText(elapsedText);

    						// A non-positive limit is taken as "no limit", so recording is never
    						// stopped by the timer.
    						if(lastTouchTime<=0)
    							lastTouchTime = Long.MAX_VALUE;
    						// Recording stops once the elapsed time reaches lastTouchTime. At the
    						// default Long.MAX_VALUE this never happens.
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
	 * Keeps the portrait and landscape sound buttons in step and always leaves both enabled.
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
