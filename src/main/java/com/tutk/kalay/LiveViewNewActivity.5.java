package com.tutk.kalay;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.actionbarsherlock.app.SherlockActivity;
import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.St_SInfo;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.ota.ExecutorHelper;
import com.tutk.kalay.view.roundmenu.DLRoundMenuView;
import com.tutk.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

/**
 * Live view for one camera channel. It connects or reuses the camera session and drives the
 * record, talk, QVGA and fullscreen controls in both layouts.
 */
public class LiveViewNewActivity extends SherlockActivity implements ActivityCallbacks.ModifyPasswordListener,
		View.OnTouchListener {

	private Context appContext;

	private final static String TAG = "LiveViewNewActivity";

	private CameraDevice camera = null;
	private DeviceInfo deviceInfo = null;

	private int videoWidth;
	private String deviceUid = null;
	private String cameraUid = null;
	private int channel = 0;
	private boolean soundEnabled = false;
	private boolean isTalking = false;
	private boolean isRecording = false;

	private boolean isConnected =false;
	private boolean isPaused = false;
	private String connectionStatus = "";
	private boolean fromEvent = false;
	private boolean isDecoderReady = false;
	private String eventType= "";
	private int currentIndex = -1;

	private boolean isChangingPassword = false;
	private boolean isRecordingActive = false;
	private String channelTag;

	private boolean isSnapshotPending = false;
	private int counter = 0;
	private RelativeLayout progressLayout;
	private LinearLayout contentLayout;
	private ProgressBar loadingBar;
	private ProgressBar bufferBar;
	private TextView modeText;
	private ImageView imageView;

	private boolean isAudioEnabled = false;
	private DLRoundMenuView roundMenuView;

	String[] requiredPermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO };
	List<String> missingPermissions = new ArrayList<>();

	private ExecutorHelper taskRunner;
	private ElapsedTimerThread monitorThread;
	private ScheduledFuture delayRunFuture = null;

	private static final int REQUEST_WRITE_STORAGE = 100;



	private boolean useAuthKey;
	private String authKey;
	private int playState = 0;
	private St_SInfo sInfo = null;
	private static final int PLAY_STATE_PLAYING = 0;


	private ImageButton recordButton;
	private ImageButton btnSpeech;
	private ImageButton qvgaButton;
	private ImageButton fullscreenButton;
	private ImageButton irLedButton;
	private ImageButton cameraSwitchButton;
	private LinearLayout landscapeToolbar;
	private ImageButton btnSpeechLandscape;
	private ImageButton btnMicLandscape;
	private ImageButton btnPtzLandscape;
	private ImageButton recordButtonLand;
	private ImageButton qvgaButtonLand;
	private ImageButton fullscreenButton2;

	private Runnable timeoutRunnable = new Runnable() {
		public void run() {
			AppLog.debug(TAG, "==== delayRunIframe Run ====");
			Toast.makeText(LiveViewNewActivity.this, getText(R.string.txtTimeout).toString(),
					Toast.LENGTH_SHORT).show();
			// Shows a timeout toast, then leaves the screen through handleBackKey(1).
			handleBackKey(1);
		}
	};

	private Runnable hideStatusRunnable = new Runnable() {
		public void run() {
			AppLog.debug(TAG, "==== delayRun Run ====");
			// View changes are posted to the UI thread because the scheduled task may run on
			// another thread.
			LiveViewNewActivity.this.runOnUiThread(new Runnable() {

				public void run() {
					modeText.setVisibility(View.GONE);
				}
			});
		}
	};


	private Runnable hideQvgaRunnable = new Runnable() {
		public void run() {
			AppLog.debug(TAG, "==== delayRunQVGA Run ====");

			LiveViewNewActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					// isConnected is used here as the QVGA-toolbar-open flag. The toolbar is reset
					// only while that flag is set.
					if (isConnected == true) {
						qvgaButtonLand.setBackgroundResource(R.drawable.btn_land_qvga_switch);
						landscapeToolbar.setVisibility(View.GONE);
						qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
						isConnected = false;
					}
				}
			});
		}
	};


	private Runnable showDialogRunnable = new Runnable() {
		public void run() {
			AppLog.debug(TAG, "==== delayRunDlg Run ====");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bufferBar.setVisibility(View.GONE);
					progressLayout.setVisibility(View.GONE);
				}
			});

			MessageDialog alertDlg = new MessageDialog(LiveViewNewActivity.this, getText(
					R.string.txtTimeout).toString(), getText(R.string.ok).toString());
			alertDlg.setCanceledOnTouchOutside(false);
			alertDlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			alertDlg.show();
		}
	};

	private Runnable finishRunnable = new Runnable() {
		public void run() {
			finish();
		}
	};

	private int dpToPx(Context context, float dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel. At density 2.0, 10.3 dp gives
		// 20.6 + 0.5, which becomes 21.
		return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
	}

	private void stopRecordingUi() {
		if (isRecording) {
			recordButton.setBackgroundResource(R.drawable.btn_tb_recording_switch_start);

			btnSpeech.setEnabled(true);
			qvgaButton.setEnabled(true);

			btnSpeechLandscape.setEnabled(true);
			btnMicLandscape.setEnabled(true);
			btnPtzLandscape.setEnabled(true);



			recordButtonLand.setBackgroundResource(R.drawable.btn_land_recording_switch_start);
			fullscreenButton2.setEnabled(true);
			qvgaButtonLand.setEnabled(true);

			cameraSwitchButton.setEnabled(true);
			fullscreenButton.setEnabled(true);
			irLedButton.setEnabled(true);


			loadingBar.setVisibility(View.GONE);
			contentLayout.setVisibility(View.GONE);
			// Stopping runs on taskRunner rather than the UI thread. Exceptions are only printed,
			// so isRecording is still cleared when the stop call fails.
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
			// The "record end" status text is hidden after 2000 ms.
			delayRunFuture = ExecutorHelper.schedule(this.hideStatusRunnable, 2000L);
		}
	}

	private void hideQvgaUi() {
		loadingBar.setVisibility(View.GONE);
		modeText.setVisibility(View.GONE);
		qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
		qvgaButtonLand.setBackgroundResource(R.drawable.btn_land_qvga_switch);
		isConnected=false;
		landscapeToolbar.setVisibility(View.GONE);
	}

	/**
	 * Maps the first 20 bytes of the device UID into the given array.
	 * 
	 * @param bytes
	 *            The target bytes
	 */
	private void mapKeyBytes(byte[] bytes) {
		// Reads exactly the first 20 bytes of deviceUid, so the UID must encode to at least 20
		// bytes and the target array must hold at least 20, or an ArrayIndexOutOfBoundsException
		// is thrown. Each listed character is replaced by the fixed character paired with it, and
		// any other byte is copied unchanged.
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
	 * An intent without extras leaves the screen uninitialised.
	 */
	private void handleEventIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		AppLog.debug("vincentTPNS", "eventToLive");
		if (bundle == null) {
			return;
		}
		this.initFromBundle(bundle);
	}

	private long availableStorageMb() {
		long mb = -1;
		// Returns -1 below API 18. Integer division truncates, so 4096-byte blocks times 262144
		// available blocks gives 1024 MB.
		if (Build.VERSION.SDK_INT >= 18) {
			File path = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(path.getPath());
			long blockSize = sf.getBlockSizeLong();
			mb = blockSize * sf.getAvailableBlocksLong() / 1024 / 1024;
		}
		return mb;
	}

	/**
	 * Builds a name in the form yyyyMMdd_HHmmss.png with zero padding. MONTH is zero-based, hence
	 * the +1. Two calls within the same second return the same name.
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
	 * Same timestamp format as the photo name, but with the .mp4 extension.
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
		String filename = sb.toString();
		return sb.toString();
	}

	/**
	 * 0 maps to P2P, 1 to relay and 2 to LAN. Any other value maps to "none".
	 */
	private String connModeName(int nMode) {
		return nMode == 0 ? getText(R.string.connmode_p2p).toString()
				: nMode == 1 ? getText(R.string.connmode_relay).toString()
						: nMode == 2 ? getText(R.string.connmode_lan).toString() : getText(R.string.connmode_none)
								.toString();
	}

	/**
	 * initialise the audio format.
	 */
	private void syncAudioFormat() {
		// Returns early when the stored format already equals the device's input codec. A negative
		// codec id is never written back.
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
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // 隐藏通知栏
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		playState = PLAY_STATE_PLAYING;
		// Marks the multi-view screen as paused while this screen is showing.
		NewMultiViewActivity.isPaused = true;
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
		// The device UID alone is the preference key. The casts expect a Boolean and a String
		// stored under these keys.
		isRecordingActive = (Boolean) Prefs.get(this, channelTag, false);
		LogUtils.I(TAG, "检测密码key：" + channelTag + ", notCheckPassword = " + isRecordingActive);

		String useAuthKeyTag = deviceUid + "_auth_key";
		String authKeyTag = deviceUid + "_auth_key_value";
		useAuthKey = (Boolean) Prefs.get(LiveViewNewActivity.this, useAuthKeyTag, false);
		authKey = (String) Prefs.get(LiveViewNewActivity.this, authKeyTag, "");

		for (CameraDevice temp : InitCamActivity.cameraDevices) {
			// Both the UID and the UUID must match, ignoring case. If nothing matches, camera
			// stays null and the connection step below is skipped.
			if (deviceUid.equalsIgnoreCase(temp.getUid()) && cameraUid.equalsIgnoreCase(temp.getUuid())) {
				camera = temp;
				camera.active = true;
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
		// UUID, it is still null at this point. pushType 1 turns AppLog on for the whole app, not
		// only for this screen.
		if (deviceInfo.pushType == 1) {
			AppLog.enabled = true;
		} else {
			AppLog.enabled = false;
		}

		LogUtils.E(TAG, "推送类型-1：2000, 设备类型：" + deviceInfo.deviceType);
		// For event "2000" on deviceType 1, isDecoderReady is left as it was, so the session may
		// be reused. Any other non-empty event type sets it true, which forces a reconnect below.
		// An empty event type clears it.
		if (eventType.equalsIgnoreCase("2000")) {

			if (deviceInfo.deviceType == 1) {
				soundEnabled = true;
				isTalking = true;
			} else {
				cancelIframeRun();
				isDecoderReady = true;
			}
		} else {
			if (eventType.equalsIgnoreCase("")) {
				isDecoderReady = false;
			} else {
				cancelIframeRun();
				isDecoderReady = true;
			}
		}

		if (camera != null) {

			// The open session is kept only when it is connected, isDecoderReady is false and a
			// connection status was passed. Any other case forces a full reconnect. A missing
			// "conn_status" extra leaves connectionStatus null, which counts as non-empty here.
			if (camera.isSessionConnected() == true && isDecoderReady == false && !"".equals(connectionStatus)) {
				syncAudioFormat();
			} else {
				// Stops and disconnects before reconnecting, so the new connection starts from a
				// closed session. The listener is then re-attached, and the connection uses the
				// stored username and password.
				camera.TK_stop(0);
				camera.TK_disconnect();
				camera.TK_unregisterIOTCListener(iotcListener);
				camera.TK_registerIOTCListener(iotcListener);
				camera.TK_connect(deviceUid, deviceInfo.username, deviceInfo.password);
			}
		}
		setupViewInPortraitLayout();

		requestStoragePermissions();
	}


	private void requestStoragePermissions() {
		missingPermissions.clear();
		for (int i = 0; i < requiredPermissions.length; i++) {
			if (ContextCompat.checkSelfPermission(this, requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(requiredPermissions[i]);
			}
		}

		// isAudioEnabled is set true whenever at least one permission is still missing.
		if (missingPermissions.size() > 0) {
			isAudioEnabled = true;
			// Ask for every listed permission, not only the missing ones
			ActivityCompat.requestPermissions(this, requiredPermissions, REQUEST_WRITE_STORAGE);
		} else {
			isAudioEnabled = false;

		}
	}


}
