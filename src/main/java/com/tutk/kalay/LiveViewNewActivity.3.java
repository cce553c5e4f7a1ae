package com.tutk.kalay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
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

import com.actionbarsherlock.app.SherlockActivity;
import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.St_SInfo;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.ota.ExecutorHelper;

import java.io.File;
import java.util.concurrent.ScheduledFuture;

/**
 * Live view for one channel of a camera. It handles the toolbar for sound, talk, recording,
 * snapshot, quality, flip, LEDs and reconnection, and answers the change-password prompt.
 */
public class LiveViewNewActivity extends SherlockActivity implements
		ActivityCallbacks.ModifyPasswordListener, View.OnTouchListener {
	private boolean useAuthKey;
	private String authKey;
	private ImageButton landSoundButton;
	private ImageButton soundButton;
	private ImageButton btnSpeechLandscape;
	private ImageButton talkButton;
	private ImageButton recordButtonLand;
	private ImageButton recordButton;
	private ImageButton landSwitchButton;
	private ImageButton cameraSwitchButton;
	private ImageButton landQvgaButton;
	private ImageButton qvgaButton;
	private LinearLayout toolLayout;
	private RelativeLayout liveLayout;
	private ExecutorHelper executorHelper;
	private ImageView snapshotPreview;
	private ImageView noSignalImage;
	private Context appContext;
	private RelativeLayout bottomBar;
	private String deviceUid;
	private RelativeLayout topBar;
	private String deviceUuid;
	private ProgressBar loadingBar;
	private ProgressBar bufferBar;
	private TextView titleText;
	private ImageButton extraButton;
	private int screenWidth;
	private int screenHeight;
	private TextView statusText;
	private WorkerThread workerThread;
	private Button connectButton;
	private TextView onlineText;
	private LinearLayout onlineLayout;

	private CameraDevice camera = null;

	private CameraInfo deviceInfo = null;

	private VideoMonitor videoMonitor = null;

	private Handler uiHandler = null;
	private Handler eventHandler = null;

	private int channel = 0;

	private boolean soundEnabled = false;
	private boolean isTalking = false;
	private boolean isRecording = false;
	private boolean qvgaVisible = false;
	private boolean isConnected = false;
	private boolean isSpeakerMuted = false;
	private boolean isSnapshotPending = false;

	/**
	 * Compared against the localized connstus_* strings to choose what a tap on the online area
	 * does.
	 */
	private String connectionStatus = "";
	private String lastCapturePath = null;
	private boolean barsVisible = false;
	/**
	 * -1 until a quality button sets 1, 3 or 5.
	 */
	private int videoQuality = -1;
	private String oldPassword = "";
	private boolean isPermissionGranted = false;
	private boolean isBusy = false;
	private int flipMode = 0;
	private ScheduledFuture qvgaFuture = null;
	private boolean useYuv = false;
	private boolean useRgb = false;
	/**
	 * Passed as the recording time limit.
	 */
	private long maxRecordTime = Long.MAX_VALUE;
	private int statusLedState = 0;
	private int irLedState = 0;
	private boolean isLandscape = false;

	/**
	 * Portrait and landscape controls have paired ids that share one case, so both layouts behave
	 * alike.
	 */
	private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			Intent intentActivity = new Intent();
			switch (v.getId()) {
			case R.id.bar_text:
			case R.id.tvTitle:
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
							// An empty name saves nothing and keeps the rename dialog open.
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

							// The comparison ignores case, so a rename that only changes letter
							// case is not saved.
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
										deviceInfo.deviceModel,
										deviceInfo.channel);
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
				// In soundMode 0, listening and talking exclude each other. Turning listening off
				// also stops talking, and turning it on stops talking first.
				if (soundEnabled) {
					camera.TK_stopSoundToPhone(channel);
					soundEnabled = false;

					if (deviceInfo.soundMode == 0) {
						camera.TK_stopSoundToDevice(channel);
						isTalking = false;
					}

					landSoundButton.setBackgroundResource(R.drawable.btn_land_sound_switch);
					soundButton
							.setBackgroundResource(R.drawable.btn_tb_sound_switch);
				} else {
					if (deviceInfo.soundMode == 0) {
						isTalking = false;
						camera.TK_stopSoundToDevice(channel);
						talkButton
								.setBackgroundResource((isTalking ? R.drawable.btn_lv_talking_h
										: R.drawable.btn_call_on_switch));

						btnSpeechLandscape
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
				// Each quality button sets isBusy and stops sound to the phone before the change.
				// MAX, MID and MIN map to 1, 3 and 5.
				isBusy = true;
				camera.TK_stopSoundToPhone(channel);
				videoQuality = 1;
				changeVideoQuality(videoQuality);
				hideQvgaUi();
				return;

			case R.id.btnMID:
				isBusy = true;
				camera.TK_stopSoundToPhone(channel);
				videoQuality = 3;
				changeVideoQuality(videoQuality);
				hideQvgaUi();
				return;

			case R.id.btnMIN:
				isBusy = true;
				camera.TK_stopSoundToPhone(channel);
				videoQuality = 5;
				changeVideoQuality(videoQuality);
				hideQvgaUi();
				return;

			case R.id.buttonQVGA:
			case R.id.button_QVGA:
				if (qvgaVisible) {
					hideQvgaUi();
					landQvgaButton
							.setBackgroundResource(R.drawable.btn_land_qvga_switch);
					qvgaButton.setBackgroundResource(R.drawable.btn_qvga_switch);
					qvgaVisible = false;
					refreshQvgaState();
				} else {
					// In landscape, the bars are hidden first so the panel is not covered.
					if (isLandscape) {
						barsVisible = false;
						if (bottomBar != null) {
							bottomBar.startAnimation(AnimationUtils.loadAnimation(
									LiveViewNewActivity.this,
									R.anim.bottombar_slide_hide));
							bottomBar.setVisibility(View.INVISIBLE);
						}
						if (topBar != null) {
							topBar.startAnimation(AnimationUtils.loadAnimation(
									LiveViewNewActivity.this,
									R.anim.topbar_slide_hide));
							topBar.setVisibility(View.GONE);
						}
					}

					hideQvgaUi();
					showQvgaPanel();
					landQvgaButton.setBackgroundResource(R.drawable.btn_lv_qvga_h);
					qvgaButton.setBackgroundResource(R.drawable.btn_lv_qvga_h);
					qvgaVisible = true;
					refreshQvgaState();
					// The panel hides itself after 2000 ms. qvgaFuture keeps the handle.
					qvgaFuture = ExecutorHelper.schedule(qvgaHideTask, 2000L);
				}
				return;

			case R.id.button_recording:
			case R.id.buttonRecording:
				// Runtime permission checks apply only on API 23 and up. Without the permission,
				// the tap is dropped.
				if (Build.VERSION.SDK_INT >= 23) {
					if (!AppUtils
							.checkWritePermission(LiveViewNewActivity.this))
						return;
				}

				hideQvgaUi();
				if (isRecording) {
					stopRecordingUi();
					cancelRefreshImgRun();
					uiHandler.postDelayed(delayedRefreshTask, 100L);
				} else {
					// More than 300 is required, so exactly 300 is refused with
					// recording_tips_size.
					if (availableStorageMb() > 300) {
						loadingBar.setVisibility(ProgressBar.VISIBLE);

						// Recording starts only for these six codec ids (76 and 78 to 82). Any
						// other id hides the spinner, shows recording_tips_format and records
						// nothing. The id is re-read for each test.
						if ((camera.TK_getVideoCodecId(channel) == 78)
								|| (camera.TK_getVideoCodecId(channel) == 80)
								|| (camera.TK_getVideoCodecId(channel) == 79)
								|| (camera.TK_getVideoCodecId(channel) == 76)
								|| (camera.TK_getVideoCodecId(channel) == 81)
								|| (camera.TK_getVideoCodecId(channel) == 82)) {
							landSwitchButton.setEnabled(false);

							isRecording = true;
							camera.TK_startSoundToPhone(channel,
									soundEnabled);
							recordButton
									.setBackgroundResource(R.drawable.btn_lv_record_stop);
							cameraSwitchButton.setEnabled(false);

							recordButtonLand
									.setBackgroundResource(R.drawable.btn_lv_record_stop);

							// Folders are made with mkdir, one level at a time, so the parent must
							// be created before the child. For deviceUid "ABC" on channel 0, this
							// yields .../Record/ABC/CH1, since the folder number is channel + 1.
							// mkdir results and SecurityException are ignored, so a failure only
							// shows up when recording starts.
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

							// The preview path is the video name with every "mp4" replaced by
							// "png", not only the extension. For example, "a.mp4" becomes "a.png".
							lastCapturePath = channelFolder.getAbsolutePath()
									+ File.separator
									+ videoFileName.replace("mp4", "png");

							// Recording starts on a worker thread. On success, the listener is
							// cleared, a thumbnail path is set, and message 0 goes to eventHandler
							// for the UI thread. The recording flags and buttons were already
							// switched above, before this result is known.
							executorHelper.submit(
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
				// In soundMode 0, listening is stopped before talking starts, and stopping talk
				// also stops listening.
				if (isTalking) {
					loadingBar.setVisibility(ProgressBar.GONE);

					if (deviceInfo.soundMode == 0) {
						soundEnabled = false;
						camera.TK_stopSoundToPhone(channel);
					}

					isTalking = false;
					isSpeakerMuted = false;
					camera.TK_stopSoundToDevice(channel);

					btnSpeechLandscape
							.setBackgroundResource(R.drawable.btn_land_call_on_switch);
					talkButton
							.setBackgroundResource(R.drawable.btn_call_on_switch);

					btnSpeechLandscape.setEnabled(true);
					talkButton.setEnabled(true);
				} else {
					// Talking needs a working microphone. If the test fails, only a toast is shown
					// and no state changes.
					if (AppUtils.testMicrophone(appContext)) {
						if (deviceInfo.soundMode == 0) {
							soundEnabled = false;
							camera.TK_stopSoundToPhone(channel);
							cancelStartListenRun();
							btnSpeechLandscape.setEnabled(true);

							soundButton.setEnabled(true);

							landSoundButton
									.setBackgroundResource(R.drawable.btn_land_sound_switch);
							soundButton
									.setBackgroundResource(R.drawable.btn_tb_sound_switch);
						}

						// Sound to the device is stopped before it starts, so a session already
						// running is restarted rather than doubled.
						isTalking = true;
						camera.TK_stopSoundToDevice(channel);
						camera.TK_startSoundToDevice(channel);

						talkButton
								.setBackgroundResource((isTalking ? R.drawable.btn_lv_talking_h
										: R.drawable.btn_call_on_switch));

						btnSpeechLandscape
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
				// With no mounted external storage, the tap does nothing.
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
						// The listener must be set before TK_setSnapshot, or OnSnapshotComplete
						// would not reach snapshotListener. The view refresh is delayed 1000 ms.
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

					// Flip cycle: mode 0 or 1 goes to 3 and sends 1, and mode 2 or 3 goes to 0 and
					// sends 0. Any other mode is kept and 0 is sent.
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

					// Toggles between 0 and 1. The value sent is the new state.
					if (statusLedState == 0) {
						value = 1;
						statusLedState = 1;
					} else {
						statusLedState = 0;
					}

					setStatusLed(value);
					camera.setStatusLed(channel, (byte) value);
				}
				return;

			case R.id.buttonIrled:
			case R.id.button_irled:
				if ((camera != null)) {
					int value = 0;

					if (irLedState == 0) {
						value = 1;
						irLedState = 1;
					} else {
						irLedState = 0;
					}

					setIrLed(value);
					camera.setIrLed(channel, (byte) value);
				}
				return;

			case R.id.btnFullScreen:
				Log.d("LiveViewNewActivity", "---btnFullScreen---");
				runOnUiThread(new Runnable() {
					public void run() {
						// Orientation 0 is landscape. It is set only if not already requested, to
						// avoid recreating the activity again.
						if (getRequestedOrientation() != 0) {
							setRequestedOrientation(0);
						}
					}
				});
				return;

			case R.id.btnEventlist:
				bundle.putString("dev_uid", deviceInfo.uid);
				bundle.putString("dev_uuid", deviceInfo.uuid);
				bundle.putString("dev_nickname", deviceInfo.nickname);
				bundle.putString("conn_status", connectionStatus);
				bundle.putString("view_acc", deviceInfo.viewAccount);
				bundle.putString("view_pwd", deviceInfo.viewPassword);
				// This passes channel 0 and this screen's connectionStatus. The edit and Wi-Fi
				// screens pass the device's channel and stored status instead.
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
				bundle.putInt("camera_channel", deviceInfo.channel);

				intentActivity.putExtras(bundle);

				intentActivity.setClass(LiveViewNewActivity.this,
						EditDeviceActivity.class);
				// EditDeviceActivity and SetWiFiActivity both use request code 2, so results
				// cannot be told apart by code.
				startActivityForResult(intentActivity, 2);
				return;

			case R.id.buttonSetwifi:
				bundle.putString("dev_uid", deviceInfo.uid);
				bundle.putString("dev_uuid", deviceInfo.uuid);
				bundle.putString("dev_nickname", deviceInfo.nickname);
				bundle.putString("conn_status", deviceInfo.connStatus);
				bundle.putString("view_acc", deviceInfo.viewAccount);
				bundle.putString("view_pwd", deviceInfo.viewPassword);
				bundle.putInt("camera_channel", deviceInfo.channel);

				intentActivity.putExtras(bundle);
				intentActivity.setClass(LiveViewNewActivity.this,
						SetWiFiActivity.class);
				startActivityForResult(intentActivity, 2);
				return;

			case R.id.rl_online:
				{
				// Taps are ignored while the status equals the "connecting" string. Connected
				// restarts the display, wrong password asks for a new one, and any other status
				// disconnects and reconnects.
				if (connectButton != null
						&& !getText(R.string.connstus_connecting).toString()
								.equals(connectionStatus)) {

					if (getText(R.string.connstus_connected).toString()
							.equals(connectionStatus)) {
						// The monitor is detached before the display restarts, then attached again
						// after the start call.
						if (videoMonitor != null) {
							videoMonitor
									.TK_deattachCamera();
						}

						// Without permission, a password that is not mixed alphanumeric, or is
						// shorter than 8 or longer than 20, opens the change-password prompt. It
						// returns before the display restarts. oldPassword keeps the current value
						// for ModifyPasswordListener.
						if (
								!isPermissionGranted) {
							if (!AppUtils
									.isAlphanumericMixed(deviceInfo.viewPassword)
									|| deviceInfo.viewPassword.length() < 8
									|| deviceInfo.viewPassword.length() > 20) {
								oldPassword = deviceInfo.viewPassword;

								final ActivityCallbacks mActivityCallbacks = new ActivityCallbacks(
										LiveViewNewActivity.this,
										LiveViewNewActivity.this
												.getText(
														R.string.txt_modify_camera_password)
												.toString(),
										getText(
												R.string.txt_modify_camera_password_ok).toString(),
										getText(
												R.string.txt_modify_camera_password_no).toString());
								mActivityCallbacks.setShowCancel(true);
								mActivityCallbacks
										.setCanceledOnTouchOutside(false);
								Window window = mActivityCallbacks.getWindow();
								window.setWindowAnimations(R.style.setting_dailog_animstyle);
								ActivityCallbacks
										.registerListener(LiveViewNewActivity.this);
								mActivityCallbacks.show();

								return;
							}
						}

						bufferBar.setVisibility(ProgressBar.VISIBLE);

						liveLayout.setVisibility(RelativeLayout.VISIBLE);
						noSignalImage.setVisibility(ImageView.GONE);
						// RGB output wins over YUV, and YUV over the plain start.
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
									// The new password is stored in the database and on the camera
									// before reconnecting. The disconnect comes first so the new
									// credentials take effect on the next connect.
									deviceInfo.viewPassword = strPassword;

									DatabaseHelper dbHelper = new DatabaseHelper(
											LiveViewNewActivity.this);
									dbHelper.updateDevice(deviceInfo.dbId,
											deviceInfo.uid,
											deviceInfo.nickname, "", "",
											deviceInfo.viewAccount,
											deviceInfo.viewPassword,
											deviceInfo.deviceModel,
											deviceInfo.channel);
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

									NewMultiViewActivity.isFisheyeMode = true;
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
	 * Starts the display on the current channel, then attaches the monitor if one exists.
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
	 * Reads lastCapturePath when the snapshot completes, so it scans whatever path is current
	 * then. After the scan, it broadcasts the file and sends message 98 to uiHandler.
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
							Logger.log("ExternalStorage", "Scanned " + path
									+ ":");
							Logger.log("ExternalStorage", "-> uri=" + uri);

							Message message = uiHandler.obtainMessage();
							message.what = 98;

							uiHandler.sendMessage(message);
						}
					});
		}
	};

	private St_SInfo sInfo = null;

}
