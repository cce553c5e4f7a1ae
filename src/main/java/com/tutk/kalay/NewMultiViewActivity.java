/*
 * Shows the saved cameras as a vertical list of cards, keeps each card's connection status
 * current, and routes taps, long presses, push events and broadcasts to the add, delete,
 * live-view, Wi-Fi and password screens. A background PollingThread posts a tick every 500 ms to
 * pollHandler, which reconnects cameras and times out silent ones. Camera callbacks arrive on
 * cameraListener and are forwarded as messages to eventHandler, which writes the per-slot
 * connectState and displayState arrays; updateStatusTexts then copies those arrays into the cards.
 * The slot arrays, the cards and cameras[] all rely on InitCamActivity.cameraDevices and
 * deviceItems being parallel lists in the same order, so adding a device appends a card and
 * removing one rebuilds them all. Most paths that open another screen or change the lists call
 * stopPolling first, and startPolling resets the state so the next cycle begins with a reconnect.
 */
package com.tutk.kalay;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melvirex.cn.PushRegistry;
import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.IOTC.st_LanSearchInfo;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.camera.ThumbnailCallback;
import com.tutk.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * One instance receives view clicks, the swipe-refresh callback (also called directly by
 * onModify), AlertMessageDialog confirms, camera snapshot callbacks and the Wi-Fi dialog's
 * callbacks, each wired below through setOnClickListener, SetCameraListener or a static
 * setListener call.
 */
public class NewMultiViewActivity extends InitCamActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        AlertMessageDialog.ConfirmListener, CameraListener, WifiPasswordDialog.ModifyPasswordListener {
    private static final String TAG = "NewMultiViewActivity";
    /**
     * Only viewIds[0] is read here, as the index given to TK_stopShow when a device is removed.
     */
    public int[] viewIds = new int[4];
    public static boolean isSessionActive;
    /**
     * Set true when a live view or a push-opened view starts, and false for the fisheye view and
     * the Wi-Fi prompt; in this class it is only written, never read.
     */
    public static boolean isDewarpMode;
    public static boolean isDewarpEnabled;
    private ImageButton barButton = null;
    private ImageButton refreshButton = null;
    private ImageButton plusButton = null;
    private Button moreEventButton;
    private Button morePhotoButton;
    private DrawerLayout drawerLayout;
    private Button aboutButton;
    private Button termsButton;
    private Button privacyButton;
    private boolean isDrawerOpen;
    private Bitmap qrBitmap;
    private RelativeLayout noDeviceLayout = null;
    private ImageButton emptyButton;
    private LayoutInflater itemInflater;
    private ScrollView scrollView;
    private LinearLayout camListLayout;
    private HashMap<String, View> itemViews;
    private RelativeLayout loadingLayout;
    private SharedPreferences switchPrefs;
    /**
     * True from the moment a new password is submitted until onStatusReceived, a failed validation
     * or timeoutRunnable clears it; onStatusReceived ignores replies while it is false.
     */
    private boolean isTimeoutPending = false;
    /**
     * Fired makes the long-press runnable act only once per press and lets the following finger-up
     * skip cancelling. Armed is set on finger-down and cleared when the delete dialog opens;
     * CameraClickListener opens a view only while it is still set, so the tap that ends a long
     * press does nothing.
     */
    private boolean isLongPressFired = false;
    private boolean isLongPressArmed = false;
    /**
     * Identify the card under the finger for the delete dialog; both must match a device and a
     * camera, and both are reset to empty once the dialog is answered.
     */
    private String pendingUid = "";
    private String pendingUuid = "";
    /**
     * oldPassword is loaded from the device list when the change dialog opens; it is used both to
     * check the typed current password and to restore newPassword when the camera rejects the
     * change.
     */
    private String oldPassword = "";
    private String newPassword = "";
    /**
     * Uid chosen by the latest LAN search; the Wi-Fi prompt, onRefresh, cancel, the add path in
     * onResume and the password dialog all act on the camera with this uid, compared ignoring
     * case.
     */
    private String lanUid = "";
    private boolean isPasswordChanging = false;
    private int screenWidth = 0;
    private IntentFilter receiverFilter;
    /**
     * Set by searchLanDevices when it starts an add; onResume spends one retry per return and ends
     * the add when the count reaches 0.
     */
    private boolean isAddingDevice = false;
    private int addRetryCount = 2;
    /**
     * Starts at -1 in onCreate; a result for request 1 finishes this activity only when it is not
     * -1.
     */
    private int pendingAddIndex;
    /**
     * Tick counter for pollHandler, running from 0 to 19 before it wraps.
     */
    private int pollCount = 0;
    /**
     * Raised by eventHandler and pollHandler when a state changes; the next poll tick clears it
     * and redraws, so event-driven redraws wait for a tick and happen at most once per 500 ms.
     */
    private boolean needsStatusUpdate = false;
    private boolean isFirstResume = true;
    /**
     * Non-null while a PollingThread runs; startPolling does nothing while it is set, so at most
     * one worker exists at a time.
     */
    private Thread pollingThread = null;
    /**
     * These arrays are indexed like InitCamActivity.cameraDevices and sized for the 16-device cap
     * that showAddDeviceMenu and searchLanDevices enforce. playImages and statusTexts hold each
     * card's views, filled by createCameraItemView. connectState picks the status text (0
     * connecting, 1 connected, 2 wrong password, 3 disconnected) and displayState the icon (1
     * play, 2 error, 0 and 3 offline).
     */
    private ImageView[] playImages = new ImageView[16];
    private TextView[] statusTexts = new TextView[16];
    private int[] connectState = new int[16];
    private int[] displayState = new int[16];
    /**
     * cameras[i] is the camera whose callbacks are accepted for slot i. It stays null until the
     * first poll tick fills it, so callbacks from a camera that arrive before that tick are
     * dropped.
     */
    private CameraDevice[] cameras = new CameraDevice[16];
    /**
     * Written on the main thread and read by the worker loop; volatile makes the write visible to
     * the worker, which lets stopPolling's wait end.
     */
    private volatile boolean isPolling = false;
    /**
     * The AV channel checked and started by polling and by event handling; it is never changed
     * from 0 here.
     */
    private int avChannel = 0;
    /**
     * Loaded from the CodecSettings preferences in loadDevices, where it defaults to false when
     * the key is absent.
     */
    public static boolean codecUnavailable = true;
    private SharedPreferences codecPrefs;
    private TextView progressText;
    /**
     * requestPermissions asks for all three together, but onRequestPermissionsResult looks only at
     * the first result.
     */
    String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    List<String> missingPermissions = new ArrayList<>();
    public static String WEB_PRIVACY_KEY = "sp_privacy";
    public static String PRIVACY_VERSION_KEY = "sp_version_code";
    /**
     * While true, cameraListener forwards nothing to eventHandler. openLiveView sets it; onCreate
     * and startPolling clear it.
     */
    public static boolean isCallbackBlocked;
    /**
     * When true at onResume, both state arrays are cleared for all 16 slots and the cards are
     * redrawn at once; onResume then sets it back to false.
     */
    public static Boolean needsRefresh = Boolean.FALSE;

