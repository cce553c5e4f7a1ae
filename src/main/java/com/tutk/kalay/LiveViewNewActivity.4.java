package com.tutk.kalay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.melvirex.cn.PushRegistry;
import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.St_SInfo;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.ota.ExecutorHelper;
import com.tutk.kalay.ota.MessageHandler;
import com.tutk.kalay.view.roundmenu.DLRoundMenuView;
import com.tutk.utils.LogUtils;
import java.util.concurrent.ScheduledFuture;

/**
 * Full-screen live view for one camera. It reacts to connection and IO-control events from the
 * camera, and the password-change dialog reports back to it through ModifyPasswordListener.
 */
public class LiveViewNewActivity extends SherlockActivity implements ActivityCallbacks.ModifyPasswordListener, View.OnTouchListener {
	private boolean useAuthKey;
	private String authKey;
	private TextView connectModeDebug;
	private ImageButton soundButton;
	private ImageButton landTalkButton;
	private TextView statusText;
	private ImageButton talkButton;
	private TextView frameRateText;
	private ImageButton hangupButton;
	private TextView bitrateText;
	private ImageButton recordButton;
	private TextView frameIndexText;
	private ImageButton recordButtonLand;
	private TextView frameText;
	private ImageButton btnSpeech;
	private TextView cmdText;
	private TextView frameCountText;
	private TextView frameFlagsText;
	private RelativeLayout liveLayout;
	private ImageView signalImage;
	private ImageView noSignalImage;
	private RelativeLayout ptzLayout;
	private String deviceUid;
	private String deviceUuid;
	private RelativeLayout progressLayout;
	private ProgressBar loadingBar;
	private DLRoundMenuView roundMenuView;
	private ProgressBar bufferBar;
	private ImageButton ptzUpButton;
	private ImageButton ptzRightButton;
	private ImageButton ptzDownButton;
	private boolean videoModeReceived;
	private int videoWidth;
	private int cameraIndex;
	private TextView modeText;
	private Button connectButton2;
	private TextView debugText;
	private LinearLayout debugLayout;
	private TextView batteryText;
	
	private CameraDevice camera = null;
	private DeviceInfo deviceInfo = null;
	private VideoMonitor videoMonitor = null;
	private Handler handler = null;
	
	private int channel = 0;
	private int frameRate = 0;
	private long bitrate = 0;
	private int frameIndex = 0;
	private int lastFrameNo = 0; 
	private int frameFlags = 0;
	private boolean soundEnabled = false;
	private boolean isTalking = false; 
	private boolean isPaused2 = false;
	private boolean isSpeakerMuted = false;
	private boolean isBusy = false;
	
	private String connectionStatus = "";
	private boolean isHwDecodeRequired = false;
	private String deviceType = "";
	private int videoQuality = -1;
	private String lastEvent = "";
	private String lastMessage = "";
	
	private boolean isChangingPassword = false;
	private boolean isRecordingActive = false;
	private boolean isSnapshotPending = false;
	
	private int audioStatus = 0;
	private ScheduledFuture delayRunFuture = null;
	private boolean isPermissionGranted = false;
	
	/**
	 * Public, so other classes can read or tune it. Nothing in this file uses it.
	 */
	public int frameDelayMs = 400;
	private int bitrateLimit = 0;
	private int frameRateIndex = 0;
	private int batteryLevel = -1;
	/**
	 * Only PORTRAIT is treated apart. Both landscape modes pick the landscape talk button.
	 */
	private FrameMode orientation = FrameMode.PORTRAIT;
	private St_SInfo sInfo = null;

