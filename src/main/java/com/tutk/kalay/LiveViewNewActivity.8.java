package com.tutk.kalay;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.ota.ExecutorHelper;
import com.tutk.kalay.xunfei.SpeechRecognizer;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;

/**
 * Live view for one camera channel. It drives the video stream, the portrait and landscape
 * toolbars, and the password-change dialog. The UI callbacks and stream restarts here all act on
 * the single channel held in channel.
 */
public class LiveViewNewActivity extends SherlockActivity implements DefaultPasswordDialog.ModifyPasswordListener, View.OnTouchListener {

	private String deviceUid;
	private String deviceUuid;

	private CameraDevice camera = null;
	private DeviceInfo deviceInfo = null;

	private int videoWidth;
	private int videoHeight;

	private VideoMonitor videoMonitor = null;

	private Handler uiHandler = null;
	private Button maxButton;
	private Button connectButton;
	private TextView debugText;

	private ImageButton soundButton;
	
	private ImageButton landSoundButton;

	private ImageButton talkButton;

	private ImageButton btnSnapshot;

	private ImageButton recordButton;
	
	private ImageButton recordButtonLand;

	private ImageButton qvgaButton;
	
	private ImageButton qvgaButtonLand;

	private ImageButton fullscreenButton;
	
	private ImageButton fullscreenButton2;

	private ImageButton btnSpeech;
	private ImageButton btnPhotoLandscape;
	private ImageButton btnQuality;
	private ImageButton btnFullscreen;
	private ImageButton btnPtzLandscape;
	private ImageButton irLedButton;
	private ImageButton btnMicLandscape;
	private ImageButton btnSpeechLandscape;
	private ImageButton cameraSwitchButton;
	private ImageButton fullScreenButton;
	private ImageButton hangupButton;

	private LinearLayout controlBarLayout;
	private LinearLayout bottomToolbar;
	private LinearLayout buttonBar;
	private RelativeLayout liveLayout;
	private RelativeLayout portraitPtzMid;
	private RelativeLayout progressLayout;
	private ImageView thumbnailImage;
	private ImageView noSignalImage;
	private ProgressBar loadingBar;
	private ProgressBar bufferBar;

	private int channel = 0;

	private boolean soundEnabled = false;
	private boolean isTalking = false;
	private boolean isRecording = false;
	private boolean isConnected = false;
	private boolean isPaused2 = false;
	private boolean isSpeakerMuted = false;
	private boolean isBusy=false;

	private String lastCapturePath = null;
	private boolean isHwDecodeRequired = false;
	private int hwCheckCount = 0;
	private String lastEvent = "";
	private String lastMessage = "";
	private boolean isRecordingActive = false;
	private boolean isChangingPassword = false;
	private String channelTag;

