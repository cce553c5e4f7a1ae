/*
 * Shows the settings screen for one camera and routes its device traffic. onCreate finds the
 * DeviceInfo and the CameraDevice by uuid and uid in the shared InitCamActivity lists and
 * registers cameraListener on that device. cameraListener packs each device callback into a
 * Message for handler, and messageCallback switches on the message type to parse the payload and
 * update fields and views. Row taps start sub-activities with request codes 1 to 3, whose results
 * return through onActivityResult. Time sync and device reset send a command and post a timeout
 * runnable on the same handler, which the matching response cancels; the listener must be
 * unregistered on every exit because cameraDevice is static.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.melvirex.cn.PushRegistry;
import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.ota.MessageHandler;
import com.tutk.kalay.push.TpnsTask;
import com.tutk.utils.LogUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Also serves as the WifiPasswordDialog listener, registered in onResume, and as the callback
 * object handed to TpnsTask.register when the notification switch is tapped.
 */
public class EditDeviceActivity extends Activity implements WifiPasswordDialog.ModifyPasswordListener, TpnsTask.TpnsCallback {
   /**
    * Stays null when no entry in InitCamActivity.deviceItems matches; initViews and most click
    * listeners dereference it without a check, so onCreate needs a match.
    */
   private DeviceInfo selectedCamera = null;

   private TextView progressText;
   private TextView changePwText;
   private TextView recordingModeText;
   private TextView recordingText;
   private TextView eventText;
   /**
    * Set to this in onCreate so the anonymous listeners and runnables have a Context for dialogs
    * and toasts.
    */
   private EditDeviceActivity activity;
   private ImageView thumbnailView;
   private TextView infoTitleText;
   private TextView ringtoneTitleText;
   private LinearLayout touchLayout;
   private LinearLayout pwdLayout;
   private LinearLayout recordingLayout;
   private LinearLayout eventLayout;
   private LinearLayout reconnectLayout;
   private LinearLayout removeLayout;
   private LinearLayout infoLayout;
   private LinearLayout ringtoneLayout;
   private LinearLayout notificationLayout;
   private LinearLayout debugLayout;
   private LinearLayout setWifiLayout;
   private LinearLayout syncTimeLayout;
   private LinearLayout formatLayout;
   private LinearLayout resetDeviceLayout;
   private RelativeLayout comboLayout;
   private Switch debugSwitch;
   private Switch notificationSwitch;
   private RelativeLayout loadingLayout;
   /**
    * Built in initViews as a MessageHandler that forwards every message to messageCallback. The
    * sync and reset timeouts and the delayed reconnect are also posted here, so removeCallbacks
    * works on them.
    */
   private Handler handler = null;
   private boolean processing;
   private String deviceUuid;
   private String deviceUid;
   /**
    * reconnectCamera does nothing unless this is true; results for request codes 1 and 3 set it,
    * and request code 0 reads it from the "need_reconnect" extra.
    */
   private boolean needReconnect = false;
   /**
    * Both auth-key values are loaded from Prefs under keys built from the uid; authKeyEnabled
    * decides which TK_connect overload reconnectCamera uses.
    */
   private boolean authKeyEnabled;
   private String authKeyValue;
   /**
    * -1 means no valid mode is known yet. Only device replies of 0 to 2 or a SetRecModeActivity
    * result replace it, and the current value is passed to that activity.
    */
   private int recordingMode = -1;
   private String[] recordingModes;
   /**
    * Stays -1 until the type 817 reply arrives; a non-negative value there triggers the time-zone
    * request.
    */
   private int sdCardTotal = -1;
   /**
    * reconnectCamera sets this, and finishWithResult reports it both as the "PWDChange" extra and
    * through result code 5 instead of 0.
    */
   Boolean pwdChangedFlag = Boolean.FALSE;
   /**
    * Being static, this keeps the last device assigned by any instance even after finish.
    * cameraListener compares callbacks against it by reference.
    */
   public static com.tutk.kalay.camera.CameraDevice cameraDevice;
   /**
    * Static and refilled from scratch on each access-point list reply, so other screens read
    * whatever the last reply held.
    */
   public static List<AVIOCTRLDEFs.SWifiAp> wifiApList = new ArrayList<>();
   /**
    * These values and the four flag bytes below are filled only from the type 1057 reply.
    */
   private int settingValue;
   private int eventValue;
   private byte statusFlag1;
   private byte statusFlag2;
   private byte statusFlag3;
   private byte statusFlag4;

