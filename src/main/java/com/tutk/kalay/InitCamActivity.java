/*
 * Loads up to 16 saved cameras from the local device table, builds a CameraDevice and a DeviceInfo
 * for each, and registers one shared IOTC listener on every camera. The listener turns session,
 * channel and IO-control callbacks into handler messages. messageCallback finds both records by
 * uuid, updates the row's connection text and online flag, then calls an empty protected hook that
 * subclasses override. onCreate sets IOTC options, creates the handler and loads devices; onResume
 * initializes IOTC behind a wait dialog; onDestroy disconnects every camera before uninitializing
 * IOTC. The device lists are static, so every instance shares and reloads the same lists.
 */
package com.tutk.kalay;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.ruidemi.xgafcm.R;
import com.tencent.bugly.crashreport.CrashReport;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.TK_Listener;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.dialog.WaitDialog;
import com.tutk.kalay.ota.MessageHandler;
import com.tutk.kalay.ota.PushRegistrar;
import com.tutk.kalay.ota.ServiceInitializer;
import com.tutk.kalay.push.PushListener;
import com.tutk.kalay.push.PushNotifier;
import com.tutk.kalay.network.OtaClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class InitCamActivity extends FragmentActivity
{
  /**
   * Passed with licenseToken to Camera.TK_initIOTCWithLicenseKey on every onResume; because it is
   * public and static, a change takes effect at the next initialization.
   */
  public static String licenseKey = "YOUR_TUTK_LICENSE_KEY";
  public static String licenseToken = "YOUR_TUTK_LICENSE_TOKEN";
  /**
   * Created lazily on the first message 100 and reused after that; closed by dismissTask or
   * dismissLoading.
   */
  private WaitDialog loadingDialog;
  /**
   * Stays null until onCreate. The IOTC listener and the init callbacks all dereference it, so no
   * callback may arrive before onCreate has run.
   */
  private Handler handler = null;
  /**
   * These lists are static and shared by every instance. cameraDevices and deviceItems are filled
   * in the same row order and matched through the uuid. Only deviceItems is synchronized.
   */
  public static List<CameraDevice> cameraDevices = new ArrayList();
  public static List<DeviceInfo> deviceItems = Collections.synchronizedList(new ArrayList());
  /**
   * Holds one entry per device of type 2, with no repeated UID; onStreamList fills each entry's
   * channel list.
   */
  public static ArrayList<ApDeviceInfo> uidEntries = new ArrayList();
  /**
   * Set to true by the init success callback and to false by the failure callback.
   */
  public static boolean iotcInitialized = false;
  public static boolean initDone;
  public static boolean isRunning;
  /**
   * An empty listener that startNetworkCheck adds to the OtaClient instance.
   */
  private PushListener sessionListener = new PushListener()
  {
  };
  /**
   * Posted 20 seconds after IOTC initialization starts, so the wait dialog closes even if neither
   * success nor failure has run by then.
   */
  private Runnable dismissTask = new Runnable()
  {
    public void run()
    {
      if (InitCamActivity.this.loadingDialog != null)
        InitCamActivity.this.loadingDialog.dismiss();
    }
  };
  /**
   * Each IOTC callback becomes a handler message. The what field holds the state or IO-control
   * type, and the camera is identified by its uuid. Only IO-control data also carries
   * dev_uid, which case 8191 reads.
   */
  private InterfaceCtrl.SimpleIRegisterIOTCListener iotcListener = new InterfaceCtrl.SimpleIRegisterIOTCListener()
  {
    // The channel state code becomes the message's what field, so state codes and IO-control types
    // share one switch; an IO-control type equal to a state code would take that state's branch.
    public void receiveChannelInfo(Camera camera, int channel, int resultCode)
    {
      Bundle localBundle = new Bundle();
      localBundle.putString("requestDevice", ((CameraDevice)camera).getUuid());
      localBundle.putInt("sessionChannel", channel);
      Message localMessage = InitCamActivity.this.handler.obtainMessage();
      localMessage.what = resultCode;
      localMessage.setData(localBundle);
      InitCamActivity.this.handler.sendMessage(localMessage);
    }

    public void receiveIOCtrlData(Camera camera, int channel, int ioCtrlType, byte[] data)
    {
      Bundle localBundle = new Bundle();
      CameraDevice localCameraDevice = (CameraDevice)camera;
      localBundle.putString("requestDevice", localCameraDevice.getUuid());
      localBundle.putString("dev_uid", localCameraDevice.getUid());
      localBundle.putInt("sessionChannel", channel);
      localBundle.putByteArray("data", data);
      Message localMessage = InitCamActivity.this.handler.obtainMessage();
      localMessage.what = ioCtrlType;
      localMessage.setData(localBundle);
      InitCamActivity.this.handler.sendMessage(localMessage);
    }

    // Session messages carry no channel and no data, so messageCallback gets null data for them.
    public void receiveSessionInfo(Camera camera, int resultCode)
    {
      Bundle localBundle = new Bundle();
      localBundle.putString("requestDevice", ((CameraDevice)camera).getUuid());
      Message localMessage = InitCamActivity.this.handler.obtainMessage();
      localMessage.what = resultCode;
      localMessage.setData(localBundle);
      InitCamActivity.this.handler.sendMessage(localMessage);
    }
  };
  /**
   * Runs on the handler's thread for each message. Connection states rewrite the DeviceInfo fields
   * that the screens read, 100 shows the wait dialog, and the listed IO-control codes hand their
   * raw payload to hooks.
   */
  private MessageHandler.MessageCallback messageCallback = new MessageHandler.MessageCallback()
  {
    @Override
    public void handleMessage(Message paramMessage)
    {
      Bundle localBundle = paramMessage.getData();
      String uuid = localBundle.getString("requestDevice");
      byte[] arrayOfByte = localBundle.getByteArray("data");
      CameraDevice localCameraDevice = null;
      DeviceInfo localDeviceInfo = null;
      // Both lists are searched by uuid, ignoring case. Either result may stay null when no
      // match exists, so each case checks the one it uses.
      for (int i = 0; i < InitCamActivity.deviceItems.size(); i++)
      {
        if (InitCamActivity.deviceItems.get(i).uuid.equalsIgnoreCase(uuid))
        {
          localDeviceInfo = InitCamActivity.deviceItems.get(i);
          break;
        }
      }
      for (int k = 0; k < InitCamActivity.cameraDevices.size(); k++)
      {
        if (InitCamActivity.cameraDevices.get(k).getUuid().equalsIgnoreCase(uuid))
        {
          localCameraDevice = InitCamActivity.cameraDevices.get(k);
          break;
        }
      }
      switch (paramMessage.what)
      {
      // The row switches to the connecting text only while the session or channel 0 is still down,
      // but the hook is called even when no row matches.
      case 1:
        if ((localCameraDevice != null) && ((!localCameraDevice.TK_isSessionConnected()) || (!localCameraDevice.TK_isChannelConnected(0))) && (localDeviceInfo != null))
        {
          localDeviceInfo.connStatus = InitCamActivity.this.getText(R.string.connstus_connecting).toString();
          localDeviceInfo.online = false;
        }
        InitCamActivity.this.onConnecting(true);
        break;
      // A row counts as online only when both the session and channel 0 are up. needMapping is
      // cleared before registering, so a repeated message registers the mapping only once.
      // onConnected runs whenever the row exists, even if the check above failed.
      case 2:
        if ((localCameraDevice != null) && (localCameraDevice.TK_isSessionConnected()) && (localCameraDevice.TK_isChannelConnected(0)) && (localDeviceInfo != null))
        {
          localDeviceInfo.connStatus = InitCamActivity.this.getText(R.string.connstus_connected).toString();
          localDeviceInfo.online = true;
          localDeviceInfo.failCount = 0;
          if (localDeviceInfo.needMapping)
          {
            localDeviceInfo.needMapping = false;
            Log.i("InitCamActivity", "Mapping-1");
            new DatabaseHelper(InitCamActivity.this).registerMapping(localDeviceInfo.uid);
          }
        }
        if (localDeviceInfo != null)
          InitCamActivity.this.onConnected(true, localDeviceInfo.uid);
        break;
      // Unlike state 4, which only updates the text, this state also disconnects the camera right
      // away before calling the hook.
      case 3:
        if (localDeviceInfo != null)
        {
          localDeviceInfo.connStatus = InitCamActivity.this.getText(R.string.connstus_disconnect).toString();
          localDeviceInfo.online = false;
        }
        if (localCameraDevice != null)
          localCameraDevice.TK_disconnect();
        InitCamActivity.this.onDisconnectRequested(true);
        break;
      case 4:
        if (localDeviceInfo != null)
        {
          localDeviceInfo.connStatus = InitCamActivity.this.getText(R.string.connstus_disconnect).toString();
          localDeviceInfo.online = false;
        }
        InitCamActivity.this.onDisconnected(true);
        break;
      // The text changes at once, but the disconnect runs 1000 ms later on a Handler bound to the
      // current thread's looper.
      case 5:
        if (localDeviceInfo != null)
        {
          localDeviceInfo.connStatus = InitCamActivity.this.getText(R.string.connstus_wrong_password).toString();
          localDeviceInfo.online = false;
        }
        if (localCameraDevice != null)
        {
          final CameraDevice camera = localCameraDevice;
          new Handler().postDelayed(new Runnable()
          {
            public void run()
            {
              camera.TK_disconnect();
            }
          }
          , 1000L);
        }
        InitCamActivity.this.onWrongPassword(true);
        break;
      case 6:
        if (localDeviceInfo != null)
        {
          localDeviceInfo.connStatus = InitCamActivity.this.getText(R.string.connstus_disconnect).toString();
          localDeviceInfo.online = false;
          localCameraDevice.TK_disconnect();
          AppLog.info("InitCamActivity", " ==== CONNECTION_STATE_TIMEOUT ==== ");
        }
        InitCamActivity.this.onTimeout(true);
        break;
      case 8:
        if (localDeviceInfo != null)
        {
          localDeviceInfo.connStatus = InitCamActivity.this.getText(R.string.connstus_disconnect).toString();
          localDeviceInfo.online = false;
        }
        InitCamActivity.this.onSessionClosed(true);
        break;
      // Sent by the init doInBackground callback; the same dialog object is shown again on each
      // later initialization.
      case 100:
        if (InitCamActivity.this.loadingDialog == null)
          InitCamActivity.this.loadingDialog = new WaitDialog(InitCamActivity.this);
        InitCamActivity.this.loadingDialog.show();
        break;
      case 817:
        InitCamActivity.this.onDataReceived(localCameraDevice, localDeviceInfo, arrayOfByte);
        break;
      case 819:
        InitCamActivity.this.onStatusReceived(localCameraDevice, localDeviceInfo, arrayOfByte);
        break;
      case 897:
        InitCamActivity.this.onAlarmDataReceived(arrayOfByte);
        break;
      case 8191:
        // Device event push
        int event = Packet.byteArrayToInt_Little(arrayOfByte, 16);
        String uid = localBundle.getString("dev_uid", "");
        // The device type decides which notification is built below.
        int deviceType = PushNotifier.getDeviceType(InitCamActivity.this, uid);
        // The event's own time (STimeDay at 4) tells one event from the next in PushNotifier.
        double eventTime = new AVIOCTRLDEFs.STimeDay(Arrays.copyOfRange(arrayOfByte, 4, 12)).getTimeInMillis();
        Log.i("InitCamActivity", "接收到设备事件推送：" + event + "，设备UID：" + uid + "，类型：" + deviceType);
        // Only event 1 notifies. Device type 1 gets showPushNotification with a fixed visitor
        // message and "2000"; any other type gets the motion detection text with its type as a
        // string, so type 3 passes "3".
        if (event == 1)
        {
          if (deviceType == 1)
            PushNotifier.showPushNotification(InitCamActivity.this, uid, "客人来访，请接听", "2000", eventTime);
          else
            PushNotifier.showDeviceNotification(InitCamActivity.this, uid, InitCamActivity.this.getResources().getString(R.string.txt_command_motiondect), "" + deviceType, eventTime);
          Log.i("InitCamActivity", "--收到推送--");
        }
        break;
      default:
        break;
      }
      // sessionMode is copied after every message in which both records were found, whatever the
      // what value was.
      if ((localDeviceInfo != null) && (localCameraDevice != null))
        localDeviceInfo.sessionMode = localCameraDevice.getSessionMode();
    }
  };

  /**
   * Each camera is disconnected and its listener removed before IOTC is uninitialized, so no
   * session is still open when the library shuts down.
   */
  private void disconnectAll() {
        for (CameraDevice camera : cameraDevices)
        {
            camera.TK_disconnect();
            camera.TK_unregisterIOTCListener(iotcListener);
        }
        System.out.println("kill process");
        Camera.TK_unInitIOTC();

  }

  /**
   * Closes the dialog and cancels the pending 20-second dismissTask. The success and failure
   * callbacks both post this to the handler.
   */
  private void dismissLoading()
  {
    if (this.dismissTask != null)
    {
      if (this.loadingDialog != null)
        this.loadingDialog.dismiss();
      this.handler.removeCallbacks(this.dismissTask);
    }
  }

  /**
   * Passes true so the lists are always rebuilt.
   */
  private void loadDevices()
  {
    queryDeviceRows(true);
  }

  /**
   * A null process name is treated as the main process, so uploads stay enabled when the name
   * cannot be read.
   */
  private void initCrashReport()
  {
    Context localContext = getApplicationContext();
    String packageName = localContext.getPackageName();
    String processName = AppUtils.readProcessName(android.os.Process.myPid());
    CrashReport.UserStrategy localUserStrategy = new CrashReport.UserStrategy(localContext);
    // Only the main process uploads crash reports
    localUserStrategy.setUploadProcess((processName == null) || (processName.equals(packageName)));
    CrashReport.initCrashReport(localContext, "YOUR_BUGLY_APP_ID", true, localUserStrategy);
    Log.e("InitCamActivity", "---CrashReportInfo----CrashReport.initCrashReport");
  }

  /**
   * Maps an event type to its string resource; a type with no case, such as 4, returns an empty
   * string.
   */
  public static final String getEventTypeText(Context paramContext, int paramInt, boolean paramBoolean)
  {
    switch (paramInt)
    {
    case 0:
      return paramContext.getText(R.string.txtFullTimeRecording).toString();
    case 1:
      return paramContext.getText(R.string.evttype_motion_detection).toString();
    case 2:
      return paramContext.getText(R.string.evttype_video_lost).toString();
    case 3:
      return paramContext.getText(R.string.evttype_io_alarm).toString();
    case 5:
      return paramContext.getText(R.string.evttype_video_resume).toString();
    case 16:
      return paramContext.getText(R.string.evttype_expt_reboot).toString();
    case 17:
      return paramContext.getText(R.string.evttype_sd_fault).toString();
    default:
      return "";
    }
  }

  /**
   * Clears all three static lists and rebuilds them from the device table; with false it returns
   * and leaves the lists as they are. Each row adds to deviceItems and cameraDevices in turn, so
   * index i refers to the same device in both.
   */
  private void queryDeviceRows(boolean paramBoolean)
  {
    if (!paramBoolean)
      return;
    cameraDevices.clear();
    deviceItems.clear();
    uidEntries.clear();
    SQLiteDatabase localSQLiteDatabase = new DatabaseHelper(this).getDatabase();
    // The orderBy argument "_id LIMIT 16" gives ascending ids and at most 16 rows; the column
    // indices read below follow this projection order.
    Cursor localCursor = localSQLiteDatabase.query("device", new String[] { "_id", "dev_nickname", "dev_uid", "dev_name", "dev_pwd", "view_acc", "view_pwd", "event_notification", "camera_channel", "snapshot", "ask_format_sdcard", "audioformat", "dev_type", "debug_mode", "notification_mode", "ota" }, null, null, null, null, "_id LIMIT 16");
    while (localCursor.moveToNext())
    {
      long dbId = localCursor.getLong(0);
      String nickname = localCursor.getString(1);
      String uid = localCursor.getString(2);
      String viewAccount = localCursor.getString(5);
      String viewPassword = localCursor.getString(6);
      int eventNotification = localCursor.getInt(7);
      int channelIndex = localCursor.getInt(8);
      byte[] snapshotBytes = localCursor.getBlob(9);
      localCursor.getInt(10);
      int audioFormat = localCursor.getInt(11);
      int deviceType = localCursor.getInt(12);
      int debugMode = localCursor.getInt(13);
      int pushEnabled = localCursor.getInt(14);
      int ota = localCursor.getInt(15);
      AppLog.debug("InitCamActivity", " audioformat = " + audioFormat + " devicetype = " + deviceType + " , ota = " + ota);
      // A null or zero-length snapshot blob leaves the bitmap null.
      Bitmap localBitmap = null;
      if (snapshotBytes != null)
      {
        localBitmap = null;
        if (snapshotBytes.length > 0)
          localBitmap = DatabaseHelper.decodeBitmap(snapshotBytes);
      }
      CameraDevice localCameraDevice = new CameraDevice(nickname, uid, viewAccount, viewPassword);
      // The DeviceInfo takes the camera's uuid, the key messageCallback uses to find both records
      // again; its status text starts empty.
      DeviceInfo localDeviceInfo = new DeviceInfo(dbId, localCameraDevice.getUuid(), nickname, uid, viewAccount, viewPassword, "", eventNotification, channelIndex, localBitmap, audioFormat, deviceType, debugMode, pushEnabled, ota);
      deviceItems.add(localDeviceInfo);
      cameraDevices.add(localCameraDevice);
      // The handler exists here because onCreate creates it before calling loadDevices.
      localCameraDevice.TK_registerIOTCListener(this.iotcListener);
      if (deviceType == 2)
      {
        // Replace an existing entry with the same UID
        for (int i = 0; i < uidEntries.size(); i++)
        {
          if (uid.equals(uidEntries.get(i).uid))
          {
            uidEntries.remove(i);
            break;
          }
        }
        uidEntries.add(new ApDeviceInfo(uid));
      }
    }
    // The cursor and database are closed before the hook, and the hook sees the fully rebuilt
    // lists.
    localCursor.close();
    localSQLiteDatabase.close();
    onDevicesLoaded();
  }

  /**
   * Returns true when no network is active or when the SSID, without its leading quote, starts
   * with one of four prefixes. For a reported SSID of "\"HDSPC_01\"" (length 10, above 6),
   * substring(1, 6) gives HDSPC, so the result is true even with an active network. SSIDs of six
   * characters or fewer leave str empty, and only the active network check decides.
   */
  private boolean hasNoUsableNetwork()
  {
    WifiManager localWifiManager = (WifiManager)getApplicationContext().getSystemService("wifi");
    String str = "";
    if (localWifiManager != null)
    {
      WifiInfo localWifiInfo = localWifiManager.getConnectionInfo();
      if (localWifiInfo != null)
      {
        String ssid = localWifiInfo.getSSID();
        if (ssid.length() > 6)
          str = ssid.substring(1, 6);
      }
    }
    // Being connected to a camera's own access point counts as having no usable network
    if ((!str.equals("HDSPC")) && (!str.equals("COLAC")) && (!str.equals("STCAM")) && (!str.equals("MOCAM")) && (((ConnectivityManager)getApplicationContext().getSystemService("connectivity")).getActiveNetworkInfo() != null))
      return false;
    return true;
  }

  /**
   * Does nothing once finishing. Cancel finishes the activity; confirm opens system settings
   * without finishing, so returning runs onResume and therefore initIotc again.
   */
  private void showNetworkError()
  {
    if (!isFinishing())
    {
      final ConfirmDialog localConfirmDialog = new ConfirmDialog(this, getString(R.string.tips_failed_connect_network), getString(R.string.tips_cancel), getString(R.string.tips_set_network), false);
      localConfirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener()
      {
        @Override
        public void onCancel()
        {
          localConfirmDialog.dismiss();
          InitCamActivity.this.finish();
        }

        @Override
        public void onConfirm()
        {
          localConfirmDialog.dismiss();
          InitCamActivity.this.startActivity(new Intent("android.settings.SETTINGS"));
        }
      });
      localConfirmDialog.show();
    }
  }

  /**
   * Push registration is attempted only when a usable network exists; the listener is added again
   * on every call.
   */
  public void startNetworkCheck()
  {
    OtaClient.getInstance(this).addListener(this.sessionListener);
    PushRegistrar localPushRegistrar = new PushRegistrar(this);
    if (!hasNoUsableNetwork())
      localPushRegistrar.registerPush();
  }

  /**
   * Runs on every onResume. doInBackground posts the 20-second dismissTask and message 100;
   * success and failure post dismissLoading to the handler, and failure also shows the network
   * dialog on the UI thread.
   */
  public void initIotc()
  {
    ServiceInitializer.init(this);
    ((Long)Prefs.get(this, NewMultiViewActivity.PRIVACY_VERSION_KEY, Long.valueOf(0L))).longValue();
    ((Boolean)Prefs.get(this, NewMultiViewActivity.WEB_PRIVACY_KEY, Boolean.FALSE)).booleanValue();
    Camera.TK_initIOTCWithLicenseKey(this, licenseKey, licenseToken, new TK_Listener()
    {
      public void doInBackground()
      {
        InitCamActivity.this.handler.postDelayed(InitCamActivity.this.dismissTask, 20000L);
        InitCamActivity.this.handler.sendEmptyMessage(100);
      }

      public void failure(int paramInt)
      {
        InitCamActivity.this.handler.post(InitCamActivity.this::dismissLoading);
        InitCamActivity.iotcInitialized = false;
        InitCamActivity.this.runOnUiThread(new Runnable()
        {
          public void run()
          {
            InitCamActivity.this.showNetworkError();
          }
        });
      }

      public void success()
      {
        InitCamActivity.this.handler.post(InitCamActivity.this::dismissLoading);
        InitCamActivity.iotcInitialized = true;
      }
    });
  }

  /**
   * Empty hook, called for state 2 with the row's uid.
   */
  protected void onConnected(boolean paramBoolean, String paramString)
  {
  }

  /**
   * Empty hook, called for state 1.
   */
  protected void onConnecting(boolean paramBoolean)
  {
  }

  /**
   * IOTC options are set before loadDevices creates any camera, and the handler is created before
   * loadDevices registers the listener that uses it.
   */
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(20);
    IOTCAPIs.IOTC_WakeUp_Setup_Auto_WakeUp(1);
    int i = Camera.TK_setMasterRegion(0);
    Log.i("InitCamActivity", "设置P2P分区分流, result = " + i);
    this.handler = new MessageHandler<>(this.messageCallback);
    // A DVR's stream reply (809) lists its channels; they go to its uidEntries entry, where the
    // channel view reads them.
    CameraDevice.streamListReceiver = new CameraDevice.StreamListReceiver()
    {
      public void onStreamList(final CameraDevice paramCameraDevice, final int[] paramArrayOfInt)
      {
        // the screens read the channel lists on the main thread: refill them there, before the reply's own messages
        new Handler(Looper.getMainLooper()).post(() -> {
        for (ApDeviceInfo localApDeviceInfo : InitCamActivity.uidEntries)
        {
          if (!localApDeviceInfo.uid.equals(paramCameraDevice.getUid()))
            continue;
          // The list is cleared before refilling, so repeated replies do not duplicate channels.
          // Stream index i is labelled CH(i+1), so {0, 2} gives CH1 and CH3.
          localApDeviceInfo.channels.clear();
          for (int i : paramArrayOfInt)
            localApDeviceInfo.channels.add(new ChannelInfo(0L, localApDeviceInfo.uid, "CH" + (i + 1), i, i));
        }
        });
      }
    };
    loadDevices();
    initCrashReport();
  }

  /**
   * Empty hook, given the raw payload of message 817 and both records, either of which may be
   * null.
   */
  protected void onDataReceived(CameraDevice paramCameraDevice, DeviceInfo paramDeviceInfo, byte[] paramArrayOfByte)
  {
  }

  /**
   * Resets visibleState, then disconnects every camera and uninitializes IOTC.
   */
  protected void onDestroy()
  {
    super.onDestroy();
      DatabaseHelper.visibleState = 0;
        disconnectAll();
  }

  /**
   * Empty hook, called for state 4.
   */
  protected void onDisconnected(boolean paramBoolean)
  {
  }

  /**
   * Empty hook, called for state 3 after the camera has already been disconnected.
   */
  protected void onDisconnectRequested(boolean paramBoolean)
  {
  }

  protected void onResume()
  {
    super.onResume();
    initIotc();
  }

  /**
   * Empty hook, called for state 8.
   */
  protected void onSessionClosed(boolean paramBoolean)
  {
  }

  /**
   * visibleState is set to 1 before super.onStart runs.
   */
  protected void onStart()
  {
    DatabaseHelper.visibleState = 1;
    super.onStart();
  }

  /**
   * Empty hook, given the raw payload of message 819 and both records, either of which may be
   * null.
   */
  protected void onStatusReceived(CameraDevice paramCameraDevice, DeviceInfo paramDeviceInfo, byte[] paramArrayOfByte)
  {
  }

  protected void onStop()
  {
    DatabaseHelper.visibleState = 0;
    super.onStop();
  }

  /**
   * Empty hook, called for state 6.
   */
  protected void onTimeout(boolean paramBoolean)
  {
  }

  /**
   * Empty hook, called for state 5 before the delayed disconnect runs.
   */
  protected void onWrongPassword(boolean paramBoolean)
  {
  }

  /**
   * Returns the same listener instance that queryDeviceRows registers, so other code can register
   * or unregister it on cameras.
   */
  public InterfaceCtrl.SimpleIRegisterIOTCListener getIotcListener()
  {
    return iotcListener;
  }

  /**
   * Empty hook, given the raw payload of message 897.
   */
  protected void onAlarmDataReceived(byte[] arrayOfByte) {

  }

  /**
   * Empty hook, called at the end of queryDeviceRows once all three lists are rebuilt.
   */
  protected void onDevicesLoaded() {

  }
}