	private ScheduledFuture hideBarsTask = null;
	private ScheduledFuture dlgDelayFuture = null;
	private boolean isPermissionGranted = false;
	private boolean isSoundStarted = false;
	private int bitrateLimit = 0;
	private int frameRateIndex = 0;
	private boolean isVoiceStarted = false;
	private SpeechRecognizer speechRecognizer = null;

	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	// Saves a snapshot as thumbnail before leaving; the activity finishes shortly after.
	private boolean saveThumbnailAndExit() {
		// qvgaButtonLand is enabled by initLiveUI and disabled by deinitLiveUI, so here it tells
		// whether live video is up. Without live video there is no frame to save, and the activity
		// finishes at once.
		if (qvgaButtonLand.isEnabled()) {
			isBusy = true;
			// The finish is queued before the snapshot is requested, so the activity closes after
			// 1000 ms whether or not the snapshot has completed.
			uiHandler.postDelayed(finishRunnable, 1000L);
			File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/");
			File uidFolder = new File(rootFolder.getAbsolutePath() + File.separator + camera.getUID());
			File snapshotFolder = new File(uidFolder.getAbsolutePath() + File.separator + "Snapshot");
			// mkdir creates one level only, so each level is created in turn from the root down. A
			// SecurityException is ignored, and the snapshot path is still built even if a folder
			// could not be made.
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
				// The listener is cleared before the snapshot so that stream callbacks stop
				// reaching an activity that is about to finish.
				camera.TK_setCameraListener(null);
				camera.setSnapshot(this, channel, lastCapturePath);
			}
			// Returns false when the finish is deferred for the snapshot, and true when finish()
			// has already been called.
			return false;
		}
		finish();
		return true;
	}

	/**
	 * Shows the control bar overlay and pauses speech recognition. isVoiceStarted records the
	 * pause. No button is null-checked here, so every button must already be bound.
	 */
	private void disableControls() {
		if (controlBarLayout != null) {
			controlBarLayout.setVisibility(View.VISIBLE);
		}
		
		if(speechRecognizer!=null){
			isVoiceStarted = true;
			speechRecognizer.pause();
		}
		recordButton.setEnabled(false);
		soundButton.setEnabled(false);
		talkButton.setEnabled(false);
		btnSpeech.setEnabled(false);
		btnPhotoLandscape.setEnabled(false);
		qvgaButton.setEnabled(false);
		btnQuality.setEnabled(false);
		btnFullscreen.setEnabled(false);
		btnPtzLandscape.setEnabled(false);
		btnMicLandscape.setEnabled(false);
		btnSpeechLandscape.setEnabled(false);
	}

	/**
	 * The reverse of disableControls. Each button is null-checked, so this may run before the
	 * views are bound.
	 */
	private void enableControls() {
		if (controlBarLayout != null) {
			controlBarLayout.setVisibility(View.GONE);
		}
		
		if(speechRecognizer!=null){
			isVoiceStarted = false;
			speechRecognizer.resume();
		}
		if(recordButton!=null)recordButton.setEnabled(true);
		if(soundButton!=null)soundButton.setEnabled(true);
		if(talkButton!=null)talkButton.setEnabled(true);
		if(btnSpeech!=null)btnSpeech.setEnabled(true);
		if(btnPhotoLandscape!=null)btnPhotoLandscape.setEnabled(true);
		if(qvgaButton!=null)qvgaButton.setEnabled(true);
		if(btnQuality!=null)btnQuality.setEnabled(true);
		if(btnFullscreen!=null)btnFullscreen.setEnabled(true);
		if(btnPtzLandscape!=null)btnPtzLandscape.setEnabled(true);
		if(btnMicLandscape!=null)btnMicLandscape.setEnabled(true);
		if(btnSpeechLandscape!=null)btnSpeechLandscape.setEnabled(true);
	}

	private void syncTimeToCamera() {
		Calendar cal = Calendar.getInstance();

		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so January (0) is sent as 1.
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
	
	public void handleDisconnect(int err) {
		if (videoWidth == 0 && videoWidth == 0) {
			return;
		}
		
		if(camera != null){
			// err is narrowed to a byte, so only -128..127 pass through unchanged. For example,
			// 300 becomes 44.
			camera.setStreamControl(channel,(byte) err);
			this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// TK_stopShow runs on the UI thread, while setStreamControl above runs on the
					// calling thread.
					camera.TK_stopShow(channel);
				}
				
			});
		}

		if (videoMonitor != null) {
			videoMonitor.TK_deattachCamera();
		}
		cancelPtzRepeat();
		// After 500 ms, startShowTask restarts the stream. The future is kept in hideBarsTask.
		hideBarsTask = ExecutorHelper.schedule(startShowTask, 500L);
	}
	
	public void deinitLiveUI() {
		AppLog.d("LiveViewNewActivity", "==== deinitLiveUI ====");

		// Everything below runs on the UI thread. enableControls runs first to hide the control
		// bar and resume speech. The buttons it enables are then disabled again further down.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clearing isHwDecodeRequired lets the next initLiveUI run again.
				if(isHwDecodeRequired){
					NewMultiViewActivity.isFisheyeMode = false;
					isHwDecodeRequired = false;
				}
				enableControls();
				hideProgress();
				loadingBar.setVisibility(View.GONE);
				soundButton.setBackgroundResource(R.drawable.btn_tb_sound_switch);
				btnSpeech.setBackgroundResource(R.drawable.btn_tb_snapshot_off_switch);
				recordButton.setBackgroundResource(R.drawable.btn_tb_recording_switch_start);
				btnPhotoLandscape.setBackgroundResource(R.drawable.btn_tb_setwifi);
				qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
				btnMicLandscape.setBackgroundResource(R.drawable.btn_staled_switch);
				btnPtzLandscape.setBackgroundResource(R.drawable.btn_irled_switch);
				btnSpeechLandscape.setBackgroundResource(R.drawable.btn_up_down_switch);
				talkButton.setBackgroundResource(R.drawable.btn_call_on_switch);
				
				landSoundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
				fullscreenButton2.setBackgroundResource(R.drawable.btn_land_snapshot_off_switch);
				recordButtonLand.setBackgroundResource(R.drawable.btn_land_recording_switch_start);
				qvgaButtonLand.setBackgroundResource(R.drawable.btn_land_qvga_switch);
				fullscreenButton.setBackgroundResource(R.drawable.btn_land_staled_switch);
				irLedButton.setBackgroundResource(R.drawable.btn_land_irled_switch);
				cameraSwitchButton.setBackgroundResource(R.drawable.btn_land_up_down_switch);
				btnSnapshot.setBackgroundResource(R.drawable.btn_land_call_on_switch);
				
				stopRecordingUi();
				soundButton.setEnabled(false);
				landSoundButton.setEnabled(false);
				recordButton.setEnabled(false);
				recordButtonLand.setEnabled(false);
				btnSpeech.setEnabled(false);
				fullscreenButton2.setEnabled(false);
				btnPhotoLandscape.setEnabled(false);
				qvgaButton.setEnabled(false);
				qvgaButtonLand.setEnabled(false);
				btnQuality.setEnabled(false);
				btnFullscreen.setEnabled(false);
				btnSnapshot.setEnabled(false);
				talkButton.setEnabled(false);
				btnPtzLandscape.setEnabled(false);
				irLedButton.setEnabled(false);
				btnMicLandscape.setEnabled(false);
				fullscreenButton.setEnabled(false);
				btnSpeechLandscape.setEnabled(false);
				cameraSwitchButton.setEnabled(false);
				hangupButton.setVisibility(View.GONE);
				fullScreenButton.setVisibility(View.GONE);

				soundEnabled = false;
				isTalking = false;
				isRecording = false;
				isConnected = false;
				isSpeakerMuted = false;
				liveLayout.setVisibility(View.VISIBLE);
				// Button backgrounds were just reset, so the stored LED values are applied again
				// on top of them.
				setStatusLed(bitrateLimit);
				setIrLed(frameRateIndex);
			}
		});
	}
	
	public void initLiveUI() {
		// Runs once per connection. A later call does nothing until deinitLiveUI clears
		// isHwDecodeRequired.
		if(!isHwDecodeRequired){
			isHwDecodeRequired = true;
			// hwCheckCount is reset only while NewMultiViewActivity.codecUnavailable is false.
			if(!NewMultiViewActivity.codecUnavailable)
				hwCheckCount=0;
			
			NewMultiViewActivity.isFisheyeMode = false;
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
					btnSnapshot.setEnabled(true);
					btnSpeech.setEnabled(true);
					fullscreenButton2.setEnabled(true);
					btnPhotoLandscape.setEnabled(true);
					qvgaButton.setEnabled(true);
					qvgaButtonLand.setEnabled(true);
					btnQuality.setEnabled(true);
					btnFullscreen.setEnabled(true);
					hangupButton.setVisibility(View.GONE);
					fullScreenButton.setVisibility(View.VISIBLE);
					btnMicLandscape.setEnabled(true);
					fullscreenButton.setEnabled(true);
					btnPtzLandscape.setEnabled(true);
					irLedButton.setEnabled(true);
					btnSpeechLandscape.setEnabled(true);
					cameraSwitchButton.setEnabled(true);
				}
			});
			// These requests go out on the calling thread, without waiting for the button updates
			// posted above.
			camera.requestDeviceStatus(0);
			camera.sendDisplayMode(deviceInfo.displayMode);
		}
	}
	
	@Override
	public void showChangePasswordDialog() {
		// Marks the password prompt as handled for this channel, both in memory and in Prefs under
		// channelTag.
		isChangingPassword = true;
		Prefs.put(this, channelTag, Boolean.TRUE);
		isRecordingActive = false;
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
        		progressLayout.setVisibility(View.VISIBLE);
        		cancelDlgDelayRun();
        		// This 20 s timeout brings back showDialogRunnable if no reply arrives. Every
        		// validation failure below cancels it and hides the progress layout again.
        		dlgDelayFuture = ExecutorHelper.schedule(showDialogRunnable, 20 * 1000L);
        		final String oldPwd = edtOldPassword.getText().toString();
                final String newPwd = edtNewPassword.getText().toString();
                final String confirmPwd = edtConfirmPassword.getText().toString();
                
                AppLog.d("LiveViewNewActivity", "==== CheckPw easy password ====");
                
                // Checks run in a fixed order: empty fields, old password against lastEvent, new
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
                else if (oldPwd.equalsIgnoreCase(lastEvent) == false) {
                	cancelDlgDelayRun();
                	progressLayout.setVisibility(View.GONE);
                	AlertDialog builder = new AlertMessageDialog(LiveViewNewActivity.this, LiveViewNewActivity.this.getText(R.string.tips_old_password_is_wrong).toString(), getText(R.string.ok).toString());
                	builder.setCanceledOnTouchOutside(false);
                	builder.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
					builder.show();
                    return;
                }
                else if(newPwd.equalsIgnoreCase(confirmPwd) == false) {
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
                
                else if (newPwd.length() < 8 || newPwd.length() > 20 || PasswordUtil.isAlphanumericMixed(newPwd) == false) {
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
                	// back. lastMessage keeps the new password meanwhile. If camera is null, the
                	// dialog still closes without sending anything.
                	if (camera != null) {
                		camera.changePassword(oldPwd, newPwd);
                		lastMessage = newPwd;
                		isRecordingActive = true;
                		AppLog.d("LiveViewNewActivity", "==== IOTYPE_USER_IPCAM_SETPASSWORD_REQ ====");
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
	
	@Override
	public void cancel() {
		isChangingPassword = true;
		Prefs.put(this, channelTag, Boolean.TRUE);
		// The monitor is detached before the stream restarts and attached again afterwards.
		if(videoMonitor!=null)videoMonitor.TK_deattachCamera();
		bufferBar.setVisibility(View.VISIBLE);
		liveLayout.setVisibility(View.VISIBLE);
		noSignalImage.setVisibility(View.GONE);
		// The output format is chosen by priority: RGB when isSoundStarted is set, then YUV when
		// isPermissionGranted is set, otherwise the default TK_startShow.
		if(isSoundStarted)
		camera.TK_startShowWithRGB(channel, true, NewMultiViewActivity.codecUnavailable, false);
		else if(isPermissionGranted){
			camera.TK_startShowWithYUV(channel, true, NewMultiViewActivity.codecUnavailable, false);
		}else{
			camera.TK_startShow(channel, true, NewMultiViewActivity.codecUnavailable, false);
		}
		videoMonitor.TK_attachCamera(camera, channel);
	}
}