   private View.OnClickListener removeClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         // Confirmation goes through WifiPasswordDialog, which answers through the static listener
         // set in onResume, that is onModify or cancel on this activity.
         AlertDialog dialog = new WifiPasswordDialog(activity, activity.getText(R.string.tips_remove_camera_confirm).toString());
         dialog.setCanceledOnTouchOutside(true);
         dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
         dialog.show();
      }
   };

   private View.OnClickListener pwdClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         // Request code 1: an OK result carries the new password as the "new" extra and triggers a
         // reconnect.
         Intent changePwIntent = new Intent(EditDeviceActivity.this, SecurityPasswordActivity.class);
         changePwIntent.putExtra("dev_uuid", selectedCamera.uuid);
         changePwIntent.putExtra("dev_uid", selectedCamera.uid);
         startActivityForResult(changePwIntent, 1);
      }
   };

   private View.OnClickListener recordingClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         Intent intent = new Intent(EditDeviceActivity.this, SetRecModeActivity.class);
         intent.putExtra("dev_uuid", selectedCamera.uuid);
         intent.putExtra("dev_uid", selectedCamera.uid);
         // Passes -1 when the device has not yet reported a valid mode. The result comes back
         // under request code 2.
         intent.putExtra("mode", recordingMode);
         startActivityForResult(intent, 2);
      }
   };

   private View.OnClickListener eventClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         Intent eventSettingIntent = new Intent(EditDeviceActivity.this, EventSettingsActivity.class);
         Bundle bundle = new Bundle();
         bundle.putString("dev_uuid", selectedCamera.uuid);
         bundle.putString("dev_uid", selectedCamera.uid);
         eventSettingIntent.putExtras(bundle);
         // Request code 3: an OK result marks a reconnect as needed and re-requests event
         // settings.
         startActivityForResult(eventSettingIntent, 3);
      }
   };

   private View.OnClickListener infoClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         Intent intent = new Intent(EditDeviceActivity.this, DeviceInformationActivity.class);
         intent.putExtra("dev_uuid", selectedCamera.uuid);
         intent.putExtra("dev_uid", selectedCamera.uid);
         // The information, ringtone, Wi-Fi and SD-card screens are started without a result, so
         // nothing here refreshes when they return.
         startActivity(intent);
      }
   };

   private View.OnClickListener ringtoneClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         Intent listIntent = new Intent(EditDeviceActivity.this, ToneListActity.class);
         listIntent.putExtra("dev_uuid", selectedCamera.uuid);
         listIntent.putExtra("dev_uid", selectedCamera.uid);
         startActivity(listIntent);
      }
   };

   private View.OnClickListener setWifiClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         Intent intent = new Intent(EditDeviceActivity.this, SetWiFiActivity.class);
         intent.putExtra("dev_uuid", selectedCamera.uuid);
         intent.putExtra("dev_uid", selectedCamera.uid);
         startActivity(intent);
      }
   };

   private View.OnClickListener syncClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         Log.i("EditDeviceActivity", "同步手机时间");
         // The last argument is passed as false to ConfirmDialog; the dialog only sends the phone
         // time after the user confirms.
         ConfirmDialog dialog = new ConfirmDialog(activity, activity.getText(R.string.txtSyncTime).toString(), getText(R.string.btnNo).toString(), getText(R.string.btnYes).toString(), false);
         dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
               dialog.dismiss();
            }

            @Override
            public void onConfirm() {
               dialog.dismiss();
               loadingLayout.setVisibility(View.VISIBLE);
               // The 20-second timeout is posted before the command is sent. The type 2071 reply
               // cancels it; if no reply comes, syncTimeoutRunnable hides the loading view and
               // shows a toast.
               handler.postDelayed(syncTimeoutRunnable, 20000);
               Calendar mycal = Calendar.getInstance();
               int year = mycal.get(Calendar.YEAR);
               // Calendar.MONTH counts from zero, so March reads as 2 and is sent as 3.
               int month = mycal.get(Calendar.MONTH) + 1;
               int monthday = mycal.get(Calendar.DAY_OF_MONTH);
               int hour24 = mycal.get(Calendar.HOUR_OF_DAY);
               int minute = mycal.get(Calendar.MINUTE);
               int sec = mycal.get(Calendar.SECOND);
               // getOffset returns milliseconds and includes daylight saving at the current
               // instant, so a zone at UTC+8 gives 28800000 / 1000 = 28800 seconds.
               int gmtOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
               Log.i("EditDeviceActivity", "时间同步，年：" + year + "，月：" + month + "，日：" + monthday + "，时：" + hour24 + "，分：" + minute + "，秒：" + sec + "，Offset：" + gmtOffset);
               cameraDevice.setDeviceTime(year, month, monthday, hour24, minute, sec, 1, gmtOffset);
            }
         });
         dialog.show();
      }
   };

   private View.OnClickListener formatClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         Intent intent = new Intent(EditDeviceActivity.this, SDCardInfoActivity.class);
         intent.putExtra("dev_uuid", selectedCamera.uuid);
         intent.putExtra("dev_uid", selectedCamera.uid);
         startActivity(intent);
      }
   };

   /**
    * Runs only when no sync reply arrives within 20 seconds; it leaves no state to undo apart from
    * the loading view.
    */
   private Runnable syncTimeoutRunnable = new Runnable() {
      @Override
      public void run() {
         loadingLayout.setVisibility(View.GONE);
         Toast.makeText(activity, activity.getResources().getString(R.string.txtTimeout), Toast.LENGTH_SHORT).show();
      }
   };

   /**
    * Only requests the event settings; the reply arrives later as a handler message, not as a
    * return value.
    */
   private void refreshCamera() {
      if (cameraDevice != null) {
         cameraDevice.requestEventSettings();
      }

   }

   /**
    * Clearing the text and setting the mode to -1 before the request means a stale mode is neither
    * shown nor passed to SetRecModeActivity if no reply comes.
    */
   private void resetRecordingView() {
      recordingText.setText("");
      recordingMode = -1;
      if (cameraDevice != null) {
         cameraDevice.requestRecordMode();
      }

   }

   /**
    * Moves device callbacks onto handler by packing them into Messages. Channel and I/O-control
    * callbacks are dropped unless they come from cameraDevice, but session info is forwarded for
    * any camera and cast to CameraDevice.
    */
   private InterfaceCtrl.SimpleIRegisterIOTCListener cameraListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
      @Override
      public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
         if (cameraDevice == camera) {
            Bundle bundle = new Bundle();
            bundle.putString("requestDevice", ((com.tutk.kalay.camera.CameraDevice) camera).getUuid());
            bundle.putInt("sessionChannel", avChannel);
            Message message = handler.obtainMessage();
            // For channel and session info, what holds the result code, while I/O-control messages
            // use the control type. Both feed the same switch in messageCallback.
            message.what = resultCode;
            message.setData(bundle);
            handler.sendMessage(message);
         }

      }

      @Override
      public void receiveIOCtrlData(Camera camera, int iotcCHannel, int avIOCTRLTYPE, byte[] data) {
         if (cameraDevice == camera) {
            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", iotcCHannel);
            bundle.putByteArray("data", data);
            Message message = handler.obtainMessage();
            message.what = avIOCTRLTYPE;
            message.setData(bundle);
            handler.sendMessage(message);
         }

      }

      @Override
      public void receiveSessionInfo(Camera camera, int resultCode) {
         Bundle bundle = new Bundle();
         bundle.putString("requestDevice", ((com.tutk.kalay.camera.CameraDevice) camera).getUuid());
         Message message = handler.obtainMessage();
         message.what = resultCode;
         message.setData(bundle);
         handler.sendMessage(message);
      }
   };

   private MessageHandler.MessageCallback messageCallback = new MessageHandler.MessageCallback() {
      @Override
      public void handleMessage(Message message) {
         // Messages built from session or channel info carry no "data" key, so data is null for
         // them; only the control types listed below read it.
         Bundle bundle = message.getData();
         byte[] data = bundle.getByteArray("data");
         bundle.getInt("sessionChannel");
         switch (message.what) {
            case 787: {
               // recording mode response
               int recordingMode = Packet.byteArrayToInt_Little(data, 4);
               // The mode was read as a little-endian int at offset 4: bytes 02 00 00 00 there
               // give 2.
               AppLog.debug("EditDeviceActivity", "==== IOTYPE_USER_IPCAM_GETRECORD_RESP ==== " + recordingMode);
               // Values outside 0 to 2 leave both the shown text and the stored mode unchanged.
               if (recordingMode >= 0 && recordingMode <= 2) {
                  recordingText.setText(recordingModes[recordingMode]);
                  EditDeviceActivity.this.recordingMode = recordingMode;
               }
               break;
            }
            case 807:
               // Stores the little-endian int at offset 4 and re-enables the event row.
               eventValue = Packet.byteArrayToInt_Little(data, 4);
               eventLayout.setEnabled(true);
               break;
            case 817:
               // Reads the int at offset 40. A non-negative value chains a time-zone request for
               // channel 0, whose reply is handled as type 929.
               sdCardTotal = Packet.byteArrayToInt_Little(data, 40);
               if (sdCardTotal >= 0 && cameraDevice != null) {
                  cameraDevice.requestTimeZone(0);
               }
               break;
            case 833: {
               // list of Wi-Fi access points: a count followed by fixed-size entries
               int apCount = Packet.byteArrayToInt_Little(data, 0);
               // Entries start after the 4-byte count and are apSize bytes apart, so entry 2
               // starts at 2 * apSize + 4. Each entry is read as 32 bytes followed by four single
               // bytes.
               int apSize = AVIOCTRLDEFs.SWifiAp.getTotalSize();
               wifiApList.clear();
               // The list was cleared first, so a count of zero or less, or a payload under 40
               // bytes (the count plus one 36-byte entry), leaves it empty.
               if (apCount > 0 && data.length >= 40) {
                  for (int index = 0; index < apCount; ++index) {
                     int offset = index * apSize + 4;
                     // An entry whose 36 bytes would run past the payload ends the whole callback
                     // with return. Entries parsed before it stay in wifiApList.
                     if (offset < 0 || offset > data.length - 36) {
                        return;
                     }

                     byte[] strTemp = new byte[32];
                     System.arraycopy(data, offset, strTemp, 0, 32);
                     byte mode = data[offset + 32];
                     byte flags = data[offset + 33];
                     byte rssi = data[offset + 34];
                     byte quality = data[offset + 35];
                     wifiApList.add(new AVIOCTRLDEFs.SWifiAp(strTemp, mode, flags, rssi, quality));
                  }
               }
               break;
            }
            case 929: {
               AppLog.debug("EditDeviceActivity", "回来命令IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP");
               // Payload layout: size at offset 0, supported at 4, GMT difference at 8 and a
               // 256-byte string at 12. A payload shorter than 268 bytes makes arraycopy throw.
               byte[] szTimeZoneString = new byte[256];
               byte[] sizeBytes = new byte[4];
               byte[] supportedBytes = new byte[4];
               byte[] gmtDiffBytes = new byte[4];
               System.arraycopy(data, 0, sizeBytes, 0, 4);
               int size = Packet.byteArrayToInt_Little(sizeBytes);
               System.arraycopy(data, 4, supportedBytes, 0, 4);
               int supported = Packet.byteArrayToInt_Little(supportedBytes);
               System.arraycopy(data, 8, gmtDiffBytes, 0, 4);
               int gmtDiff = Packet.byteArrayToInt_Little(gmtDiffBytes);
               System.arraycopy(data, 12, szTimeZoneString, 0, 256);
               try {
                  // trimToNull runs twice on the same buffer, and the decoded name and
                  // cameraDevice.getTimeZoneInfo(0) are only logged.
                  AppLog.debug("EditDeviceActivity", "回来命令IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP第一个：" + size + "第二个：" + supported + "第三个：" + gmtDiff + "第四个：" + new String(EditDeviceActivity.this.trimToNull(szTimeZoneString), 0, EditDeviceActivity.this.trimToNull(szTimeZoneString).length, "utf-8") + "第五个：" + cameraDevice.getTimeZoneInfo(0));
               } catch (UnsupportedEncodingException e) {
                  e.printStackTrace();
               }
               // The zone name is decoded only when the device reports supported == 1, and it is
               // used for nothing but the debug log.
               if (supported == 1) {
                  String timeZoneName = null;

                  try {
                     timeZoneName = new String(EditDeviceActivity.this.trimToNull(szTimeZoneString), 0, EditDeviceActivity.this.trimToNull(szTimeZoneString).length, "utf-8");
                  } catch (UnsupportedEncodingException e) {
                     e.printStackTrace();
                  }

                  AppLog.debug("EditDeviceActivity", "-------------------------str = " + timeZoneName);
               }
               break;
            }
            case 1057: {
               byte[] dout = new byte[4];
               // The bytes at offsets 4 to 7 go into the four flag fields and the little-endian
               // int at 8 into settingValue; the payload needs at least 12 bytes.
               statusFlag1 = data[4];
               statusFlag2 = data[5];
               statusFlag3 = data[6];
               statusFlag4 = data[7];
               System.arraycopy(data, 8, dout, 0, 4);
               settingValue = Packet.byteArrayToInt_Little(dout, 0);
               eventLayout.setEnabled(true);
               break;
            }
            case 2071: {
               // result of the time synchronisation
               int syncResult = Packet.byteArrayToInt_Little(data, 0);

               // The result was read from offset 0; 0 means success, and any other value gives the
               // failure toast.
               Log.i("EditDeviceActivity", "时间同步结果：" + syncResult);
               // The timeout is cancelled before the loading view is hidden, so the timeout toast
               // cannot appear after a real reply.
               cancelSyncTimeout();
               loadingLayout.setVisibility(View.GONE);
               if (syncResult == 0) {
                  Log.i("EditDeviceActivity", "设置成功");
                  Toast.makeText(activity, activity.getString(R.string.tips_edit_camera_success), Toast.LENGTH_SHORT).show();
               } else {
                  Log.i("EditDeviceActivity", "设置失败");
                  Toast.makeText(activity, activity.getString(R.string.tips_edit_camera_fail), Toast.LENGTH_SHORT).show();
               }
               break;
            }
            case 24578: {
               // device reset acknowledged
               byte resetResult = data[0];
               // The acknowledgement swaps the 20-second reset timeout for an 8-second delay.
               // resetTimeoutRunnable then disconnects and returns to the multi-view screen
               // whatever the reply byte says.
               cancelTimeout();
               handler.postDelayed(resetTimeoutRunnable, 8000);
               break;
            }
            default:
               break;
         }

      }
   };

   /**
    * Fires only if no reset acknowledgement arrives within 20 seconds of confirming the reset. It
    * hides the loading view and shows a dialog, leaving the connection as it is.
    */
   private Runnable timeoutRunnable = new Runnable() {
      @Override
      public void run() {
         processing = false;
         loadingLayout.setVisibility(View.GONE);
         AlertDialog dialog = new MessageDialog(activity, activity.getText(R.string.txtTimeout).toString(), getText(R.string.ok).toString());
         dialog.setCanceledOnTouchOutside(false);
         dialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
         dialog.show();
      }
   };

   /**
    * Stops channel 0, disconnects, then unregisters the listener, so no further device callbacks
    * reach this activity. It then sets needsRefresh and opens NewMultiViewActivity before
    * finishing.
    */
   private Runnable resetTimeoutRunnable = new Runnable() {
      @Override
      public void run() {
         if (cameraDevice != null) {
            cameraDevice.TK_stop(0);
            cameraDevice.TK_disconnect();
            cameraDevice.TK_unregisterIOTCListener(cameraListener);
         }

         loadingLayout.setVisibility(View.GONE);
         NewMultiViewActivity.needsRefresh = true;
         Intent intent = new Intent(EditDeviceActivity.this, NewMultiViewActivity.class);
         startActivity(intent);
         finish();
      }
   };

   private View.OnClickListener resetClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         // The check matters because showResetDialog calls resetDevice on cameraDevice without
         // testing it.
         if (cameraDevice != null) {
            showResetDialog();
         }

      }
   };

   private void initViews() {
      // Must run after setContentView, and before any device callback needs handler;
      // selectedCamera must already be set because deviceType is read here.
      handler = new MessageHandler<>(messageCallback);
      thumbnailView = (ImageView) findViewById(R.id.imgDev);
      touchLayout = (LinearLayout) findViewById(R.id.touch_layout);
      pwdLayout = (LinearLayout) findViewById(R.id.layoutPwd);
      recordingLayout = (LinearLayout) findViewById(R.id.layoutRecording);
      eventLayout = (LinearLayout) findViewById(R.id.layoutEvent);
      loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
      progressText = (TextView) findViewById(R.id.progress_txt);
      reconnectLayout = (LinearLayout) findViewById(R.id.layoutReconnect);
      removeLayout = (LinearLayout) findViewById(R.id.layoutRemove);
      comboLayout = (RelativeLayout) findViewById(R.id.layoutCombo);
      ringtoneLayout = (LinearLayout) findViewById(R.id.layoutRingtone);
      setWifiLayout = (LinearLayout) findViewById(R.id.layout_set_wifi);
      syncTimeLayout = (LinearLayout) findViewById(R.id.layout_sync);
      formatLayout = (LinearLayout) findViewById(R.id.layout_format);
      resetDeviceLayout = (LinearLayout) findViewById(R.id.layoutResetDevice);
      // The ringtone row is shown only for deviceType 1 and the notification row only for
      // deviceType 2.
      if (selectedCamera.deviceType == 1) {
         ringtoneLayout.setVisibility(View.VISIBLE);
      } else {
         ringtoneLayout.setVisibility(View.GONE);
      }

      notificationLayout = (LinearLayout) findViewById(R.id.layoutNotification);
      if (selectedCamera.deviceType == 2) {
         notificationLayout.setVisibility(View.VISIBLE);
      } else {
         notificationLayout.setVisibility(View.GONE);
      }

      // The set-Wi-Fi row is always hidden here, so its click listener is wired up but cannot be
      // reached.
      setWifiLayout.setVisibility(View.GONE);
      // Hides the password row when the device's uid has the "_auth_token" preference set to true.
      boolean isAuthToken = (Boolean) Prefs.get(EditDeviceActivity.this, deviceUid + "_auth_token", Boolean.FALSE);
      int i = isAuthToken ? View.GONE : View.VISIBLE;
      pwdLayout.setVisibility(i);
      infoLayout = (LinearLayout) findViewById(R.id.layoutInfo);
      debugLayout = (LinearLayout) findViewById(R.id.layoutDebug);
      recordingText = (TextView) findViewById(R.id.tvRecording);
      eventText = (TextView) findViewById(R.id.tvEvent);
      changePwText = (TextView) findViewById(R.id.tvChangePw);
      recordingModeText = (TextView) findViewById(R.id.tvRecordingMode);
      infoTitleText = (TextView) findViewById(R.id.tvInfoTitle);
      ringtoneTitleText = (TextView) findViewById(R.id.tvRingtoneTitle);
      debugSwitch = (Switch) findViewById(R.id.swDebugMode);
      notificationSwitch = (Switch) findViewById(R.id.swNotificationMode);
      // The switch starts from the global AppLog.debugEnabled rather than the device's own
      // debugMode. Toggling it sets both and saves the device flags to the database.
      debugSwitch.setChecked(AppLog.debugEnabled);
      debugSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AppLog.debug("EditDeviceActivity", " onCheckedChanged ====" + isChecked);
            if (isChecked) {
               selectedCamera.debugMode = 1;
            } else {
               selectedCamera.debugMode = 0;
            }

            AppLog.debugEnabled = isChecked;
            DatabaseHelper db = new DatabaseHelper(EditDeviceActivity.this);
            db.updateDeviceFlags(selectedCamera.dbId, selectedCamera.uid, selectedCamera.debugMode, selectedCamera.pushEnabled);
         }
      });
      if (selectedCamera.pushEnabled == 1) {
         notificationSwitch.setChecked(true);
      } else {
         notificationSwitch.setChecked(false);
      }

      notificationSwitch.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The toggle always flips pushEnabled and saves it. Binding or unbinding with
            // PushRegistry happens only when isOutsideCameraWifi returns false, and the loading
            // view is shown and hidden within the same call.
            processing = true;
            loadingLayout.setVisibility(View.VISIBLE);
            progressText.setText(getText(R.string.txt_processing));
            TpnsTask.register(EditDeviceActivity.this);
            if (selectedCamera.pushEnabled == 1) {
               selectedCamera.pushEnabled = 0;
               if (!isOutsideCameraWifi()) {
                  PushRegistry.unbindDevice(selectedCamera.uid);
               }
            } else {
               selectedCamera.pushEnabled = 1;
               if (!isOutsideCameraWifi()) {
                  PushRegistry.bindDevice(selectedCamera.uid, selectedCamera.nickname);
               }
            }
            new DatabaseHelper(EditDeviceActivity.this).updateDeviceFlags(selectedCamera.dbId, selectedCamera.uid, selectedCamera.debugMode, selectedCamera.pushEnabled);
            processing = false;
            loadingLayout.setVisibility(View.GONE);
         }
      });

      reconnectLayout.setEnabled(true);
      // deviceType 1 uses the door-phone label set, and every other type uses the camera set;
      // these labels are what the recording-mode reply indexes into.
      if (selectedCamera.deviceType == 1) {
         recordingModes = getResources().getStringArray(R.array.recording_mode_doorphone);
      } else {
         recordingModes = getResources().getStringArray(R.array.recording_mode_cam);
      }

   }

   // true when connected to a camera access point or when there is no active network
   private boolean isOutsideCameraWifi() {
      // "wifi" and "connectivity" are the platform service names. getSSID usually returns the name
      // in quotes, so substring(1, 6) skips the opening quote and takes five characters:
      // "\"ABCDEFGH\"" gives "ABCDE".
      WifiManager wifiManager = (WifiManager) EditDeviceActivity.this.getApplicationContext().getSystemService("wifi");
      String flag = "";
      if (wifiManager != null) {
         WifiInfo wifiInfo = wifiManager.getConnectionInfo();
         if (wifiInfo != null) {
            String SSID = wifiInfo.getSSID();
            if (SSID.length() > 6) {
               flag = SSID.substring(1, 6);
            }
         }
      }

      // A matching prefix returns true without checking connectivity. Otherwise the method returns
      // true only when there is no active network.
      if (flag.equals("HDSPC") || flag.equals("COLAC") || flag.equals("STCAM") || flag.equals("MOCAM")) {
         return true;
      }

      return ((ConnectivityManager) EditDeviceActivity.this.getApplicationContext().getSystemService("connectivity")).getActiveNetworkInfo() == null;
   }

   private void reconnectCamera(int flag) {
      // Acts only for flag 2 with needReconnect set. The reconnect is posted with zero delay, so
      // it runs after the current onActivityResult returns.
      if (flag == 2 && needReconnect) {
         handler.postDelayed(new Runnable() {
            @Override
            public void run() {
               if (cameraDevice != null) {
                  // Order: set the new password, stop channel 0, disconnect, reconnect with the
                  // stored account and password (adding the auth key when enabled), then start
                  // channel 0 with the auth-token flag as 1 or 0.
                  cameraDevice.setPassword(selectedCamera.viewPassword);
                  cameraDevice.TK_stop(0);
                  cameraDevice.TK_disconnect();
                  if (authKeyEnabled) {
                     cameraDevice.TK_connect(selectedCamera.uid, selectedCamera.viewAccount, selectedCamera.viewPassword, authKeyValue);
                  } else {
                     cameraDevice.TK_connect(selectedCamera.uid, selectedCamera.viewAccount, selectedCamera.viewPassword);
                  }

                  String prefTokenKey = selectedCamera.uid + "_auth_token";
                  int isAuthToken = ((Boolean) Prefs.get(EditDeviceActivity.this, prefTokenKey, Boolean.FALSE)).booleanValue() ? 1 : 0;
                  LogUtils.E("EditDeviceActivity", "添加方式, isAuthToken = " + (isAuthToken != 0) + ", key = " + prefTokenKey);
                  cameraDevice.TK_start(0, isAuthToken);
               }

            }
         }, 0);
         // Set as soon as the reconnect is queued, before the posted runnable has run.
         pwdChangedFlag = true;
      }

   }

   /**
    * Unregisters the listener first so no device callback reaches the finishing activity. Result 5
    * tells the caller the password changed; otherwise the result is 0 with the same extras.
    */
   private void finishWithResult() {
      if (cameraDevice != null) {
         cameraDevice.TK_unregisterIOTCListener(cameraListener);
      }

      Intent data = new Intent();
      Bundle bundle = new Bundle();
      bundle.putString("dev_uuid", deviceUuid);
      bundle.putString("dev_uid", deviceUid);
      bundle.putBoolean("PWDChange", pwdChangedFlag);
      data.putExtras(bundle);
      if (pwdChangedFlag) {
         setResult(5, data);
      } else {
         setResult(0, data);
      }

      finish();
   }

   /**
    * Order matters: the prefs and both lookups must finish before initViews, and initViews must
    * run before the connection check that requests data. The "view_pwd" and "conn_status" extras
    * are read but not used.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      activity = this;
      ActionBar actionBar = getActionBar();
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
      actionBar.setCustomView(R.layout.titlebar);
      TextView title = (TextView) findViewById(R.id.bar_text);
      title.setText(getText(R.string.txtDeviceSetting));
      // Cleared here. Confirming a reset or its timeout runnable sets it to true.
      NewMultiViewActivity.needsRefresh = false;
      setContentView(R.layout.edit_device);
      Bundle bundle = getIntent().getExtras();
      deviceUuid = bundle.getString("dev_uuid");
      deviceUid = bundle.getString("dev_uid");
      bundle.getString("view_pwd");
      bundle.getString("conn_status");
      String authKeyEnabledKey = deviceUid + "_auth_key";
      String authKeyValueKey = deviceUid + "_auth_key_value";
      authKeyEnabled = (Boolean) Prefs.get(EditDeviceActivity.this, authKeyEnabledKey, Boolean.FALSE);
      authKeyValue = (String) Prefs.get(EditDeviceActivity.this, authKeyValueKey, "");

      // Both loops need uuid and uid to match, ignoring case, and take the first match; only the
      // camera lookup registers cameraListener.
      for (DeviceInfo deviceItem : InitCamActivity.deviceItems) {
         if (deviceUuid.equalsIgnoreCase(deviceItem.uuid) && deviceUid.equalsIgnoreCase(deviceItem.uid)) {
            selectedCamera = deviceItem;
            break;
         }
      }

      for (com.tutk.kalay.camera.CameraDevice device : InitCamActivity.cameraDevices) {
         if (deviceUuid.equalsIgnoreCase(device.getUuid()) && deviceUid.equalsIgnoreCase(device.getUid())) {
            cameraDevice = device;
            device.TK_registerIOTCListener(cameraListener);
            break;
         }
      }

      initViews();
      File snapshotFile;
      Bitmap myBitmap;
      if (selectedCamera != null) {
         // If the snapshot file exists but decodes to null, neither the image nor the gray
         // placeholder is set, so the layout's default shows.
         snapshotFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/" + selectedCamera.uid + "/Snapshot/Snapshot.png");
         if (snapshotFile.exists()) {
            myBitmap = BitmapFactory.decodeFile(snapshotFile.getAbsolutePath());
            if (myBitmap != null) {
               AppLog.debug("EditDeviceActivity", "mCamera3.iState.getState(ATTACH_IMAGE, bitmap);");
               thumbnailView.setBackground(new BitmapDrawable(myBitmap));
            }
         } else {
            thumbnailView.setImageResource(R.drawable.ic_logo_gray);
         }
      }

      // The settings rows are enabled and data requested only when both the session and channel 0
      // are connected; otherwise the rows keep their layout state.
      if (cameraDevice != null && cameraDevice.TK_isSessionConnected() && cameraDevice.TK_isChannelConnected(0)) {
         setSettingsEnabled(Boolean.TRUE);
         resetRecordingView();
         refreshCamera();
      }

      pwdLayout.setOnClickListener(pwdClickListener);
      recordingLayout.setOnClickListener(recordingClickListener);
      eventLayout.setOnClickListener(eventClickListener);
      infoLayout.setOnClickListener(infoClickListener);
      ringtoneLayout.setOnClickListener(ringtoneClickListener);
      removeLayout.setOnClickListener(removeClickListener);
      setWifiLayout.setOnClickListener(setWifiClickListener);
      syncTimeLayout.setOnClickListener(syncClickListener);
      formatLayout.setOnClickListener(formatClickListener);
      resetDeviceLayout.setOnClickListener(resetClickListener);
      touchLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            InputMethodManager manager = (InputMethodManager) getSystemService("input_method");
            manager.hideSoftInputFromWindow(touchLayout.getWindowToken(), 0);
         }
      });
      // 3 is the platform's always-hidden soft-input state, so the keyboard stays closed when the
      // screen opens.
      getWindow().setSoftInputMode(3);
   }

   /**
    * On confirm the reset command is sent and a 20-second timeout is posted. An acknowledgement of
    * type 24578 replaces it with the 8-second exit runnable.
    */
   private void showResetDialog() {
      ConfirmDialog dialog = new ConfirmDialog(this, getText(R.string.txtResetDeviceDialog).toString(), getText(R.string.btnNo).toString(), getText(R.string.btnYes).toString(), false);
      dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
         @Override
         public void onCancel() {
            dialog.dismiss();
         }

         @Override
         public void onConfirm() {
            dialog.dismiss();
            NewMultiViewActivity.needsRefresh = true;
            cameraDevice.resetDevice();
            handler.postDelayed(timeoutRunnable, 20000);
            processing = true;
            loadingLayout.setVisibility(View.VISIBLE);
            progressText.setText(getText(R.string.txt_processing));
         }
      });
      dialog.show();
   }

   /**
    * Toggles the password, recording, event and info rows together with their labels; the
    * ringtone, reset and other rows are not affected.
    */
   private void setSettingsEnabled(Boolean enabled) {
      AppLog.debug("EditDeviceActivity", "setEnabledSettingView = " + enabled);
      if (enabled.booleanValue()) {
         pwdLayout.setEnabled(true);
         recordingLayout.setEnabled(true);
         eventLayout.setEnabled(true);
         infoLayout.setEnabled(true);
         changePwText.setEnabled(true);
         recordingModeText.setEnabled(true);
         recordingText.setEnabled(true);
         eventText.setEnabled(true);
         infoTitleText.setEnabled(true);
      } else {
         pwdLayout.setEnabled(false);
         recordingLayout.setEnabled(false);
         eventLayout.setEnabled(false);
         infoLayout.setEnabled(false);
         changePwText.setEnabled(false);
         recordingModeText.setEnabled(false);
         recordingText.setEnabled(false);
         eventText.setEnabled(false);
         infoTitleText.setEnabled(false);
      }

   }

   @Override
   protected void onStart() {
      super.onStart();
   }

   @Override
   protected void onStop() {
      super.onStop();
   }

   /**
    * Cancels only the reset timeout. The listener is unregistered again here because not every
    * exit goes through finishWithResult.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      cancelTimeout();
      if (cameraDevice != null) {
         cameraDevice.TK_unregisterIOTCListener(cameraListener);
      }
   }

   /**
    * The back key stores the result and calls finish before super handles the key.
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         finishWithResult();
      }

      return super.onKeyDown(keyCode, event);
   }

   /**
    * -1 is the platform's RESULT_OK. Request code 2 uses the returned mode, defaulting to 0,
    * directly as an index into recordingModes.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      Bundle bundle;
      switch (requestCode) {
         case 0:
            bundle = data.getExtras();
            if (resultCode == -1) {
               needReconnect = bundle.getBoolean("need_reconnect");
            }
            break;
         case 1:
            if (resultCode == -1) {
               String pwd = data.getStringExtra("new");
               needReconnect = true;
               selectedCamera.viewPassword = pwd;
               reconnectCamera(2);
            }
            break;
         case 2:
            if (resultCode == -1) {
               recordingMode = data.getIntExtra("mode", 0);
               recordingText.setText(recordingModes[recordingMode]);
            }
            break;
         case 3:
            if (resultCode == -1) {
               needReconnect = true;
               handler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     refreshCamera();
                  }
               }, 0);
            }
      }

   }

   /**
    * Registration is static and repeated on each resume, so the most recently resumed instance
    * receives dialog callbacks.
    */
   @Override
   protected void onResume() {
      super.onResume();
      WifiPasswordDialog.setListener(this);
   }

   @Override
   public void cancel() {
   }

   /**
    * Sends the "deleteReceiver" broadcast limited to this app's package, with the uuid and uid.
    * The same intent is returned as result code 1 before finishing.
    */
   @Override
   public void onModify() {
      Log.i("testlog", "发送删除广播，UID = " + selectedCamera.uid);
      Bundle bundle = new Bundle();
      bundle.putString("dev_uuid", selectedCamera.uuid);
      bundle.putString("dev_uid", selectedCamera.uid);
      Intent intent = new Intent("deleteReceiver");
      intent.putExtras(bundle);
      sendBroadcast(intent.setPackage(getPackageName()));
      setResult(1, intent);
      finish();
   }

   private void cancelTimeout() {
      if (timeoutRunnable != null) {
         handler.removeCallbacks(timeoutRunnable);
      }
   }

   private void cancelSyncTimeout() {
      if (syncTimeoutRunnable != null) {
         handler.removeCallbacks(syncTimeoutRunnable);
      }
   }

   // copies the bytes before the first zero byte; empty when there is none
   public byte[] trimToNull(byte[] str) {
      // Tracing {0x41, 0x42, 0x00, 0x43}: stopIndex becomes 2, so the copy is {0x41, 0x42}.
      int stopIndex = 0;
      for (int i = 0; i < str.length; ++i) {
         if (str[i] == 0x00) {
            stopIndex = i;
            break;
         }
      }
      byte[] result = new byte[stopIndex];
      System.arraycopy(str, 0, result, 0, result.length);
      return result;
   }


}