    /**
     * Posted on eventHandler with a 20 s delay when a new password is submitted. If no status
     * reply removes it first, it hides the loading overlay and shows the timeout message;
     * isPasswordChanging is left as it was.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            NewMultiViewActivity.this.isTimeoutPending = false;
            NewMultiViewActivity.this.loadingLayout.setVisibility(View.GONE);
            MessageDialog timeoutDialog = new MessageDialog(NewMultiViewActivity.this, NewMultiViewActivity.this.getText(R.string.txtTimeout).toString(), NewMultiViewActivity.this.getText(R.string.ok).toString());
            timeoutDialog.setCanceledOnTouchOutside(false);
            timeoutDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            timeoutDialog.show();
        }
    };
    /**
     * Posted 660 ms after a finger goes down on a card image. Confirming deletes the device named
     * by pendingUid and pendingUuid. Clearing isLongPressArmed before the dialog shows makes the
     * click that follows finger-up do nothing.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!NewMultiViewActivity.this.isLongPressFired) {
                NewMultiViewActivity.this.isLongPressFired = true;
                final ConfirmDialog deleteConfirm = new ConfirmDialog(NewMultiViewActivity.this, NewMultiViewActivity.this.getText(R.string.tips_remove_camera_confirm).toString(), NewMultiViewActivity.this.getText(R.string.btnNo).toString(), NewMultiViewActivity.this.getText(R.string.btnYes).toString(), false);
                deleteConfirm.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        deleteConfirm.dismiss();
                        // Finds the list entry and the camera that match both ids ignoring case;
                        // the delete runs only when both are found, otherwise only the pending ids
                        // are cleared.
                        DeviceInfo targetDevice = null;
                        Iterator<DeviceInfo> deviceIterator = InitCamActivity.deviceItems.iterator();
                        while (true) {
                            if (!deviceIterator.hasNext()) {
                                break;
                            }
                            DeviceInfo item = deviceIterator.next();
                            if (NewMultiViewActivity.this.pendingUuid.equalsIgnoreCase(item.uuid) && NewMultiViewActivity.this.pendingUid.equalsIgnoreCase(item.uid)) {
                                targetDevice = item;
                                break;
                            }
                        }
                        CameraDevice targetCamera = null;
                        Iterator<CameraDevice> cameraIterator = InitCamActivity.cameraDevices.iterator();
                        while (true) {
                            if (!cameraIterator.hasNext()) {
                                break;
                            }
                            CameraDevice camera = cameraIterator.next();
                            if (NewMultiViewActivity.this.pendingUuid.equalsIgnoreCase(camera.getUuid()) && NewMultiViewActivity.this.pendingUid.equalsIgnoreCase(camera.getUid())) {
                                targetCamera = camera;
                                break;
                            }
                        }
                        if (targetCamera != null && targetDevice != null) {
                            NewMultiViewActivity.this.removeDevice(targetCamera, targetDevice);
                        }
                        NewMultiViewActivity.this.pendingUid = "";
                        NewMultiViewActivity.this.pendingUuid = "";
                    }

                    @Override
                    public void onCancel() {
                        NewMultiViewActivity.this.pendingUid = "";
                        NewMultiViewActivity.this.pendingUuid = "";
                        deleteConfirm.dismiss();
                    }
                });
                NewMultiViewActivity.this.isLongPressArmed = false;
                deleteConfirm.show();
            }
        }
    };
    // Ticks every 500 ms: reconnects cameras at tick 0, marks silent ones offline at 16, restarts the cycle at 20
    Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only PollingThread sends what 1. The handler was created on the main thread, so
            // every tick, with its camera calls and view updates, runs there.
            if (msg.what == 1) {
                // A redraw requested since the last tick is done first, before this tick may
                // change any state.
                if (NewMultiViewActivity.this.needsStatusUpdate) {
                    NewMultiViewActivity.this.needsStatusUpdate = false;
                    NewMultiViewActivity.this.updateStatusTexts();
                }
                if (NewMultiViewActivity.this.pollCount == 0) {
                    // Tick 0: a slot whose camera has both session and channel up and state 1 or 2
                    // only gets TK_start again. Any other slot, including an empty one, is
                    // refilled from cameraDevices and fully reconnected: stop, disconnect,
                    // listener removed and added, connect with the stored account and password,
                    // then start.
                    for (int i = 0; i < InitCamActivity.cameraDevices.size(); i++) {
                        if (NewMultiViewActivity.this.cameras[i] != null) {
                            if (NewMultiViewActivity.this.cameras[i].TK_isSessionConnected() && NewMultiViewActivity.this.cameras[i].TK_isChannelConnected(NewMultiViewActivity.this.avChannel) && (NewMultiViewActivity.this.displayState[i] == 1 || NewMultiViewActivity.this.displayState[i] == 2)) {
                                NewMultiViewActivity.this.cameras[i].TK_start(NewMultiViewActivity.this.avChannel);
                            } else {
                                NewMultiViewActivity.this.cameras[i] = InitCamActivity.cameraDevices.get(i);
                                DeviceInfo tempDevice = InitCamActivity.deviceItems.get(i);
                                NewMultiViewActivity.this.cameras[i].TK_stop(0);
                                NewMultiViewActivity.this.cameras[i].TK_disconnect();
                                NewMultiViewActivity.this.cameras[i].TK_unregisterIOTCListener(NewMultiViewActivity.this.cameraListener);
                                NewMultiViewActivity.this.cameras[i].TK_registerIOTCListener(NewMultiViewActivity.this.cameraListener);
                                NewMultiViewActivity.this.cameras[i].TK_connect(tempDevice.uid, tempDevice.viewAccount, tempDevice.viewPassword);
                                // The start mode is 1 when the preference under uid +
                                // "_auth_token" is true and 0 otherwise; removeDevice resets that
                                // preference to false.
                                int temConfMode = ((Boolean) Prefs.get(NewMultiViewActivity.this, tempDevice.uid + "_auth_token", Boolean.FALSE)).booleanValue() ? 1 : 0;
                                NewMultiViewActivity.this.cameras[i].TK_start(0, temConfMode);
                            }
                        } else {
                            NewMultiViewActivity.this.cameras[i] = InitCamActivity.cameraDevices.get(i);
                            DeviceInfo tempDevice = InitCamActivity.deviceItems.get(i);
                            NewMultiViewActivity.this.cameras[i].TK_stop(0);
                            NewMultiViewActivity.this.cameras[i].TK_disconnect();
                            NewMultiViewActivity.this.cameras[i].TK_unregisterIOTCListener(NewMultiViewActivity.this.cameraListener);
                            NewMultiViewActivity.this.cameras[i].TK_registerIOTCListener(NewMultiViewActivity.this.cameraListener);
                            NewMultiViewActivity.this.cameras[i].TK_connect(tempDevice.uid, tempDevice.viewAccount, tempDevice.viewPassword);
                            int temConfMode = ((Boolean) Prefs.get(NewMultiViewActivity.this, tempDevice.uid + "_auth_token", Boolean.FALSE)).booleanValue() ? 1 : 0;
                            NewMultiViewActivity.this.cameras[i].TK_start(0, temConfMode);
                        }
                    }
                }
                // Worked timing: tick 1 reconnects and leaves pollCount at 1; tick 16, 7.5 s
                // later, times out every slot still at 0; tick 20, at 9.5 s, resets the count, so
                // tick 21 at 10 s reconnects again.
                NewMultiViewActivity.this.pollCount++;
                if (NewMultiViewActivity.this.pollCount == 16) {
                    for (int i = 0; i < InitCamActivity.cameraDevices.size(); i++) {
                        // Only slots still at 0 are timed out; a slot that reported connected or
                        // wrong password keeps its state until the reset.
                        if (NewMultiViewActivity.this.connectState[i] == 0) {
                            NewMultiViewActivity.this.connectState[i] = 3;
                            NewMultiViewActivity.this.displayState[i] = 3;
                        }
                    }
                    NewMultiViewActivity.this.needsStatusUpdate = true;
                } else if (NewMultiViewActivity.this.pollCount >= 20) {
                    NewMultiViewActivity.this.pollCount = 0;
                    // Clearing connectState but not displayState turns the texts back to
                    // connecting while the icons keep their last look.
                    for (int i = 0; i < InitCamActivity.cameraDevices.size(); i++) {
                        NewMultiViewActivity.this.connectState[i] = 0;
                    }
                    NewMultiViewActivity.this.needsStatusUpdate = true;
                }
            }
        }
    };
    /**
     * Applies camera events on the main thread. msg.what holds a session or channel result code,
     * or an IO control message type, depending on which callback sent it, and camDev holds the
     * slot. Runnables posted to this handler (timeout, long press, thumbnails, refresh) run
     * directly and never reach handleMessage.
     */
    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // receiveSessionInfo puts no avChannel, so getInt returns 0 here; with avChannel at 0,
            // a session result of 2 therefore passes the channel test below.
            int channel = bundle.getInt("avChannel");
            byte[] avData = bundle.getByteArray("data");
            int cameraIndex = bundle.getInt("camDev");
            int status = bundle.getInt("ret", -1);
            boolean channelStatus = bundle.getBoolean("listenRet", false);
            switch (msg.what) {
                case 2:
                    // Result 2 marks the slot connected only when both session and channel are up.
                    // A change sets needsStatusUpdate, so the next tick redraws.
                    if (NewMultiViewActivity.this.cameras[cameraIndex].TK_isSessionConnected() && channel == NewMultiViewActivity.this.avChannel && NewMultiViewActivity.this.cameras[cameraIndex].TK_isChannelConnected(NewMultiViewActivity.this.avChannel)) {
                        // The device saved by the Wi-Fi setup screen is bound for push here, and
                        // the flag is cleared so this happens once.
                        if (SetWiFiActivity.wifiSetSuccess) {
                            SetWiFiActivity.wifiSetSuccess = Boolean.FALSE;
                            PushRegistry.bindDevice(SetWiFiActivity.savedDevUid, SetWiFiActivity.savedDevNickname);
                        }
                        if (NewMultiViewActivity.this.connectState[cameraIndex] != 1) {
                            NewMultiViewActivity.this.connectState[cameraIndex] = 1;
                            NewMultiViewActivity.this.displayState[cameraIndex] = 1;
                            NewMultiViewActivity.this.needsStatusUpdate = true;
                            return;
                        }
                        return;
                    }
                    return;
                case 5:
                    // Result 5 sets state 2, which shows the wrong-password text with the error
                    // icon.
                    if (NewMultiViewActivity.this.connectState[cameraIndex] != 2) {
                        NewMultiViewActivity.this.connectState[cameraIndex] = 2;
                        NewMultiViewActivity.this.displayState[cameraIndex] = 2;
                        NewMultiViewActivity.this.needsStatusUpdate = true;
                        return;
                    }
                    return;
                // Type 883 from this camera marks the slot connected without the session and
                // channel checks that result 2 needs.
                case 883:
                    byte msgType = avData[4];
                    if (NewMultiViewActivity.this.connectState[cameraIndex] != 1) {
                        NewMultiViewActivity.this.connectState[cameraIndex] = 1;
                        NewMultiViewActivity.this.displayState[cameraIndex] = 1;
                        NewMultiViewActivity.this.needsStatusUpdate = true;
                        return;
                    }
                    return;
                case 20490:
                    // Reads the first 4 bytes as a little-endian int and only logs it.
                    int staledType = Packet.byteArrayToInt_Little(avData, 0);
                    AppLog.debug("casey", "STALED=" + staledType);
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Called on whatever thread the camera library uses; it only packs a Bundle and posts to
     * eventHandler, so the state arrays and views change on the main thread. The camera is matched
     * by reference against cameras[i]; callbacks from cameras not in that array, or while
     * isCallbackBlocked is set, are dropped.
     */
    private InterfaceCtrl.SimpleIRegisterIOTCListener cameraListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        @Override
        public void receiveSessionInfo(Camera camera, int resultCode) {
            Log.i(NewMultiViewActivity.TAG, "==== receiveSessionInfo ==== stat = " + resultCode);
            if (!NewMultiViewActivity.isCallbackBlocked) {
                for (int i = 0; i < InitCamActivity.cameraDevices.size(); i++) {
                    if (NewMultiViewActivity.this.cameras[i] == camera) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("camDev", i);
                        Message message = NewMultiViewActivity.this.eventHandler.obtainMessage();
                        message.what = resultCode;
                        message.setData(bundle);
                        NewMultiViewActivity.this.eventHandler.sendMessage(message);
                    }
                }
            }
        }