	/**
	 * Runs on an ExecutorHelper thread, so the view change is posted back to the UI thread.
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
	
	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			LiveViewNewActivity.this.finish();
		}
	};
	
	enum FrameMode{
		PORTRAIT,
		LANDSCAPE_ROW_MAJOR,
		LANDSCAPE_COL_MAJOR
	}
	
	/**
	 * Handles camera events by message code. Missing bundle keys fall back to defaults: ret is -1,
	 * listenRet is false, and ptz_cmd is -1, which means no PTZ command. Cases that read bData
	 * require it to be present and long enough for the offsets they read.
	 */
	private MessageHandler.MessageCallback cameraEventListener = new MessageHandler.MessageCallback(){

		@Override
		public void onLoaded(Message msg) {
			Bundle data = msg.getData();
			int avChannel = data.getInt("avChannel");
			byte[] bData = data.getByteArray("data");
			int ret = data.getInt("ret", -1);
			Boolean starListenRet = data.getBoolean("listenRet", false);
			int ptzTag = data.getInt("ptz_cmd", -1);
			
			switch (msg.what) {
			case 1:
				deinitLiveUI();
				// If the session and channel are still up, the view is only torn down and the
				// status text is left as it is.
				if (camera.TK_isSessionConnected() && camera.TK_isChannelConnected(channel)) {
					break;
				}
				connectionStatus = LiveViewNewActivity.this.getText(R.string.connstus_connecting).toString();
				if (connectButton2 != null) {
					connectButton2.setText(connectionStatus);
					connectButton2.setBackgroundResource(R.drawable.btn_corners_connecting);
					setStatusLed(bitrateLimit);
					setIrLed(frameRateIndex);
				}
				updateConnectionState(connectionStatus);
				break ;
			case 2:
				// Live view starts only when the event is for this activity's channel and both
				// session and channel are connected. Otherwise, if the session alone is up,
				// channel 0 is started below.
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
					// The static flag is cleared as soon as it is seen, so live view is attached
					// once per setting. A successful password change sets it again and re-clicks
					// liveLayout.
					if (NewMultiViewActivity.isFisheyeMode) {
						NewMultiViewActivity.isFisheyeMode = false;
						bufferBar.setVisibility(View.VISIBLE);
						liveLayout.setVisibility(View.VISIBLE);
						noSignalImage.setVisibility(View.GONE);
						if (videoMonitor != null) {
							videoMonitor.TK_deattachCamera();
						}
						
						// ask for a new password unless the current one passes the check
						if (isRecordingActive || AppUtils.isAlphanumericMixed(deviceInfo.viewPassword)) {
							camera.TK_startShow(channel, true, NewMultiViewActivity.codecUnavailable, false);
							// Device type "2000" with defaultAudioOn == 1 forces both listening
							// and talking on before the sound and talk setup below.
							if (deviceType.equalsIgnoreCase("2000") && deviceInfo.defaultAudioOn == 1) {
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
							
							// Talking starts sending sound to the device. Only the button for the
							// current orientation gets the talking image.
							if (isTalking && orientation == FrameMode.PORTRAIT) {
								isSpeakerMuted = true;
								camera.TK_startSoundToDevice(channel);
								talkButton.setBackgroundResource(isTalking ? R.drawable.btn_lv_talking_h : R.drawable.btn_call_on_switch);
							} else if (isTalking && orientation != FrameMode.PORTRAIT) {
								isSpeakerMuted = true;
								camera.TK_startSoundToDevice(channel);
								landTalkButton.setBackgroundResource(isTalking ? R.drawable.btn_lv_talking_s_h : R.drawable.btn_land_call_on_switch);
							} else {
								talkButton.setBackgroundResource(R.drawable.btn_call_on_switch);
							}
							
							videoMonitor.TK_attachCamera(camera, channel);
						} else {
							// The current password is kept so it can be restored into lastMessage
							// if setting a new one fails.
							lastEvent = deviceInfo.viewPassword;
							ActivityCallbacks dialog = new ActivityCallbacks(LiveViewNewActivity.this, 
									LiveViewNewActivity.this.getText(R.string.txt_modify_camera_password).toString(), 
									LiveViewNewActivity.this.getText(R.string.txt_modify_camera_password_ok).toString(), 
									LiveViewNewActivity.this.getText(R.string.txt_modify_camera_password_no).toString());
							dialog.setShowCancel(true);
							dialog.setCanceledOnTouchOutside(false);
							dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
							ActivityCallbacks.setListener(LiveViewNewActivity.this);
							dialog.show();
						}
					} else {
						updateConnectionState(connectionStatus);
					}
					break ;
				}
				if (camera.TK_isSessionConnected()) {
					String key = deviceUid + "_auth_token";
					// The flag is stored per device under "<uid>_auth_token". If absent it counts
					// as false, so TK_start gets 0.
					boolean authToken = (Boolean)Prefs.get(LiveViewNewActivity.this, key, false);
					LogUtils.E("LiveViewNewActivity", "添加方式, isAuthToken = " + authToken + ", key = " + key);
					camera.TK_start(0, authToken ? 1 : 0);
				}
				break ;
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
			case 101:
				if (-1 != ptzTag) {
					sendPtzCommand(ptzTag, true);
				}
				break;
			case 801: {
				byte[] result = new byte[4];
				// The first 4 bytes are read as a little-endian int. For example, 00 00 00 00
				// gives 0, which is success, and 01 00 00 00 gives 1. bData shorter than 4 bytes
				// makes arraycopy throw.
				System.arraycopy(bData, 0, result, 0, 4);
				int value = Packet.byteArrayToInt_Little(result);
				AppLog.log("LiveViewNewActivity", " IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP ret = " + value);
				if (value == 0) {
					// On success the UI shows videoQuality as it was already set locally, since
					// the response carries only the result code.
					setQualityTextColor(videoQuality);
					setQualityText(videoQuality);
				}
				break;
			}
			case 803: {
				// The quality is a signed byte at offset 4, so device values above 127 arrive as
				// negative numbers.
				byte quality = bData[4];
				AppLog.log("LiveViewNewActivity", " IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP videoQuality = " + quality);
				videoQuality = quality;
				setQualityTextColor(quality);
				setQualityText(videoQuality);
				break;
			}
			case 811: {
				// This local channel shadows the field. The field keeps its value.
				int channel = Packet.byteArrayToInt_Little(bData,0);
				int audioformat = Packet.byteArrayToInt_Little(bData,4);
				byte[] no = new byte[4];
				byte[] mode = new byte[21];
				byte[] input = new byte[4];
				no[0] = bData[8];
				no[1] = bData[9];
				no[2] = bData[10];
				no[3] = bData[11];
				// Bytes 8 to 11 of the reply are compared with bytes 0, 1, 11 and 15 of the array
				// filled here. Any mismatch clears isPaused, cancels the I-frame task and leaves
				// through handleBackKey(1).
				mapKeyBytes(mode);
				input[0] = mode[0];
				input[1] = mode[1];
				input[2] = mode[11];
				input[3] = mode[15];
				AppLog.log("LiveViewNewActivity", "==== setAudioInputCodecId ==== ch = "+channel+" audioformat = "+audioformat);
				deviceInfo.audioCodec = audioformat;
				new DatabaseHelper(LiveViewNewActivity.this).updateAudioFormat(camera.getDeviceUid(),audioformat);
				syncAudioFormat();
				if (no[0]!=input[0] || no[1]!=input[1] || no[2]!=input[2] || no[3]!=input[3]) {
					NewMultiViewActivity.isPaused = false;
					cancelIframeRun();
					handleBackKey(1);	
				}
				// These static flags are consumed once. The time sync runs on whichever comes
				// first, this reply or the 20490 reply.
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
				// The pending dialog timeout and the progress view are cleared for every reply.
				// The result is read only while a password change is in progress.
				cancelDlgDelayRun();
				progressLayout.setVisibility(View.GONE);
				if (isChangingPassword) {
			      	byte[] result = new byte[4];
			      	System.arraycopy(bData, 0, result, 0, 4);
			      	int value = Packet.byteArrayToInt_Little(result);
					AppLog.log("LiveViewNewActivity", " IOTYPE_USER_IPCAM_SETPASSWORD_RESP = " + value);
			      	if (value==0) {
			      		// The new password is saved in memory and the database before
			      		// reconnecting, so the reconnect uses it.
			      		deviceInfo.viewPassword = lastMessage;
			      		DatabaseHelper db = new DatabaseHelper(LiveViewNewActivity.this);
			      		db.updatePassword(deviceInfo.uid, lastMessage);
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
								NewMultiViewActivity.isFisheyeMode = true;
								liveLayout.performClick();
							}
						});
					} else {
						// On failure the pending password is reset to the one saved before the
						// dialog.
						lastMessage = lastEvent;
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
				// A zero status at offset 4 triggers a fresh video-mode request.
				if (bData[4] == 0 && camera != null) {
					camera.requestVideoMode(channel);
				}
				break;
			case 883:{
				videoModeReceived = true;
				byte mode = bData[4];
				// The mode byte at offset 4 is stored as audioStatus, and videoModeReceived marks
				// that a reply arrived.
				audioStatus = mode;
				break;
			}
			case 2071:
				// A zero result for the device being added clears hasCurrentDevice, so no time
				// sync follows for it.
				if (bData[0] == 0 && AddDeviceActivity.currentDeviceUid.equals(camera.getDeviceUid())) {
					AddDeviceActivity.hasCurrentDevice = false;
				}
				break;
			case 20482:{
				frameRateIndex = Packet.byteArrayToInt_Little(bData,0);
				setIrLed(frameRateIndex);
				break;
			}
			case 20484:
				if (Packet.byteArrayToInt_Little(bData,0) == 0 && camera != null) {
					setIrLed(frameRateIndex);
					camera.requestIrLed(channel);
				}
				break;
			case 20490:{
				// The first int goes to the status LED. Byte 4 is the battery level, read signed,
				// so values above 127 become negative.
				bitrateLimit = Packet.byteArrayToInt_Little(bData,0);
				setStatusLed(bitrateLimit);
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
					setStatusLed(bitrateLimit);
					camera.requestStatusLed(channel);
				}
				break;
			case 95:
				AppLog.log("LiveViewNewActivity", "==== STS_CHANGE_DEBUGINFO run ==== sid:"+camera.sessionId+" avIndex:"+camera.avIndex+" avIOType:"+camera.avIOType);
				if (AppLog.debugEnabled) {
					if (frameText != null) {
						frameText.setText(String.valueOf(camera.sessionId) + "," + String.valueOf(camera.avIndex) + "  ");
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
				// While busy, a finished snapshot closes the activity at once, and the pending
				// finish task is cancelled first.
				if(isBusy){
					cancelFinishRun();
			    	finish();
				} else {
					modeText.setText(LiveViewNewActivity.this.getText(R.string.tips_snapshot_ok));
					modeText.setVisibility(View.VISIBLE);
					// Any earlier hide task is cancelled, so the text disappears 2000 ms after the
					// latest snapshot.
					cancelDelayRun();
					delayRunFuture = ExecutorHelper.schedule(hideStatusRunnable, 2000L);
				}
				break;
			case 99:
				if (AppLog.debugEnabled) {
					sInfo = new St_SInfo();
					// Fills sInfo with the session's connection mode and NAT type for the debug
					// line below.
					IOTCAPIs.IOTC_Session_Check(camera.getMSID(), sInfo);
					statusText.setVisibility(View.GONE);
					debugLayout.setVisibility(View.VISIBLE);
					if (isHwDecodeRequired && debugText != null) {
						updateInfoText(debugText);
					}
					if (frameRateText != null) {
						frameRateText.setText(String.valueOf(frameRate) + "  ");
					}
					if (bitrateText != null) {
						bitrateText.setText(String.valueOf(bitrate) + "Kbps");
					}
					if (frameIndexText != null) {
						frameIndexText.setText(String.valueOf(frameIndex) + "  ");
					}
					if (frameText != null) {
						frameText.setText(String.valueOf(camera.sessionId) + "," + String.valueOf(camera.avIndex) + "  ");
					}
					if (cmdText != null) {
						cmdText.setText(String.valueOf(camera.avIOType) + "," + String.valueOf(camera.avIOCtrlCount) + "  ");
					}
					if (frameCountText != null) {
						frameCountText.setText(String.valueOf(lastFrameNo) + "  ");
					}
					if (frameFlagsText != null) {
						frameFlagsText.setText(String.valueOf(frameFlags) + "  ");
					}
					if (connectModeDebug != null) {
						connectModeDebug.setText(getConnectModeName(camera != null ? (int) sInfo.Mode : -1)
								+ " C: " + IOTCAPIs.IOTC_Get_Nat_Type()
								+ ", D: " + sInfo.NatType
								+ ",R" + camera.getbResend() + "   ");
					}
				} else {
					statusText.setVisibility(View.VISIBLE);
					debugLayout.setVisibility(View.GONE);
				}
				// A pending request to resume sound to the phone is carried out once, on the next
				// 99 event, and only if sound is on.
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

}