        // Unlike the session and channel callbacks, this one stops at the first matching slot and
        // also passes the payload bytes on.
        @Override
        public void receiveIOCtrlData(Camera camera, int channelId, int avIOCtrlMsgType, byte[] data) {
            AppLog.debug(NewMultiViewActivity.TAG, "==== receiveIOCtrlData ==== type = " + avIOCtrlMsgType);
            if (!NewMultiViewActivity.isCallbackBlocked) {
                for (int i = 0; i < InitCamActivity.cameraDevices.size(); i++) {
                    if (NewMultiViewActivity.this.cameras[i] == camera) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("avChannel", channelId);
                        bundle.putInt("camDev", i);
                        bundle.putByteArray("data", data);
                        Message message = NewMultiViewActivity.this.eventHandler.obtainMessage();
                        message.what = avIOCtrlMsgType;
                        message.setData(bundle);
                        NewMultiViewActivity.this.eventHandler.sendMessage(message);
                        return;
                    }
                }
            }
        }

        @Override
        public void receiveChannelInfo(Camera camera, int channelID, int resultCode) {
            AppLog.debug(NewMultiViewActivity.TAG, "==== receiveChannelInfo ==== chanel = " + channelID);
            // Channel callbacks for any channel other than avChannel are ignored.
            if (!NewMultiViewActivity.isCallbackBlocked && channelID == NewMultiViewActivity.this.avChannel) {
                for (int i = 0; i < InitCamActivity.cameraDevices.size(); i++) {
                    if (NewMultiViewActivity.this.cameras[i] == camera) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("avChannel", channelID);
                        bundle.putInt("camDev", i);
                        Message message = NewMultiViewActivity.this.eventHandler.obtainMessage();
                        message.what = resultCode;
                        message.setData(bundle);
                        NewMultiViewActivity.this.eventHandler.sendMessage(message);
                    }
                }
            }
        }
    };
    /**
     * Runs a LAN search allowing one retry; posted 200 ms after the refresh button is pressed.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            NewMultiViewActivity.this.searchLanDevices(1);
        }
    };
    /**
     * Handles the two in-app actions registered in onResume. pushReceiver opens the call screen
     * for each listed device whose uid matches and whose event type is 2000. deleteReceiver
     * removes the device matching both dev_uuid and dev_uid, and only logs when either list has no
     * match.
     */
    private BroadcastReceiver mainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(NewMultiViewActivity.TAG, "mainReceiver action = " + action);
            if (action.equals("pushReceiver")) {
                String deviceId = intent.getExtras().getString("push_dev_uid");
                String msg = intent.getExtras().getString("push_dev_alert");
                String event_type = intent.getExtras().getString("push_event_type");
                String push_sound = intent.getExtras().getString("push_sound");
                for (DeviceInfo device : InitCamActivity.deviceItems) {
                    if (device.uid.equalsIgnoreCase(deviceId)) {
                        AppLog.info("jordanTPNS", "dev_uid = " + deviceId + " dev_alert = " + msg + " event_type = " + event_type + " dev_sound = " + push_sound);
                        if (event_type.equalsIgnoreCase("2000")) {
                            NewMultiViewActivity.this.startPhoneCall(intent);
                        }
                        AppLog.info("jordan", "pushReceiver");
                    }
                }
            } else if (action.equals("deleteReceiver")) {
                Bundle extras = intent.getExtras();
                String uuid = extras.getString("dev_uuid");
                String uid = extras.getString("dev_uid");
                Iterator<DeviceInfo> deviceIterator = InitCamActivity.deviceItems.iterator();
                DeviceInfo targetDevice = null;
                while (true) {
                    if (!deviceIterator.hasNext()) {
                        break;
                    }
                    DeviceInfo item = deviceIterator.next();
                    if (uuid.equalsIgnoreCase(item.uuid) && uid.equalsIgnoreCase(item.uid)) {
                        targetDevice = item;
                        break;
                    }
                }
                CameraDevice targetCamera = null;
                Iterator<CameraDevice> cameraIterator = InitCamActivity.cameraDevices.iterator();
                while (true) {
                    if (!cameraIterator.hasNext()) {
                        break;
                    }
                    CameraDevice camera = cameraIterator.next();
                    if (uuid.equalsIgnoreCase(camera.getUuid()) && uid.equalsIgnoreCase(camera.getUid())) {
                        targetCamera = camera;
                        break;
                    }
                }
                if (targetDevice == null || targetCamera == null) {
                    Log.e(NewMultiViewActivity.TAG, "Device = " + targetDevice + ", mCamera = " + targetCamera);
                    return;
                }
                NewMultiViewActivity.this.removeDevice(targetCamera, targetDevice);
            }
        }
    };

    /**
     * Shows the change-password dialog for the camera whose uid is lanUid.
     */
    @Override
    public void onConfirm() {
        // isPasswordChanging is cleared so a reply is not taken as a password result; it is set
        // again only after a valid request has been sent.
        AppLog.debug(TAG, "==== clickyes ====");
        this.isPasswordChanging = false;
        // Loads the stored password of the lanUid device. The loop does not stop early, so with
        // duplicate uids the last match wins; with no match, oldPassword keeps its previous value.
        for (DeviceInfo device : InitCamActivity.deviceItems) {
            if (this.lanUid.equalsIgnoreCase(device.uid)) {
                this.oldPassword = device.viewPassword;
            }
        }
        final AlertDialog changePassWordDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.HoloAlertDialog)).create();
        changePassWordDialog.setIcon(android.R.drawable.ic_menu_more);
        LayoutInflater adbInflater = changePassWordDialog.getLayoutInflater();
        View edit = adbInflater.inflate(R.layout.modify_security_code, (ViewGroup) null);
        changePassWordDialog.setView(edit);
        final EditText m_oCurPWD = (EditText) edit.findViewById(R.id.edtOldPassword);
        final EditText m_oNewPWD = (EditText) edit.findViewById(R.id.edtNewPassword);
        final EditText m_oConfirmPWD = (EditText) edit.findViewById(R.id.edtConfirmPassword);
        Button btnOK = (Button) edit.findViewById(R.id.btnOK);
        Button btnCancel = (Button) edit.findViewById(R.id.btnCancel);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The overlay is shown and the 20 s timeout armed before validation. cancelTimeout
                // first drops any earlier timeout so only one stays queued, and each failing check
                // below undoes all three steps.
                NewMultiViewActivity.this.progressText.setText(NewMultiViewActivity.this.getText(R.string.txt_processing));
                NewMultiViewActivity.this.loadingLayout.setVisibility(View.VISIBLE);
                NewMultiViewActivity.this.isTimeoutPending = true;
                NewMultiViewActivity.this.cancelTimeout();
                NewMultiViewActivity.this.eventHandler.postDelayed(NewMultiViewActivity.this.timeoutRunnable, 20000);
                AlertDialog alertDialog = null;
                String curPwd = m_oCurPWD.getText().toString();
                String newPwd = m_oNewPWD.getText().toString();
                String confirmPwd = m_oConfirmPWD.getText().toString();
                AppLog.debug(NewMultiViewActivity.TAG, "==== CheckPw easy password ====");
                // Checks run in order and stop at the first failure: a blank field, then a current
                // password that differs from oldPassword ignoring case, then new and confirm
                // differing, then a new password equal to the current one ignoring case. Last
                // comes a length outside 6 to 20 characters (both ends accepted) or one
                // AppUtils.isAlphanumericMixed rejects. Each failure closes the dialog and shows
                // its own message.
                if (curPwd.length() == 0 || newPwd.length() == 0 || confirmPwd.length() == 0) {
                    NewMultiViewActivity.this.cancelTimeout();
                    NewMultiViewActivity.this.isTimeoutPending = false;
                    NewMultiViewActivity.this.loadingLayout.setVisibility(View.GONE);
                    changePassWordDialog.dismiss();
                    alertDialog = new AlertMessageDialog(NewMultiViewActivity.this, NewMultiViewActivity.this.getText(R.string.tips_all_field_can_not_empty).toString(), NewMultiViewActivity.this.getText(R.string.ok).toString());
                } else if (!curPwd.equalsIgnoreCase(NewMultiViewActivity.this.oldPassword)) {
                    NewMultiViewActivity.this.cancelTimeout();
                    NewMultiViewActivity.this.isTimeoutPending = false;
                    NewMultiViewActivity.this.loadingLayout.setVisibility(View.GONE);
                    changePassWordDialog.dismiss();
                    alertDialog = new AlertMessageDialog(NewMultiViewActivity.this, NewMultiViewActivity.this.getText(R.string.tips_old_password_is_wrong).toString(), NewMultiViewActivity.this.getText(R.string.ok).toString());
                } else if (!newPwd.equals(confirmPwd)) {
                    NewMultiViewActivity.this.cancelTimeout();
                    NewMultiViewActivity.this.isTimeoutPending = false;
                    NewMultiViewActivity.this.loadingLayout.setVisibility(View.GONE);
                    changePassWordDialog.dismiss();
                    alertDialog = new AlertMessageDialog(NewMultiViewActivity.this, NewMultiViewActivity.this.getText(R.string.tips_new_passwords_do_not_match).toString(), NewMultiViewActivity.this.getText(R.string.ok).toString());
                } else if (curPwd.equalsIgnoreCase(confirmPwd)) {
                    NewMultiViewActivity.this.cancelTimeout();
                    NewMultiViewActivity.this.isTimeoutPending = false;
                    NewMultiViewActivity.this.loadingLayout.setVisibility(View.GONE);
                    changePassWordDialog.dismiss();
                    alertDialog = new AlertMessageDialog(NewMultiViewActivity.this, NewMultiViewActivity.this.getText(R.string.tips_old_password_is_sametonewpwd).toString(), NewMultiViewActivity.this.getText(R.string.ok).toString());
                } else if (newPwd.length() < 6 || newPwd.length() > 20 || !AppUtils.isAlphanumericMixed(newPwd)) {
                    NewMultiViewActivity.this.cancelTimeout();
                    NewMultiViewActivity.this.isTimeoutPending = false;
                    NewMultiViewActivity.this.loadingLayout.setVisibility(View.GONE);
                    changePassWordDialog.dismiss();
                    alertDialog = new AlertMessageDialog(NewMultiViewActivity.this, NewMultiViewActivity.this.getText(R.string.txt_Change_Password).toString(), NewMultiViewActivity.this.getText(R.string.ok).toString());
                } else {
                    CameraDevice targetCamera = null;
                    Iterator<CameraDevice> cameraIterator = InitCamActivity.cameraDevices.iterator();
                    while (true) {
                        if (!cameraIterator.hasNext()) {
                            break;
                        }
                        CameraDevice item = cameraIterator.next();
                        if (NewMultiViewActivity.this.lanUid.equalsIgnoreCase(item.getUid())) {
                            targetCamera = item;
                            break;
                        }
                    }
                    // With no camera for lanUid no request is sent, yet the overlay stays up until
                    // the timeout fires 20 s later and shows its message.
                    if (targetCamera != null) {
                        targetCamera.changePassword(curPwd, newPwd);
                        NewMultiViewActivity.this.newPassword = newPwd;
                        NewMultiViewActivity.this.isPasswordChanging = true;
                        AppLog.debug(NewMultiViewActivity.TAG, "==== IOTYPE_USER_IPCAM_SETPASSWORD_REQ ====");
                    }
                    changePassWordDialog.dismiss();
                }
                if (alertDialog != null) {
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                    alertDialog.show();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                changePassWordDialog.dismiss();
            }
        });
        changePassWordDialog.show();
    }

    /**
     * Detects long presses on a card image. Only the camera is stored; the device passed in is not
     * kept.
     */
    public class CameraTouchListener implements View.OnTouchListener {
        private CameraDevice camera;

        public CameraTouchListener(CameraDevice camera, DeviceInfo device) {
            this.camera = camera;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Action codes: 0 down, 1 up, 3 cancel. Returning false in every case leaves the
            // view's own handling running, so CameraClickListener still receives the tap.
            switch (event.getAction()) {
                case 0:
                    NewMultiViewActivity.this.isLongPressFired = false;
                    NewMultiViewActivity.this.isLongPressArmed = true;
                    NewMultiViewActivity.this.pendingUid = this.camera.getUid();
                    NewMultiViewActivity.this.pendingUuid = this.camera.getUuid();
                    NewMultiViewActivity.this.eventHandler.postDelayed(NewMultiViewActivity.this.longPressRunnable, 660);
                    return false;
                case 1:
                    // After a long press has fired, finger-up only clears the flag; otherwise the
                    // queued long-press check is removed, so a short tap never shows the delete
                    // dialog.
                    if (NewMultiViewActivity.this.isLongPressFired) {
                        NewMultiViewActivity.this.isLongPressFired = false;
                        return false;
                    }
                    NewMultiViewActivity.this.cancelLongPress();
                    return false;
                case 3:
                    NewMultiViewActivity.this.cancelLongPress();
                    return false;
                default:
                    return false;
            }
        }
    }

    /**
     * Shared by the card image and the share icon, which it tells apart by view id.
     */
    public class CameraClickListener implements View.OnClickListener {
        private CameraDevice camera;
        private DeviceInfo device;

        public CameraClickListener(CameraDevice camera, DeviceInfo device) {
            this.camera = camera;
            this.device = device;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.img_dev_share:
                    // Encodes the camera uid as a 200 × 200 QR matrix and copies it pixel by pixel
                    // into an RGB_565 bitmap, set cells black and clear cells white, then shows it
                    // in a zoom dialog that closes on an outside touch.
                    QRCodeWriter writer = new QRCodeWriter();
                    try {
                        BitMatrix matrix = writer.encode(this.camera.getUid(), BarcodeFormat.QR_CODE, 200, 200);
                        if (!(NewMultiViewActivity.this.qrBitmap == null || NewMultiViewActivity.this.qrBitmap.isRecycled())) {
                            NewMultiViewActivity.this.qrBitmap.isRecycled();
                            NewMultiViewActivity.this.qrBitmap = null;
                        }
                        NewMultiViewActivity.this.qrBitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.RGB_565);
                        for (int x = 0; x < 200; x++) {
                            for (int y = 0; y < 200; y++) {
                                if (matrix.get(x, y)) {
                                    NewMultiViewActivity.this.qrBitmap.setPixel(x, y, Color.BLACK);
                                } else {
                                    NewMultiViewActivity.this.qrBitmap.setPixel(x, y, Color.WHITE);
                                }
                            }
                        }
                        View previewView = NewMultiViewActivity.this.getLayoutInflater().inflate(R.layout.dialog_corner, (ViewGroup) null);
                        ((ImageView) previewView.findViewById(R.id.imgView)).setImageBitmap(NewMultiViewActivity.this.qrBitmap);
                        Dialog previewDialog = new ZoomDialog(NewMultiViewActivity.this, previewView, R.style.dialog_corner);
                        previewDialog.setCanceledOnTouchOutside(true);
                        previewDialog.show();
                        return;
                    } catch (WriterException e) {
                        e.printStackTrace();
                        return;
                    }
                case R.id.item_image:
                    // A tap opens a view only while isLongPressArmed is still set from
                    // finger-down. Type 2 opens the channel view and type 3 the fisheye view, both
                    // with polling left running; any other type stops polling first and opens the
                    // live view.
                    if (NewMultiViewActivity.this.isLongPressArmed) {
                        if (this.device.deviceType == 2) {
                            NewMultiViewActivity.this.openChannelView(this.camera, this.device);
                            return;
                        } else if (this.device.deviceType == 3) {
                            NewMultiViewActivity.this.openFisheyeView(this.camera, this.device);
                            return;
                        } else {
                            NewMultiViewActivity.this.stopPolling();
                            NewMultiViewActivity.this.openLiveView(this.camera, this.device);
                            return;
                        }
                    } else {
                        return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Ignores the index and bitmap it is handed and reloads the card's saved snapshot file from
     * external storage instead; removeSnapshot deletes the same path.
     */
    class ThumbnailLoader implements ThumbnailCallback {
        private DeviceInfo device;
        private View view;

        public ThumbnailLoader(int i, View view, DeviceInfo device, CameraDevice camera) {
            this.view = view;
            this.device = device;
        }

        @Override
        public void onThumbnailReady(int index, Bitmap bitmap) {
            long delay = 0;
            // fisheye devices get their thumbnail later
            if (this.device != null && this.device.deviceType == 3) {
                delay = 1500;
            }
            // Runs on eventHandler so the views are touched on the main thread, after 0 ms or 1500
            // ms.
            NewMultiViewActivity.this.eventHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ThumbnailLoader.this.view != null) {
                        ImageView itemImage = (ImageView) ThumbnailLoader.this.view.findViewById(R.id.item_image);
                        ((Button) ThumbnailLoader.this.view.findViewById(R.id.btn_right)).setText(ThumbnailLoader.this.device.nickname);
                        ImageView bgImage = (ImageView) ThumbnailLoader.this.view.findViewById(R.id.bg_image);
                        Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/" + ThumbnailLoader.this.device.uid + "/Snapshot/Snapshot.png");
                        if (bitmap != null) {
                            ThumbnailLoader.this.device.hasSnapshot = true;
                            bgImage.setVisibility(View.GONE);
                            itemImage.setImageBitmap(bitmap);
                        } else if (bgImage.getVisibility() != View.GONE) {
                            ThumbnailLoader.this.device.hasSnapshot = false;
                            bgImage.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }, delay);
        }
    }

    /**
     * Stops polling, then opens the Wi-Fi setup screen with request 2 for every camera whose uid
     * matches lanUid ignoring case. With no match nothing opens and polling stays stopped.
     */
    @Override
    public void onRefresh() {
        stopPolling();
        for (int i = 0; i < InitCamActivity.cameraDevices.size(); i++) {
            CameraDevice camera = InitCamActivity.cameraDevices.get(i);
            DeviceInfo device = InitCamActivity.deviceItems.get(i);
            if (this.lanUid.equalsIgnoreCase(camera.getUid())) {
                Bundle bundle = new Bundle();
                bundle.putString("dev_uid", device.uid);
                bundle.putString("dev_uuid", device.uuid);
                bundle.putString("dev_nickname", device.nickname);
                bundle.putString("conn_status", device.connStatus);
                bundle.putString("view_acc", device.viewAccount);
                bundle.putString("view_pwd", device.viewPassword);
                bundle.putInt("camera_channel", device.channelIndex);
                Intent intentSetWifi = new Intent();
                intentSetWifi.putExtras(bundle);
                intentSetWifi.setClass(this, SetWiFiActivity.class);
                startActivityForResult(intentSetWifi, 2);
            }
        }
    }

    /**
     * Yes on the Wi-Fi prompt: the refresh listener opens the Wi-Fi setup screen.
     */
    @Override
    public void onModify() {
        onRefresh();
    }

    /**
     * Stops polling and opens the live view of the first camera whose uid matches lanUid; with no
     * match only the stop happens.
     */
    @Override
    public void cancel() {
        stopPolling();
        for (int i = 0; i < InitCamActivity.cameraDevices.size(); i++) {
            CameraDevice camera = InitCamActivity.cameraDevices.get(i);
            DeviceInfo device = InitCamActivity.deviceItems.get(i);
            if (this.lanUid.equalsIgnoreCase(camera.getUid())) {
                openLiveView(camera, device);
                return;
            }
        }
    }

    /**
     * Re-attaches this activity as each camera's listener and reloads every card's thumbnail from
     * its saved file.
     */
    @Override
    public void OnSnapshotComplete() {
        AppLog.debug(TAG, "==== OnSnapshotComplete ======= ");
        for (CameraDevice camera : InitCamActivity.cameraDevices) {
            camera.SetCameraListener(this);
            camera.thumbnailCallback.onThumbnailReady(0, null);
        }
    }

    /**
     * Base-class hook for a camera status reply. It acts only while a password change is waiting:
     * any reply ends the wait, and when a request was sent, the first 4 bytes read as a
     * little-endian int decide the outcome. The reply must therefore hold at least 4 bytes.
     */
    @Override
    protected void onStatusReceived(final CameraDevice camera, final DeviceInfo device, byte[] avData) {
        if (this.isTimeoutPending) {
            cancelTimeout();
            this.isTimeoutPending = false;
            this.loadingLayout.setVisibility(View.GONE);
            if (this.isPasswordChanging) {
                byte[] cmdType = new byte[4];
                System.arraycopy(avData, 0, cmdType, 0, 4);
                int cmd = Packet.byteArrayToInt_Little(cmdType);
                AppLog.debug(TAG, " IOTYPE_USER_IPCAM_SETPASSWORD_RESP = " + cmd);
                // On 0 the new password is stored on the device entry and in the database, and the
                // success dialog's button stops polling and opens that camera's live view. Any
                // other code sets newPassword back to oldPassword and shows the mismatch message.
                if (cmd == 0) {
                    device.viewPassword = this.newPassword;
                    new DatabaseHelper(this).updatePassword(device.uid, this.newPassword);
                    final MessageDialog alertDialog = new MessageDialog(this, getText(R.string.txt_Change_Password_Success).toString(), getText(R.string.ok).toString());
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                    alertDialog.show();
                    ((Button) alertDialog.findViewById(R.id.btnSingle)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            NewMultiViewActivity.this.stopPolling();
                            NewMultiViewActivity.this.openLiveView(camera, device);
                        }
                    });
                    return;
                }
                this.newPassword = this.oldPassword;
                MessageDialog errorDialog = new MessageDialog(this, getText(R.string.tips_new_passwords_do_not_match).toString(), getText(R.string.ok).toString());
                errorDialog.setCanceledOnTouchOutside(false);
                errorDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                errorDialog.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with callbacks allowed, the tick count at 0 and all 16 slots empty. isPolling is
        // set but no thread starts here; onResume starts polling once devices exist.
        isCallbackBlocked = false;
        this.pollCount = 0;
        this.needsStatusUpdate = false;
        for (int i = 0; i < 16; i++) {
            this.connectState[i] = 0;
            this.displayState[i] = 0;
            this.cameras[i] = null;
        }
        this.isPolling = true;
        getActionBar().hide();
        setContentView(R.layout.newmulti_view_activity);
        this.barButton = (ImageButton) findViewById(R.id.bar_btn);
        this.refreshButton = (ImageButton) findViewById(R.id.btn_refresh);
        this.plusButton = (ImageButton) findViewById(R.id.btn_plus);
        this.moreEventButton = (Button) findViewById(R.id.btn_more_event);
        this.morePhotoButton = (Button) findViewById(R.id.btn_more_photo);
        this.itemInflater = LayoutInflater.from(this);
        // The screen width in pixels is kept to size every card built later.
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        this.screenWidth = point.x;
        this.itemViews = new HashMap<>();
        this.pendingAddIndex = -1;
        Bundle extras = getIntent().getExtras();
        AppLog.debug(TAG, " onCreate extras = null is " + (extras == null));
        if (extras != null) {
            // A launching intent with extras is handled before the list is built;
            // handleEventIntent reads only deviceItems.
            handleEventIntent(getIntent());
        }
        // loadDevices wires the buttons looked up above and initDrawer needs the inflated layout,
        // so both must follow setContentView and those lookups.
        loadDevices();
        initDrawer();
        this.receiverFilter = new IntentFilter();
        AppUtils.applyLanguage(this, AppUtils.loadLanguage(this));
        checkNotificationPermission();
        LogUtils.setDebugMode(false);
        // Ends in startNetworkCheck, either now or after the permission answer, or in
        // disconnectAll when the first permission is refused.
        requestPermissions();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing event_type defaults to empty, and an empty type means no event, so such
            // intents are ignored.
            String eventType = extras.getString("event_type", "");
            boolean isOnNew = "".equalsIgnoreCase(eventType);
            Log.i(TAG, " onNewIntent mIsOnNew = " + isOnNew + " eventType = " + eventType);
            if (!isOnNew) {
                handleEventIntent(intent);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The push and delete receiver is registered on every resume; on API 33 and later it uses
        // RECEIVER_NOT_EXPORTED, so other apps cannot deliver to it.
        this.receiverFilter.addAction("pushReceiver");
        this.receiverFilter.addAction("deleteReceiver");
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            registerReceiver(this.mainReceiver, this.receiverFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.mainReceiver, this.receiverFilter);
        }
        // Makes this activity the static AlertMessageDialog confirm listener, so that dialog's
        // confirm runs onConfirm here.
        AlertMessageDialog.setConfirmListener(this);
        // Each resume re-attaches this activity to every camera and reloads every card thumbnail.
        for (CameraDevice camera : InitCamActivity.cameraDevices) {
            camera.SetCameraListener(this);
            camera.thumbnailCallback.onThumbnailReady(0, null);
        }
        // A pending refresh clears both state arrays for all 16 slots and redraws at once instead
        // of waiting for a tick.
        if (needsRefresh.booleanValue()) {
            needsRefresh = Boolean.FALSE;
            for (int i = 0; i < 16; i++) {
                this.connectState[i] = 0;
                this.displayState[i] = 0;
            }
            updateStatusTexts();
        }
        // Normal path: only the very first resume runs a LAN search, which may itself start an
        // add. Polling restarts only when no add is under way and at least one camera is listed.
        if (!this.isAddingDevice || this.addRetryCount <= 0) {
            if (this.isFirstResume) {
                searchLanDevices(1);
                this.isFirstResume = false;
            }
            if (!this.isAddingDevice && InitCamActivity.cameraDevices.size() > 0) {
                stopPolling();
                startPolling();
                return;
            }
            return;
        }
        // Add path: each resume spends one retry. On reaching 0 the add ends and, if the found
        // device is now listed, the Wi-Fi prompt is shown; the screen it leads to restarts polling
        // on its return. An add that ended without the device restarts polling here.
        this.addRetryCount--;
        // With the count of 1 set by searchLanDevices(1), the first return here takes it to 0, so
        // the add ends on that return.
        if (this.addRetryCount == 0) {
            this.isAddingDevice = false;
            for (int i = 0; i < InitCamActivity.cameraDevices.size(); i++) {
                CameraDevice camera = InitCamActivity.cameraDevices.get(i);
                DeviceInfo device = InitCamActivity.deviceItems.get(i);
                if (this.lanUid.equalsIgnoreCase(camera.getUid())) {
                    View item = this.itemInflater.inflate(R.layout.item_cam_list, (ViewGroup) null);
                    ((AnimationDrawable) ((ImageView) item.findViewById(R.id.animationIV)).getBackground()).start();
                    LinearLayout llItemContainer = (LinearLayout) item.findViewById(R.id.rl_notline);
                    LinearLayout llLoading = (LinearLayout) item.findViewById(R.id.ll_loading);
                    this.loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
                    this.loadingLayout.setVisibility(View.GONE);
                    this.progressText = (TextView) findViewById(R.id.progress_txt);
                    ImageView devTypeImage = (ImageView) item.findViewById(R.id.img_devtype);
                    ImageView shareImage = (ImageView) item.findViewById(R.id.img_dev_share);
                    llItemContainer.getLayoutParams().width = this.screenWidth;
                    llItemContainer.getLayoutParams().height = (this.screenWidth * 9) / 16;
                    llItemContainer.setLayoutParams(llItemContainer.getLayoutParams());
                    llLoading.setLayoutParams(llItemContainer.getLayoutParams());
                    ImageView bgImage = (ImageView) item.findViewById(R.id.bg_image);
                    ImageView mainImage = (ImageView) item.findViewById(R.id.item_image);
                    ((ImageView) item.findViewById(R.id.play_img)).setImageResource(R.drawable.btn_play_n);
                    mainImage.setLayoutParams(llItemContainer.getLayoutParams());
                    devTypeImage.setImageResource(R.drawable.ic_list_ipc);
                    AlertDialog changePasswordDialog = new WifiPasswordDialog(this, getText(R.string.txt_connect_router).toString(), getText(R.string.btnYes).toString(), getText(R.string.btnNo).toString());
                    changePasswordDialog.setCanceledOnTouchOutside(false);
                    changePasswordDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                    // WifiPasswordDialog.ModifyPasswordListener callbacks arrive at this activity.
                    WifiPasswordDialog.setListener(this);
                    changePasswordDialog.show();
                    isDewarpMode = false;
                    return;
                }
            }
            startPolling();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears down in order: the receiver, any pending timeout, the poll thread, then every
        // camera session and the IOTC library.
        if (this.mainReceiver != null) {
            unregisterReceiver(this.mainReceiver);
        }
        cancelTimeout();
        stopPolling();
        disconnectAll();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 100 comes from requestPermissions; grantResults[0] below 0 means the first
        // permission was denied, which shuts the screen through disconnectAll. Every other result,
        // including other request codes, moves on to the network check.
        if (requestCode == 100 && grantResults[0] < 0) {
            disconnectAll();
        } else {
            startNetworkCheck();
        }
    }

    /**
     * Cancels notifications 0 and 1, disconnects every camera and removes the base-class listener,
     * uninitialises the IOTC library, then returns result -1 (RESULT_OK) and finishes.
     */
    private void disconnectAll() {
        cancelNotifications();
        for (CameraDevice camera : InitCamActivity.cameraDevices) {
            camera.TK_disconnect();
            camera.TK_unregisterIOTCListener(getIotcListener());
        }
        Camera.TK_unInitIOTC();
        setResult(-1);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is Back. Back stops polling, then closes the drawer if it is open and
        // otherwise finishes the activity; other keys go to the default handling.
        if (keyCode != 4) {
            return super.onKeyDown(keyCode, event);
        }
        stopPolling();
        if (this.isDrawerOpen) {
            this.drawerLayout.closeDrawers();
            return false;
        }
        finish();
        return false;
    }

    /**
     * Worker loop: while isPolling stays true it posts what 1 to pollHandler every 500 ms, but
     * only once InitCamActivity.iotcInitialized is set; before that it just sleeps. An interrupt
     * is logged and the loop goes on.
     */
    public class PollingThread implements Runnable {
        @Override
        public void run() {
            while (NewMultiViewActivity.this.isPolling) {
                try {
                    if (InitCamActivity.iotcInitialized) {
                        Message pollMsg = new Message();
                        pollMsg.what = 1;
                        NewMultiViewActivity.this.pollHandler.sendMessage(pollMsg);
                    }
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes one device everywhere: stops its stream and session, drops it from the in-memory
     * lists, the database, its settings, its saved snapshot, the push binding and its preferences,
     * then rebuilds every card. The rebuild is needed because removing an entry shifts the indexes
     * that cards, playImages, statusTexts and cameras[] rely on.
     */
    private void removeDevice(CameraDevice camera, DeviceInfo device) {
        stopPolling();
        camera.TK_stopShow(this.viewIds[0]);
        camera.TK_stop(0);
        camera.TK_disconnect();
        if (device.deviceType == 2) {
            // Type 2 devices also lose the first uidEntries entry with the same uid.
            int i = 0;
            while (true) {
                if (i >= InitCamActivity.uidEntries.size()) {
                    break;
                } else if (camera.getUid().equals(InitCamActivity.uidEntries.get(i).uid)) {
                    InitCamActivity.uidEntries.remove(i);
                    break;
                } else {
                    i++;
                }
            }
        }
        InitCamActivity.cameraDevices.remove(camera);
        InitCamActivity.uidEntries.remove(camera);
        DatabaseHelper dbHandler = new DatabaseHelper(this);
        dbHandler.removeDevice(device.uid);
        // Type 2 also sets its "viewmode" preference to 1.
        if (device.deviceType == 2) {
            SharedPreferences mSpPreferences = getSharedPreferences("viewmode", 0);
            mSpPreferences.edit().putInt(device.uid, 1).commit();
        }
        dbHandler.removeDeviceSettings(device.uid);
        InitCamActivity.deviceItems.remove(device);
        this.camListLayout.removeView(this.itemViews.get(device.uuid));
        this.itemViews.remove(device.uuid);
        updateEmptyView();
        removeSnapshot(device.uid);
        // Push unbinding is skipped while hasNoUsableNetwork returns true.
        if (!hasNoUsableNetwork()) {
            PushRegistry.unbindDevice(device.uid);
        }
        // All slots are emptied so the next tick 0 reconnects every remaining camera at its new
        // position.
        for (int i = 0; i < 16; i++) {
            this.connectState[i] = 0;
            this.displayState[i] = 0;
            this.cameras[i] = null;
        }
        this.camListLayout.removeAllViews();
        if (InitCamActivity.cameraDevices.size() > 0) {
            for (int i = 0; i < InitCamActivity.cameraDevices.size(); i++) {
                CameraDevice remainingCamera = InitCamActivity.cameraDevices.get(i);
                DeviceInfo remainingDevice = InitCamActivity.deviceItems.get(i);
                View item = createCameraItemView(i, remainingCamera, remainingDevice, 0, 0);
                this.itemViews.put(remainingDevice.uuid, item);
                remainingCamera.thumbnailCallback = new ThumbnailLoader(i, item, remainingDevice, remainingCamera);
                this.camListLayout.addView(item);
                remainingCamera.thumbnailCallback.onThumbnailReady(0, null);
            }
        }
        // Resets the per-uid flags, including the auth-token flag that pollHandler uses to pick
        // the start mode; the toast duration 0 is LENGTH_SHORT.
        Prefs.put(this, device.uid, Boolean.FALSE);
        Prefs.put(this, device.uid + "_auth_token", Boolean.FALSE);
        Prefs.put(this, device.uid + "_auth_key", Boolean.FALSE);
        Prefs.put(this, device.uid + "_auth_key_value", "");
        Toast.makeText(this, getText(R.string.tips_remove_camera_ok), 0).show();
        startPolling();
    }

    /**
     * Acts only on the first listed device whose uid matches dev_uid ignoring case. A type 1
     * device with event 2000 rings through startPhoneCall; any other match sets isDewarpMode and
     * opens the view for its device type.
     */
    private void handleEventIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        String uid = extras.getString("dev_uid");
        String eventType = extras.getString("event_type");
        AppLog.debug(TAG, "KPNS     eventToActivity    event_type:" + eventType + "  , devUid:" + uid);
        // An empty event type ends here, before the push unbind below.
        if ("".equalsIgnoreCase(eventType)) {
            return;
        }
        boolean isViewOpened = false;
        for (DeviceInfo device : InitCamActivity.deviceItems) {
            if (!device.uid.equalsIgnoreCase(uid)) {
                continue;
            }
            AppLog.debug(TAG, "KPNS     eventToActivity    mDev.Type:" + device.deviceType);
            if (device.deviceType == 1 && eventType.equals("2000")) {
                String sound = getSharedPreferences("tone_shpreference", 0).getString("sound", "");
                Intent callIntent = new Intent("pushReceiver");
                extras.putString("push_dev_uid", device.uid);
                extras.putString("push_event_type", eventType);
                extras.putString("push_sound", sound);
                callIntent.putExtras(extras);
                startPhoneCall(callIntent);
                isViewOpened = true;
            } else {
                isDewarpMode = true;
                Intent mtemintent = new Intent();
                extras.putString("dev_uid", device.uid);
                extras.putString("dev_uuid", device.uuid);
                extras.putString("dev_nickname", device.nickname);
                extras.putString("conn_status", device.connStatus);
                extras.putString("view_acc", device.viewAccount);
                extras.putString("view_pwd", device.viewPassword);
                extras.putInt("camera_channel", device.channelIndex);
                mtemintent.putExtras(extras);
                Log.e("Dewarp", "onCreate---Dewarp---Type:" + device.deviceType);
                // 536870912 is FLAG_ACTIVITY_SINGLE_TOP, so an instance already on top of the task
                // receives the intent instead of a new one starting.
                mtemintent.addFlags(536870912);
                if (device.deviceType == 2) {
                    mtemintent.setClass(this, ChannelViewActivity.class);
                } else if (device.deviceType == 3) {
                    mtemintent.setClass(this, FisheyeLiveViewActivity.class);
                } else {
                    mtemintent.setClass(this, LiveViewNewActivity.class);
                }
                startActivity(mtemintent);
                isViewOpened = true;
            }
            break;
        }
        // Unless a view or the call screen was started here, the uid is unbound from push,
        // provided the network is usable. This includes uids not in the list.
        if (!isViewOpened && !hasNoUsableNetwork()) {
            PushRegistry.unbindDevice(uid);
        }
    }

    /**
     * Wires the header and empty-state buttons, loads the codec flag, then builds one card per
     * camera. cameraDevices.get(i) and deviceItems.get(i) are taken as the same device, so the two
     * lists must keep the same length and order.
     */
    private void loadDevices() {
        this.scrollView = (ScrollView) findViewById(R.id.scrollView);
        this.scrollView.setOnTouchListener(new NoopTouchListener());
        this.camListLayout = (LinearLayout) findViewById(R.id.cam_list_ll);
        this.barButton.setOnClickListener(this);
        this.refreshButton.setOnClickListener(this);
        this.plusButton.setOnClickListener(this);
        this.morePhotoButton.setOnClickListener(this);
        this.moreEventButton.setOnClickListener(this);
        this.noDeviceLayout = (RelativeLayout) findViewById(R.id.layout_no_device);
        this.emptyButton = (ImageButton) findViewById(R.id.btnEmp);
        this.emptyButton.setOnClickListener(this);
        updateEmptyView();
        this.switchPrefs = getSharedPreferences("Swich Setting", 0);
        this.switchPrefs.getBoolean("wakeup", false);
        this.codecPrefs = getSharedPreferences("CodecSettings", 0);
        if (this.codecPrefs != null) {
            codecUnavailable = this.codecPrefs.getBoolean("unavailable", false);
        }
        this.camListLayout.removeAllViews();
        if (InitCamActivity.cameraDevices.size() > 0) {
            for (int i = 0; i < InitCamActivity.cameraDevices.size(); i++) {
                CameraDevice camera_loaddevice = InitCamActivity.cameraDevices.get(i);
                DeviceInfo device_cameras = InitCamActivity.deviceItems.get(i);
                AppLog.debug(TAG, "----dev uid = " + device_cameras.uid);
                View item_loaddevice = createCameraItemView(i, camera_loaddevice, device_cameras, 0, 0);
                this.itemViews.put(device_cameras.uuid, item_loaddevice);
                camera_loaddevice.thumbnailCallback = new ThumbnailLoader(i, item_loaddevice, device_cameras, camera_loaddevice);
                this.camListLayout.addView(item_loaddevice);
                // Each card's thumbnail loads straight away through the loader it was just given.
                camera_loaddevice.thumbnailCallback.onThumbnailReady(0, null);
            }
        }
    }

    /**
     * Opens the call screen for the first listed device whose uid equals the intent's dev_uid,
     * copying its connection details, the event type and the sound into the intent's extras. Null
     * extras or no matching device opens nothing.
     */
    private void startPhoneCall(Intent intent) {
        Bundle bundle_start = intent.getExtras();
        if (bundle_start == null) {
            return;
        }
        String deviceId = bundle_start.getString("dev_uid");
        String eventType = bundle_start.getString("event_type");
        String push_sound = bundle_start.getString("push_sound");
        AppLog.debug(TAG, " event_type = " + eventType);
        // a call already in progress on this device suppresses the new one
        for (CameraDevice camera : InitCamActivity.cameraDevices) {
            if (!camera.uid.equalsIgnoreCase(deviceId)) {
                continue;
            }
            if (camera.isInCall) {
                return;
            }
            break;
        }
        for (DeviceInfo device_start : InitCamActivity.deviceItems) {
            if (!device_start.uid.equalsIgnoreCase(deviceId)) {
                continue;
            }
            Intent mtemintent_start = new Intent();
            bundle_start.putString("dev_uid", device_start.uid);
            bundle_start.putString("dev_uuid", device_start.uuid);
            bundle_start.putString("dev_nickname", device_start.nickname);
            bundle_start.putString("conn_status", device_start.connStatus);
            bundle_start.putString("view_acc", device_start.viewAccount);
            bundle_start.putString("view_pwd", device_start.viewPassword);
            bundle_start.putInt("camera_channel", device_start.channelIndex);
            bundle_start.putString("event_type", eventType);
            bundle_start.putString("push_sound", push_sound);
            Log.i(TAG, "startActivity dev_uid = " + device_start.uid + " event_type = " + eventType + " dev_sound = " + push_sound);
            mtemintent_start.putExtras(bundle_start);
            mtemintent_start.setClass(this, PhoneCallActivity.class);
            startActivity(mtemintent_start);
            break;
        }
    }

    /**
     * Inflates one card and records its play icon and status text at camIndex, so camIndex must be
     * the device's position in cameraDevices and below 16. displayStatus and connStatus use the
     * same codes as displayState and connectState; every caller here passes 0 and 0.
     */
    private View createCameraItemView(int camIndex, CameraDevice camera, DeviceInfo device, int displayStatus, int connStatus) {
        View item = this.itemInflater.inflate(R.layout.item_cam_list, (ViewGroup) null);
        ((AnimationDrawable) ((ImageView) item.findViewById(R.id.animationIV)).getBackground()).start();
        LinearLayout llItemContainer = (LinearLayout) item.findViewById(R.id.rl_notline);
        LinearLayout llLoading = (LinearLayout) item.findViewById(R.id.ll_loading);
        // loadingLayout and progressText are only looked up here and in onResume's add path, so
        // they stay null until a card has been built.
        this.loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        this.loadingLayout.setVisibility(View.GONE);
        this.progressText = (TextView) findViewById(R.id.progress_txt);
        ImageView devTypeImage = (ImageView) item.findViewById(R.id.img_devtype);
        ImageView shareImage = (ImageView) item.findViewById(R.id.img_dev_share);
        llItemContainer.getLayoutParams().width = this.screenWidth;
        // Cards are 16:9 across the full width with integer division: a 1080 px screen gives 1080
        // × 9 / 16 = 607 px.
        llItemContainer.getLayoutParams().height = (this.screenWidth * 9) / 16;
        llItemContainer.setLayoutParams(llItemContainer.getLayoutParams());
        llLoading.setLayoutParams(llItemContainer.getLayoutParams());
        ImageView bgImage = (ImageView) item.findViewById(R.id.bg_image);
        ImageView mainImage = (ImageView) item.findViewById(R.id.item_image);
        this.playImages[camIndex] = (ImageView) item.findViewById(R.id.play_img);
        this.statusTexts[camIndex] = (TextView) item.findViewById(R.id.btn_left);
        switch (displayStatus) {
            case 0:
                this.playImages[camIndex].setImageResource(R.drawable.camera_device_offline);
                break;
            case 1:
                this.playImages[camIndex].setImageResource(R.drawable.btn_play_n);
                break;
            case 2:
                this.playImages[camIndex].setImageResource(R.drawable.camera_device_error);
                break;
            case 3:
                this.playImages[camIndex].setImageResource(R.drawable.camera_device_offline);
                break;
        }
        switch (connStatus) {
            case 0:
                this.statusTexts[camIndex].setText(getText(R.string.connstus_connecting).toString());
                break;
            case 1:
                this.statusTexts[camIndex].setText(getText(R.string.connstus_connected).toString());
                break;
            case 2:
                this.statusTexts[camIndex].setText(getText(R.string.connstus_wrong_password).toString());
                break;
            case 3:
                this.statusTexts[camIndex].setText(getText(R.string.connstus_disconnect).toString());
                break;
        }
        mainImage.setLayoutParams(llItemContainer.getLayoutParams());
        if (device.deviceType == 1) {
            devTypeImage.setImageResource(R.drawable.ic_list_bell);
        } else if (device.deviceType == 2) {
            devTypeImage.setImageResource(R.drawable.ic_list_dvr);
        } else if (device.deviceType == 3) {
            devTypeImage.setImageResource(R.drawable.ic_list_fisheye);
        } else {
            devTypeImage.setImageResource(R.drawable.ic_list_ipc);
        }
        // The image gets both the click and the long-press touch listener; the share icon gets
        // only the click listener.
        mainImage.setOnClickListener(new CameraClickListener(camera, device));
        mainImage.setOnTouchListener(new CameraTouchListener(camera, device));
        shareImage.setOnClickListener(new CameraClickListener(camera, device));
        return item;
    }

    /**
     * Below API 23 permissions are granted at install, so it goes straight to the network check.
     */
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT < 23) {
            startNetworkCheck();
            return;
        }
        this.missingPermissions.clear();
        for (int i = 0; i < this.PERMISSIONS.length; i++) {
            if (ContextCompat.checkSelfPermission(this, this.PERMISSIONS[i]) != 0) {
                this.missingPermissions.add(this.PERMISSIONS[i]);
            }
        }
        // If any is missing, all three are requested with code 100, not only the missing ones.
        if (this.missingPermissions.size() > 0) {
            ActivityCompat.requestPermissions(this, this.PERMISSIONS, 100);
        } else {
            startNetworkCheck();
        }
    }

    /**
     * Returns false for every event, which leaves scrolling to the ScrollView itself.
     */
    private class NoopTouchListener implements View.OnTouchListener {
        private NoopTouchListener() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            event.getAction();
            return false;
        }
    }

    /**
     * Opens the channel view with request 1, passing no conn_status; polling keeps running and
     * callbacks stay allowed.
     */
    private void openChannelView(CameraDevice camera, DeviceInfo device) {
        if (device != null) {
            Bundle bundle = new Bundle();
            bundle.putString("dev_uid", device.uid);
            bundle.putString("dev_uuid", device.uuid);
            bundle.putString("dev_nickname", device.nickname);
            bundle.putString("view_acc", device.viewAccount);
            bundle.putString("view_pwd", device.viewPassword);
            bundle.putInt("camera_channel", device.channelIndex);
            Intent mtemintent = new Intent();
            mtemintent.putExtras(bundle);
            mtemintent.setClass(this, ChannelViewActivity.class);
            startActivityForResult(mtemintent, 1);
        }
    }

    /**
     * Passes the same extras as openLiveView, but sets isDewarpMode false and leaves
     * isCallbackBlocked unchanged, so callbacks keep reaching eventHandler.
     */
    private void openFisheyeView(CameraDevice camera, DeviceInfo device) {
        if (device != null) {
            Bundle bundle = new Bundle();
            bundle.putString("dev_uid", device.uid);
            bundle.putString("dev_uuid", device.uuid);
            bundle.putString("dev_nickname", device.nickname);
            bundle.putString("conn_status", device.connStatus);
            bundle.putString("view_acc", device.viewAccount);
            bundle.putString("view_pwd", device.viewPassword);
            bundle.putInt("camera_channel", device.channelIndex);
            bundle.putString("OriginallyUID", device.uid);
            bundle.putInt("OriginallyChannelIndex", device.channelIndex);
            Log.e("Dewarp", "IntentFisheyeLiveViewActivity---Dewarp---Type:" + device.deviceType);
            isDewarpMode = false;
            Intent mtemintent = new Intent();
            mtemintent.putExtras(bundle);
            mtemintent.setClass(this, FisheyeLiveViewActivity.class);
            startActivityForResult(mtemintent, 1);
        }
    }

    /**
     * Blocks camera callbacks while the live view is open; startPolling clears the block later. If
     * the device's slot is at state 1, its connStatus is set to the connected text before being
     * passed on with request 1.
     */
    private void openLiveView(CameraDevice camera, DeviceInfo device) {
        if (device != null) {
            isDewarpMode = true;
            isCallbackBlocked = true;
            for (int i = 0; i < InitCamActivity.cameraDevices.size(); i++) {
                DeviceInfo tmp_device = InitCamActivity.deviceItems.get(i);
                if (tmp_device.uid.equalsIgnoreCase(device.uid) && this.connectState[i] == 1) {
                    device.connStatus = getText(R.string.connstus_connected).toString();
                }
            }
            Bundle bundle = new Bundle();
            bundle.putString("dev_uid", device.uid);
            bundle.putString("dev_uuid", device.uuid);
            bundle.putString("dev_nickname", device.nickname);
            bundle.putString("conn_status", device.connStatus);
            bundle.putString("view_acc", device.viewAccount);
            bundle.putString("view_pwd", device.viewPassword);
            bundle.putInt("camera_channel", device.channelIndex);
            bundle.putString("OriginallyUID", device.uid);
            bundle.putInt("OriginallyChannelIndex", device.channelIndex);
            Intent mtemintent = new Intent();
            mtemintent.putExtras(bundle);
            mtemintent.setClass(this, LiveViewNewActivity.class);
            startActivityForResult(mtemintent, 1);
        }
    }

    /**
     * Does nothing while a worker exists. Otherwise it clears the callback block, the tick count
     * and connectState (but not displayState), so the new cycle starts with a reconnect tick.
     */
    private void startPolling() {
        if (this.pollingThread == null) {
            isCallbackBlocked = false;
            this.pollCount = 0;
            this.needsStatusUpdate = false;
            for (int i = 0; i < 16; i++) {
                this.connectState[i] = 0;
            }
            this.isPolling = true;
            this.pollingThread = new Thread(new PollingThread());
            this.pollingThread.start();
        }
    }

    /**
     * Keeps clearing isPolling until the worker exits, so the caller blocks for up to one 500 ms
     * sleep, then drops the thread so startPolling can create a new one.
     */
    private void stopPolling() {
        if (this.pollingThread != null) {
            while (this.pollingThread.isAlive()) {
                this.isPolling = false;
            }
            this.pollingThread = null;
        }
    }

    /**
     * Removes a queued timeout from eventHandler; it does nothing when none is queued.
     */
    private void cancelTimeout() {
        if (this.timeoutRunnable != null) {
            this.eventHandler.removeCallbacks(this.timeoutRunnable);
        }
    }

    /**
     * Removes a queued long-press check so the delete dialog does not appear for this press.
     */
    private void cancelLongPress() {
        if (this.longPressRunnable != null) {
            this.eventHandler.removeCallbacks(this.longPressRunnable);
        }
    }

    /**
     * Deletes the saved card snapshot for the uid and, only when the delete succeeds, broadcasts a
     * media scan of that path; any exception is ignored.
     */
    private void removeSnapshot(final String strUID) {
        AppLog.debug(TAG, "========= reMoveSnapshot =============");
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/" + strUID + "/Snapshot/Snapshot.png");
        if (dir.exists()) {
            try {
                if (dir.delete()) {
                    getApplicationContext().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/Thumbnail/" + strUID + "/Snapshot/Snapshot.png")));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Copies displayState into each card's icon and connectState into its text, for every index
     * below cameraDevices.size(). getSSID wraps the name in quotes, so characters 1 to 7 are the
     * first seven of the name; when they equal the fixed name below, exactly and case included,
     * the connected text is the AP variant, otherwise the station variant. An SSID of 8 characters
     * or fewer with quotes, meaning a name under 7, never matches.
     */
    private void updateStatusTexts() {
        WifiInfo strInfo;
        String ssid;
        String cSsid = "";
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService("wifi");
        if (wm != null && (strInfo = wm.getConnectionInfo()) != null && (ssid = strInfo.getSSID()).length() > 8) {
            cSsid = ssid.substring(1, 8);
        }
        for (int i = 0; i < InitCamActivity.cameraDevices.size(); i++) {
            switch (this.displayState[i]) {
                case 0:
                    this.playImages[i].setImageResource(R.drawable.camera_device_offline);
                    break;
                case 1:
                    this.playImages[i].setImageResource(R.drawable.btn_play_n);
                    break;
                case 2:
                    this.playImages[i].setImageResource(R.drawable.camera_device_error);
                    break;
                case 3:
                    this.playImages[i].setImageResource(R.drawable.camera_device_offline);
                    break;
            }
            switch (this.connectState[i]) {
                case 0:
                    this.statusTexts[i].setText(getText(R.string.connstus_connecting).toString());
                    break;
                case 1:
                    if (!cSsid.equals("COLACAM")) {
                        this.statusTexts[i].setText(getText(R.string.connstus_station_connected).toString());
                        break;
                    } else {
                        this.statusTexts[i].setText(getText(R.string.connstus_ap_connected).toString());
                        break;
                    }
                case 2:
                    this.statusTexts[i].setText(getText(R.string.connstus_wrong_password).toString());
                    break;
                case 3:
                    this.statusTexts[i].setText(getText(R.string.connstus_disconnect).toString());
                    break;
            }
        }
    }

    public void dismissDialog(Dialog dlg) {
        dlg.dismiss();
    }

    /**
     * With no cameras the empty layout shows and the photo button is disabled; otherwise the
     * layout hides and the button is enabled.
     */
    private void updateEmptyView() {
        AppLog.debug(TAG, "CameraList.size() = " + InitCamActivity.cameraDevices.size());
        if (InitCamActivity.cameraDevices.size() == 0) {
            this.noDeviceLayout.setVisibility(View.VISIBLE);
            this.morePhotoButton.setEnabled(false);
            return;
        }
        this.noDeviceLayout.setVisibility(View.GONE);
        this.morePhotoButton.setEnabled(true);
    }

    /**
     * Always opens the add flow with device type 0.
     */
    private void openAddDevice() {
        showAddDeviceMenu(0);
    }

    /**
     * Result -1 is RESULT_OK. Request 262 starts this activity again; request 0 with OK adds the
     * device returned by the search or add screens; request 1 finishes this screen when
     * pendingAddIndex is not -1; request 7 with result 8 shuts everything down through
     * disconnectAll. Requests 2, 3 and 4 change nothing here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 262) {
            startActivity(new Intent(this, NewMultiViewActivity.class));
        } else if (requestCode == 3 && resultCode == -1) {
        } else {
            if (requestCode == 0) {
                if (resultCode == -1) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        long mRowId = bundle.getLong("db_id");
                        String devNick = bundle.getString("dev_nickname");
                        String devUid = bundle.getString("dev_uid");
                        String viewAcc = bundle.getString("view_acc");
                        String viewPwd = bundle.getString("view_pwd");
                        int camChannel = bundle.getInt("camera_channel");
                        int devType = bundle.getInt("dev_type");
                        int iSupportOTA = bundle.getInt("isSupportOTA");
                        AppLog.debug(TAG, "==== dev_nickname ==== " + devNick);
                        CameraDevice tempCD = new CameraDevice(devNick, devUid, viewAcc, viewPwd);
                        // The new device is appended to both lists, so its card is built at
                        // cameraDevices.size() - 1 right after that list grows.
                        DeviceInfo tempDD = new DeviceInfo(mRowId, tempCD.getUuid(), devNick, devUid, viewAcc, viewPwd, "", 3, camChannel, null, 0, devType, 0, 1, iSupportOTA);
                        InitCamActivity.deviceItems.add(tempDD);
                        // Wi-Fi details are saved only when both ssid and password came back; each
                        // key is committed on its own.
                        if (!(bundle.getString("wifi_ssid") == null || bundle.getString("wifi_password") == null)) {
                            SharedPreferences mSpPreferences = getApplicationContext().getSharedPreferences("WiFi Setting", 0);
                            mSpPreferences.edit().putString("wifi_uid", devUid).commit();
                            mSpPreferences.edit().putString("wifi_ssid", bundle.getString("wifi_ssid")).commit();
                            mSpPreferences.edit().putString("wifi_password", bundle.getString("wifi_password")).commit();
                            mSpPreferences.edit().putInt("wifi_enc", bundle.getInt("wifi_enc")).commit();
                        }
                        InitCamActivity.cameraDevices.add(tempCD);
                        // For type 2, any uidEntries entry with the same uid is replaced by a
                        // fresh one at the end of the list.
                        if (devType == 2) {
                            int i = 0;
                            while (true) {
                                if (i >= InitCamActivity.uidEntries.size()) {
                                    break;
                                } else if (devUid.equals(InitCamActivity.uidEntries.get(i).uid)) {
                                    InitCamActivity.uidEntries.remove(i);
                                    break;
                                } else {
                                    i++;
                                }
                            }
                            InitCamActivity.uidEntries.add(new ApDeviceInfo(devUid));
                        }
                        View item = createCameraItemView(InitCamActivity.cameraDevices.size() - 1, tempCD, tempDD, 0, 0);
                        tempCD.thumbnailCallback = new ThumbnailLoader(InitCamActivity.cameraDevices.size() - 1, item, tempDD, tempCD);
                        this.camListLayout.addView(item);
                        this.itemViews.put(tempDD.uuid, item);
                        tempCD.thumbnailCallback.onThumbnailReady(0, null);
                        updateEmptyView();
                        // The base-class listener is registered here; cameraListener is added on
                        // the first poll tick after polling restarts.
                        tempCD.TK_registerIOTCListener(getIotcListener());
                    }
                }
            } else if (requestCode == 1) {
                if (this.pendingAddIndex != -1) {
                    finish();
                }
            } else if (requestCode == 4) {
            } else {
                if (requestCode == 2) {
                    if (resultCode == 5) {
                        Bundle resultBundle = data.getExtras();
                        if (Boolean.valueOf(resultBundle.getBoolean("PWDChange")).booleanValue()) {
                            String devUuid = resultBundle.getString("dev_uuid");
                            String devUid = resultBundle.getString("dev_uid");
                            Iterator<DeviceInfo> deviceIterator = InitCamActivity.deviceItems.iterator();
                            DeviceInfo device = null;
                            while (true) {
                                if (!deviceIterator.hasNext()) {
                                    break;
                                }
                                DeviceInfo item = deviceIterator.next();
                                if (devUuid.equalsIgnoreCase(item.uuid) && devUid.equalsIgnoreCase(item.uid)) {
                                    device = item;
                                    break;
                                }
                            }
                            CameraDevice camera = null;
                            Iterator<CameraDevice> cameraIterator = InitCamActivity.cameraDevices.iterator();
                            while (true) {
                                if (!cameraIterator.hasNext()) {
                                    break;
                                }
                                CameraDevice item = cameraIterator.next();
                                if (devUuid.equalsIgnoreCase(item.getUuid()) && devUid.equalsIgnoreCase(item.getUid())) {
                                    camera = item;
                                    break;
                                }
                            }
                            if (device != null && camera != null) {
                            }
                        }
                    }
                } else if (requestCode == 7 && resultCode == 8) {
                    disconnectAll();
                }
            }
        }
    }

    /**
     * 8388611 is Gravity.START, the edge the drawer opens from; the bar button toggles it using
     * isDrawerOpen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_btn:
                if (!this.isDrawerOpen) {
                    this.drawerLayout.openDrawer(8388611);
                    return;
                } else {
                    this.drawerLayout.closeDrawers();
                    return;
                }
            case R.id.btnEmp:
                // Both add buttons stop polling before opening the search screen, whose result
                // arrives in onActivityResult as request 0.
                stopPolling();
                openAddDevice();
                return;
            case R.id.btn_plus:
                stopPolling();
                openAddDevice();
                return;
            case R.id.btn_refresh:
                // 17 is Gravity.CENTER; the search itself runs 200 ms later on the main thread
                // through refreshRunnable.
                Toast toast = Toast.makeText(this, getText(R.string.scan_device), 0);
                toast.setGravity(17, 0, 0);
                toast.show();
                this.eventHandler.postDelayed(this.refreshRunnable, 200);
                return;
            case R.id.btn_more_photo:
                AppLog.debug(TAG, "==== toGallery()111 ====");
                openGallery();
                return;
            case R.id.btnAbout:
                // Each drawer entry opens the drawer again before starting its page.
                this.drawerLayout.openDrawer(8388611);
                startActivity(new Intent(this, AboutActivity.class));
                return;
            case R.id.btnTerms:
                this.drawerLayout.openDrawer(8388611);
                startActivity(new Intent(this, TermsActivity.class));
                return;
            case R.id.btn_privacy:
                this.drawerLayout.openDrawer(8388611);
                startActivity(new Intent(this, PrivacyPolicyActivity.class));
                return;
            default:
                return;
        }
    }

    private void initDrawer() {
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int stat) {
            }

            @Override
            public void onDrawerSlide(View view, float slideOffset) {
                // Shifts the main content by the drawer width times the slide offset, cut to whole
                // pixels: a 300 px drawer at 0.5 moves it 150 px.
                NewMultiViewActivity.this.drawerLayout.getChildAt(0).setTranslationX((float) ((int) (((float) view.getWidth()) * slideOffset)));
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                NewMultiViewActivity.this.isDrawerOpen = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                NewMultiViewActivity.this.isDrawerOpen = false;
            }
        });
        this.aboutButton = (Button) findViewById(R.id.btnAbout);
        this.termsButton = (Button) findViewById(R.id.btnTerms);
        this.privacyButton = (Button) findViewById(R.id.btn_privacy);
        this.aboutButton.setOnClickListener(this);
        this.termsButton.setOnClickListener(this);
        this.privacyButton.setOnClickListener(this);
    }

    /**
     * Cancels only the notifications with ids 0 and 1.
     */
    private void cancelNotifications() {
        NotificationManager manager = (NotificationManager) getSystemService("notification");
        manager.cancel(0);
        manager.cancel(1);
    }

    private void openGallery() {
        try {
            // From API 15 it starts the main activity of the gallery category as a new task
            // (268435456 is FLAG_ACTIVITY_NEW_TASK); with no gallery app, only a log line is
            // written.
            if (Build.VERSION.SDK_INT >= 15) {
                Intent intent = Intent.makeMainSelectorActivity("android.intent.action.MAIN", "android.intent.category.APP_GALLERY");
                intent.addFlags(268435456);
                startActivity(intent);
                return;
            }
            startActivity(new Intent("android.intent.category.APP_GALLERY"));
        } catch (ActivityNotFoundException e) {
            LogUtils.E(TAG, "打开相册失败!");
        }
    }

    /**
     * The 16-device cap matches the size of the per-slot arrays. The loading dialog is shown and
     * dismissed at once, then the search screen opens with request 0.
     */
    private void showAddDeviceMenu(int device_type) {
        if (InitCamActivity.cameraDevices.size() >= 16) {
            MessageDialog alertDialog = new MessageDialog(this, getText(R.string.txt_ExceedMaxDevice).toString(), getText(R.string.ok).toString());
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            alertDialog.show();
            return;
        }
        Dialog dlg = new LoadingDialog(this);
        dlg.show();
        dismissDialog(dlg);
        Intent intent = new Intent();
        intent.putExtra("dev_tmptype", device_type);
        intent.setClass(this, LanSerchActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Runs the LAN search on the calling thread. When a found device is not listed yet, it stops
     * polling, records an add with retryCount retries and opens the add screen for that uid with
     * request 0; when every found device is listed, any add ends. With nothing found and no
     * cameras listed, a help dialog is shown.
     */
    private void searchLanDevices(int retryCount) {
        st_LanSearchInfo[] lanInfos = Camera.SearchLAN();
        if (lanInfos != null && lanInfos.length >= 1) {
            // stops at the first found device that is not in the list yet
            boolean isInList = false;
            for (st_LanSearchInfo info : lanInfos) {
                // lanUid is overwritten for each result, so it ends as the first unlisted uid or,
                // when all are listed, the last one: results A (listed), B, C leave B.
                this.lanUid = new String(info.UID).trim();
                isInList = false;
                for (CameraDevice camera : InitCamActivity.cameraDevices) {
                    if (this.lanUid.equalsIgnoreCase(camera.getUid())) {
                        isInList = true;
                        break;
                    }
                }
                if (!isInList) {
                    break;
                }
            }
            if (!isInList) {
                // The cap is checked only once an unlisted device has been found.
                if (InitCamActivity.cameraDevices.size() >= 16) {
                    MessageDialog alertDialog = new MessageDialog(this, getText(R.string.txt_ExceedMaxDevice).toString(), getText(R.string.ok).toString());
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                    alertDialog.show();
                    return;
                }
                stopPolling();
                this.isAddingDevice = true;
                this.addRetryCount = retryCount;
                Intent intent = new Intent();
                intent.setClass(this, AddApDeviceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("apuid", this.lanUid);
                bundle.putInt("dev_tmptype", getIntent().getIntExtra("dev_tmptype", 0));
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
                return;
            }
            this.isAddingDevice = false;
            this.addRetryCount = 0;
            return;
        }
        if (InitCamActivity.cameraDevices.size() == 0) {
            MessageDialog noDeviceDialog = new MessageDialog(this, getText(R.string.no_find_dev_title).toString(), getText(R.string.no_find_dev_tips1).toString() + "\n" + getText(R.string.no_find_dev_tips2).toString() + "\n" + getText(R.string.no_find_dev_tips3).toString() + "\n" + getText(R.string.no_find_dev_tips4).toString(), getText(R.string.ok).toString());
            noDeviceDialog.setCanceledOnTouchOutside(false);
            noDeviceDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            noDeviceDialog.show();
        }
    }

    // true while connected to a camera's own access point or without an active network
    private boolean hasNoUsableNetwork() {
        // Takes characters 1 to 5 of the quoted SSID, the first five of the name, when the SSID is
        // longer than 6 characters; a shorter one gives an empty prefix that matches none of the
        // four fixed prefixes.
        String cSsid;
        WifiInfo strInfo;
        String ssid;
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService("wifi");
        if (wm != null && (strInfo = wm.getConnectionInfo()) != null && (ssid = strInfo.getSSID()).length() > 6) {
            cSsid = ssid.substring(1, 6);
        } else {
            cSsid = "";
        }
        // Returns false only when the prefix matches none of the four and ConnectivityManager
        // reports an active network.
        if (!cSsid.equals("HDSPC") && !cSsid.equals("COLAC") && !cSsid.equals("STCAM") && !cSsid.equals("MOCAM") && ((ConnectivityManager) getApplicationContext().getSystemService("connectivity")).getActiveNetworkInfo() != null) {
            return false;
        }
        return true;
    }

    /**
     * When notifications are off for the app, shows a dialog whose single button opens the app's
     * notification settings, passing the package name and uid under two sets of extra names.
     */
    private void checkNotificationPermission() {
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage("请设置允许通知").setNegativeButton("打开", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", NewMultiViewActivity.this.getPackageName());
                    intent.putExtra("android.provider.extra.CHANNEL_ID", NewMultiViewActivity.this.getApplicationInfo().uid);
                    intent.putExtra("app_package", NewMultiViewActivity.this.getPackageName());
                    intent.putExtra("app_uid", NewMultiViewActivity.this.getApplicationInfo().uid);
                    NewMultiViewActivity.this.startActivity(intent);
                }
            });
            dialog.create().show();
        }
    }
}
