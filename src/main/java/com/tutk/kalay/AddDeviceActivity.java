/*
 * Runs the add-camera screen: it validates a typed or passed-in UID and security code, connects to
 * the camera, and on success saves the device and returns its details to the caller. The flow is
 * validateInput, then startConnect with a 20 s timeout, then connection and IO-control callbacks
 * relayed through messageHandler into messageCallback. A type 2 device first reports its supported
 * streams, which become channel rows, and then the OTA check runs. The OTA check has a 5 s timeout
 * and always ends in finishWithResult. The isSetting flag is shared by all these steps and lets
 * only one attempt's outcome show dialogs or advance the flow.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.melvirex.cn.PushRegistry;
import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.ota.MessageHandler;
import com.tutk.utils.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Besides handling its own clicks, the screen acts as the confirm listener of AlertMessageDialog
 * (onConfirm/cancel start a connection) and as the modify listener of WifiPasswordDialog (onModify
 * leaves with result code 21).
 */
public class AddDeviceActivity extends Activity
        implements View.OnClickListener, AlertMessageDialog.ConfirmListener, WifiPasswordDialog.ModifyPasswordListener {
    private EditText uidEdit;//##设备UID（20文字）入力フィールド
    private EditText securityCodeEdit;//##设备安全码入力
    private RelativeLayout loadingLayout;//##ローディング画面

    private String uid = "";//##设备UID
    private String viewPassword = "";//##设备安全码
    private String nickname = "";//##设备名前

    /**
     * Set in startConnect and cleared by every terminal outcome. The add button ignores clicks
     * while it is true, and dialogs for late or repeated callbacks are suppressed once it is
     * false.
     */
    private boolean isSetting = false;//##デバイス設定中はtrueになる
    private int deviceType = 0;//##设备タイプ
    /**
     * Changes only which value is passed to finishWithResult: false when the screen was not opened
     * with "apuid", otherwise otaConfirmed.
     */
    public boolean isConnectedToRouter = false;//##"apuid"で開かれた場合true

    /**
     * Static, so other screens can read it after this one is gone; onCreate sets it, together with
     * currentUid, only when the launching intent carries extras.
     */
    public static boolean hasCurrentDevice;//##添加页面打开时true
    public static String currentUid = "";//##添加页面打开时的设备UID
    private CameraDevice camera = null;//##接続するカメラ
    private int avChannel = 0;//##AVチャンネル

    /**
     * Ends up as b[0] of the OTA support reply, or 2 when that reply does not arrive within 5 s,
     * and is stored in the result bundle and the database row.
     */
    private int otaSupport = 0;//##OTA サポート　有無
    /**
     * Set by onConfirm (true) or cancel (false) right before they call startConnect.
     */
    public boolean otaConfirmed = false;

    /**
     * Starts true, so onCreate shows the security code in plain text until the eye button is
     * pressed.
     */
    private boolean passwordShown = true;//##设备密码表示

    byte wifiEnc = 0;//##wifi暗号化タイプ

    /**
     * Created in onCreate around messageCallback; it carries both timeout runnables and every
     * camera callback, so cancelTimeout/cancelOtaTimeout must use this same instance.
     */
    private Handler messageHandler = null;//##ハンドラ

    private ImageButton seePasswordButton;
    private TextView passwordLabel;

    private String wifiSsid;//##wifiSsid
    private String wifiPassword;//##wifiPassword

    private Switch useTokenSwitch;//##Token認証スイッチ
    /**
     * Read in startConnect as the second argument of TK_start (1 or 0), and in the wrong-password
     * case to pick the token message; saved per UID in finishWithResult.
     */
    private boolean useToken;    //##Token認証使う/使わない

    private Switch useAuthKeySwitch;//##密钥认证スイッチ
    private boolean useAuthKey;   //##密钥认证使う/使わない
    private EditText authKeyEdit; //##密钥認証

    /**
     * All three keys have the form UID plus a suffix, so each device keeps its own token and
     * auth-key settings.
     */
    private String tokenPrefKey;  //##token存储名前
    private String authKeyPrefKey;  //##密钥存储名前
    private String authKeyValuePrefKey;  //##密钥存储内容

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires 20 s after startConnect if nothing earlier cleared it. It only resets the
            // screen and shows a timeout dialog; the camera stays registered and connected.
            isSetting = false;
            loadingLayout.setVisibility(View.GONE);
            AlertDialog alertdialog = new MessageDialog(AddDeviceActivity.this,
                    AddDeviceActivity.this.getText(R.string.txtTimeout).toString(),
                    AddDeviceActivity.this.getText(R.string.ok).toString());
            alertdialog.setCanceledOnTouchOutside(false);
            alertdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle );
            alertdialog.show();
        }
    };

    // OTA
    private Runnable otaTimeoutRunnable = new Runnable() {
        // Fires 5 s after startOtaCheck when no OTA support reply came back. It still finishes the
        // add, but records otaSupport as 2 so the saved device keeps that value.
        public void run() {
            AppLog.debug("AddDeviceActivity", "ota  无响应 超时");

            loadingLayout.setVisibility(View.GONE);
            otaSupport = 2;
            if (camera != null) {
                camera.TK_disconnect();
                camera.TK_unregisterIOTCListener(cameraListener);
            }
            if (!isConnectedToRouter) {
                finishWithResult(isConnectedToRouter);
            } else {
                finishWithResult(otaConfirmed);
            }
        }
    };

    /**
     * Removes only the pending OTA runnable; safe to call when none is queued, as onDestroy does.
     */
    private void cancelOtaTimeout() {
        AppLog.debug("AddDeviceActivity", "ota   reMoveDelayOTARun");
        if (timeoutRunnable != null)
            messageHandler.removeCallbacks(otaTimeoutRunnable);
    }

    /**
     * Called before posting a new connect timeout and on every outcome, so at most one connect
     * timeout is pending per attempt.
     */
    private void cancelTimeout() {
        if (timeoutRunnable != null)
            messageHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Shows the loading overlay, sends the OTA support request if a camera exists, and arms the 5
     * s fallback. The reply arrives as message 32779 and the fallback is otaTimeoutRunnable;
     * whichever runs first finishes the activity.
     */
    private void startOtaCheck() {
        loadingLayout.setVisibility(View.VISIBLE);
        if (camera != null) {
            AppLog.debug("AddDeviceActivity", "ota  获取设备是否支持OTA");
            camera.requestOtaSupport();
        }
        messageHandler.postDelayed(otaTimeoutRunnable, 5 * 1000);

    }

    /**
     * Builds the result bundle, writes the device row, saves the token choice and closes the
     * screen with RESULT_OK. Account "admin", the channel and quality 0, and empty device name and
     * password are fixed; wifi_ssid and wifi_password come from the fields of the same names.
     */
    private boolean finishWithResult(boolean isCancel) {
        Bundle bundle = new Bundle();
        bundle.putString("dev_nickname", nickname);
        bundle.putString("dev_uid", uid);
        bundle.putString("dev_name", "");
        bundle.putString("dev_pwd", "");
        bundle.putString("wifi_ssid", wifiSsid);
        bundle.putString("wifi_password", wifiPassword);
        bundle.putInt("wifi_enc", wifiEnc);
        bundle.putString("view_acc", "admin");
        bundle.putString("view_pwd", viewPassword);
        bundle.putInt("video_quality", 0);
        bundle.putInt("camera_channel", 0);
        bundle.putInt("dev_type", deviceType);
        bundle.putInt("isSupportOTA", otaSupport);//##ota追加
        // The device is bound through PushRegistry only when hasNoUsableNetwork reports false,
        // i.e. the phone is not on one of the listed camera hotspots and has an active network.
        if (hasNoUsableNetwork() == false) {
            PushRegistry.bindDevice(uid, nickname);
        }
        // The returned row id goes into the result bundle under "db_id". The arguments 3 and 0 are
        // passed as fixed values alongside the device type and OTA flag.
        DatabaseHelper db = new DatabaseHelper(this);//##データベースオブジェクト
        // 存储配置数据到数据表
        bundle.putLong("db_id", db.addDevice(nickname, uid, "", "", "admin", viewPassword, 3, 0, deviceType, otaSupport));


        // The token switch state is stored only here, after a successful add, so a failed attempt
        // leaves the previously saved value in place.
        Prefs.put(AddDeviceActivity.this, tokenPrefKey, useToken);

        Toast.makeText(AddDeviceActivity.this, getText(R.string.tips_add_camera_ok).toString(), Toast.LENGTH_SHORT).show();

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();

        return true;
    }

    private void startConnect() {
        // Keys are rebuilt from the validated uid, because the user may have edited the field
        // after onCreate built them from the initial text.
        tokenPrefKey = uid + "_auth_token";
        authKeyPrefKey = uid + "_auth_key";
        authKeyValuePrefKey = uid + "_auth_key_value";
        loadingLayout.setVisibility(View.VISIBLE);
        isSetting = true;
        cancelTimeout();
        // The 20 s timer is re-armed for every attempt; any terminal message calls cancelTimeout,
        // so the timer fires only if no such message arrives.
        messageHandler.postDelayed(timeoutRunnable, 20000);
        // A new CameraDevice is created for every attempt. The listener is registered before
        // connecting so no early callback is missed.
        camera = new CameraDevice(nickname, uid, "admin", viewPassword);
        if (camera != null) {
            AppLog.debug("AddDeviceActivity", "==== mCamera.TK_registerIOTCListener(this) =====");
            camera.TK_registerIOTCListener(cameraListener);

            String inputtedAuthKey = authKeyEdit.getText().toString();//##密钥使用

            // The auth key is saved and sent only when the switch is on and the field is
            // non-empty. Otherwise the three-argument connect is used, and the switch state is
            // still saved below.
            if (useAuthKey && !TextUtils.isEmpty(inputtedAuthKey)) {
                Prefs.put(AddDeviceActivity.this, authKeyValuePrefKey, inputtedAuthKey);//##密钥保存
                camera.TK_connect(uid, "admin", viewPassword, inputtedAuthKey);
            }else{
                camera.TK_connect(uid, "admin", viewPassword);
            }
            //##保存密钥的是否使用
            Prefs.put(AddDeviceActivity.this, authKeyPrefKey, useAuthKey);
            // Starts the AV channel (always 0 here); the second argument is 1 when token
            // authentication is on and 0 when it is off.
            camera.TK_start(avChannel, useToken ? 1 : 0);
        }
    }

    /**
     * Each callback checks that it came from the current camera and then re-posts its code as
     * msg.what, so connection states and IO-control types are all handled by the one switch in
     * messageCallback.
     */
    private InterfaceCtrl.SimpleIRegisterIOTCListener cameraListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        public void receiveChannelInfo(Camera paramCamera, int avchannelOfConnect,
                                       int resultCodeOfConnect) {
            AppLog.debug("AddDeviceActivity", "==== receiveChannelInfo ==== chanel = " + avchannelOfConnect
                    + ", resultCode = " + resultCodeOfConnect);
            // Channel results for other channels are dropped; only channel avChannel (0) reaches
            // the handler.
            if ((paramCamera == camera) && (avchannelOfConnect == avChannel)) {
                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avchannelOfConnect);
                Message msg = messageHandler.obtainMessage();
                msg.what = resultCodeOfConnect;
                msg.setData(bundle);
                messageHandler.sendMessage(msg);
            }
        }

        // The payload array is passed on under "data" for the cases that read it, such as the
        // first byte of the OTA reply.
        public void receiveIOCtrlData(Camera paramCamera, int avchannelOfConnect,
                                      int typeOfIoctrl, byte[] b) {
            Bundle bundle;

            AppLog.debug("AddDeviceActivity", "==== receiveIOCtrlData ==== type = " + typeOfIoctrl);
            if (camera == paramCamera) {
                bundle = new Bundle();
                bundle.putInt("avChannel", avchannelOfConnect);
                bundle.putByteArray("data", b);
                Message msg = messageHandler.obtainMessage();
                msg.what = typeOfIoctrl;
                msg.setData(bundle);
                messageHandler.sendMessage(msg);
            }
        }

        // Session results carry no "avChannel" entry. Bundle.getInt then yields 0 in the handler,
        // which equals avChannel, so a session-level connected state also passes the channel check
        // in case 2.
        public void receiveSessionInfo(Camera paramCamera, int resultCode) {
            if (camera == paramCamera) {
                Bundle bundle = new Bundle();
                Message msg = messageHandler.obtainMessage();
                msg.what = resultCode;
                msg.setData(bundle);
                messageHandler.sendMessage(msg);
            }
        }
    };
    /**
     * Handles connection states and IO-control replies on messageHandler. A code not listed below
     * falls into default, which reports a timeout if an attempt is still running.
     */
    private MessageHandler.MessageCallback messageCallback = new MessageHandler.MessageCallback() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int avchannelOfConnect = bundle.getInt("avChannel");
            byte[] b = bundle.getByteArray("data");
            // The numeric cases share one space: 1, 2, 5 and 13 come from the session/channel
            // callbacks, while 32779 and 809 come from IO-control replies.
            switch (msg.what) {
                case 5: {// 密码错误
                    AppLog.debug("AddDeviceActivity", " ==== CONNECTION_STATE_WRONG_PASSWORD ==== mIsSetting = " + isSetting);
                    // The dialog is shown only for a running attempt. Cleanup below runs either
                    // way, so a repeated wrong-password report after the first one only
                    // disconnects again.
                    if (isSetting) {
                        String hint;
                        // With token mode on, the stored token and auth-key settings for this uid
                        // are wiped, so the switches start unchecked next time.
                        if (useToken) {
                            clearAuthPrefs();
                            hint = AddDeviceActivity.this.getText(R.string.wrong_token).toString();
                        } else {
                            hint = AddDeviceActivity.this.getText(R.string.connstus_wrong_password).toString();
                        }
                        AlertDialog alertdialog = new MessageDialog(AddDeviceActivity.this,
                                hint,
                                AddDeviceActivity.this.getText(R.string.ok).toString());
                        alertdialog.setCanceledOnTouchOutside(false);
                        alertdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle );
                        alertdialog.show();
                    }
                    if (camera != null) {
                        camera.TK_disconnect();
                        camera.TK_unregisterIOTCListener(cameraListener);
                    }
                    cancelTimeout();
                    isSetting = false;
                    loadingLayout.setVisibility(View.GONE);
                    break;
                }
                case 1: {// 连接中
                    AppLog.debug("AddDeviceActivity", " ==== CONNECTION_STATE_CONNECTING ====");
                    break;
                }
                case 2: {// 已连接
                    // Acts only when the session and channel 0 are both up. An earlier state-2
                    // report from just one of them is ignored, and the matching later report then
                    // drives the flow.
                    if (camera.TK_isSessionConnected() && avchannelOfConnect == avChannel &&
                            camera.TK_isChannelConnected(avChannel)) {
                        AppLog.debug("AddDeviceActivity", " ==== CONNECTION_STATE_CONNECTED ====");
                        // Session and channel both report state 2: only the first one of an
                        // attempt asks a type 2 device for its streams.
                        if (deviceType == 2 && isSetting) {
                            //创建设备列表
                            //先删除相同uid的设备，再添加设备
                            for (Iterator<ApDeviceInfo> it = InitCamActivity.uidEntries.iterator(); it.hasNext(); ) {
                                ApDeviceInfo deviceInfo = it.next();
                                if (camera.getUid().equals(deviceInfo.uid)) {
                                    it.remove();
                                }
                            }

                            // Any older entry with the same uid was removed first, so exactly one
                            // fresh ApDeviceInfo for this uid is in the shared list when the
                            // stream reply (809) looks it up.
                            ApDeviceInfo uidInfo = new ApDeviceInfo(uid);
                            InitCamActivity.uidEntries.add(uidInfo);

                            // For type 2 the flow continues in case 809. isSetting is cleared
                            // here, so later timeouts or errors for this attempt show no dialogs.
                            camera.requestSupportStream();
                            cancelTimeout();
                            isSetting = false;
                        } else {
                            // Other device types go straight to the OTA check, once per attempt
                            // because isSetting is cleared right after.
                            if (isSetting) {
                                startOtaCheck();
                            }
                            //配置成功
                            cancelTimeout();
                            isSetting = false;
                        }
                    }
                    break;
                }
                case 13: {// 密钥认证失败
                    if (isSetting) {
                        AlertDialog alertdialog = new MessageDialog(AddDeviceActivity.this,
                                AddDeviceActivity.this.getText(R.string.wrong_authkey).toString(),
                                AddDeviceActivity.this.getText(R.string.ok).toString());
                        alertdialog.setCanceledOnTouchOutside(false);
                        alertdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle );
                        alertdialog.show();
                    }

                    if (camera != null) {
                        camera.TK_disconnect();
                        camera.TK_unregisterIOTCListener(cameraListener);
                    }
                    cancelTimeout();
                    isSetting = false;
                    loadingLayout.setVisibility(View.GONE);
                    // The auth-key preferences are cleared on every key failure, even when the
                    // dialog was suppressed.
                    clearAuthPrefs();
                    break;
                }
                case 32779: {// 是否支持OTA升级的返回
                    AppLog.debug("AddDeviceActivity", "======IOTYPE_USER_IPCAM_DEVICE_SUPPORT_OTA_RESP============ 是否支持OTA升级返回");
                    AppLog.debug("AddDeviceActivity", "ota  是否支持OTA升级返回");
                    cancelOtaTimeout();
                    // The first byte of the reply becomes otaSupport. Because this case cancels
                    // the OTA timeout first, the timeout runnable cannot also finish the activity.
                    otaSupport = b[0];

                    if (camera != null) {
                        camera.TK_disconnect();
                        camera.TK_unregisterIOTCListener(cameraListener);
                    }

                    // Both branches end the screen; only the boolean passed differs (false for a
                    // non-"apuid" start, otherwise otaConfirmed).
                    if (!isConnectedToRouter) {
                        finishWithResult(isConnectedToRouter);
                    } else {
                        finishWithResult(otaConfirmed);
                    }

                    loadingLayout.setVisibility(View.GONE);
                    break;
                }
                case 809: {// 支持的码流返回
                    AppLog.debug("AddDeviceActivity", "0x329======IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP============ ");
                    DatabaseHelper db = new DatabaseHelper(AddDeviceActivity.this);//##データベースオブジェクト
                    ArrayList<ChannelInfo> mDeviceChannelList = null;
                    // Finds the channel list of the entry added in case 2, matching the uid
                    // exactly.
                    for (int i = 0; i < InitCamActivity.uidEntries.size(); i++) {
                        if (InitCamActivity.uidEntries.get(i).uid.equals(camera.getUid())) {
                            mDeviceChannelList = InitCamActivity.uidEntries.get(i).channels;
                            break;
                        }
                    }
                    Log.e("MyCamera", "Add 0x329 mDeviceChannelList size = " + mDeviceChannelList.size());
                    // Each channel becomes a database row with -1 as its last value. After that,
                    // type 2 devices take the same OTA path as the rest.
                    for (ChannelInfo channelInfo : mDeviceChannelList) {
                        db.addChannel(channelInfo.getUid(), channelInfo.getChannelName(), channelInfo.getChannelIndex(), -1);
                    }

                    startOtaCheck();
                    break;
                }
                default: {
                    AppLog.debug("AddDeviceActivity", " ==== CONNECTION_STATE ==== " + msg.what);
                    // Any other code (for example a failed connect state, or an IO-control type
                    // not listed) ends a running attempt with the timeout message. Unlike the
                    // other failures, it leaves the camera connected and registered.
                    if (isSetting) {
                        loadingLayout.setVisibility(View.GONE);
                        AlertDialog alertdialog = new MessageDialog(AddDeviceActivity.this,
                                AddDeviceActivity.this.getText(R.string.txtTimeout).toString(),
                                AddDeviceActivity.this.getText(R.string.ok).toString());
                        alertdialog.setCanceledOnTouchOutside(false);
                        alertdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle );
                        alertdialog.show();
                    }
                    cancelTimeout();
                    isSetting = false;
                    break;
                }
            }
        }
    };

    /**
     * Builds the keys from the current uid, not the fields, so it also works when called before
     * startConnect has set them. It resets both flags to false and the stored key to an empty
     * string.
     */
    private void clearAuthPrefs() {
        Prefs.put(this, uid + "_auth_token", false);
        String authKeyPrefKey = uid + "_auth_key";
        String authKeyValuePrefKey  = uid + "_auth_key_value";
        Prefs.put(this, authKeyPrefKey, false);
        Prefs.put(this, authKeyValuePrefKey, "");
    }

    /**
     * Reads and trims both fields and derives the nickname. The checks run in this order: empty
     * fields, UID length, duplicate UID, missing auth key; each failure shows its own dialog and
     * returns false.
     */
    private boolean validateInput() {
        uid = uidEdit.getText().toString().trim();
        viewPassword = securityCodeEdit.getText().toString().trim();
        //##设备名前は设备UID的前六个字符
        if (uid.length() >= 6) {
            // For example, UID ABCDEFGHIJKLMNOPQRST gives nickname ABCDEF; a shorter UID is used
            // whole.
            nickname = uid.substring(0, 6);
        } else {
            nickname = uid.substring(0, uid.length());
        }
        //##设备UID、设备安全码、设备名非入力时
        if ((uid.length() == 0) || (viewPassword.length() == 0) || (nickname.length() == 0)) {
            // The nickname is empty only when the UID is empty, so in practice this tests the UID
            // and the security code.
            AlertDialog alertdialog = new MessageDialog(AddDeviceActivity.this,
                    AddDeviceActivity.this.getText(R.string.tips_all_field_can_not_empty).toString(),
                    AddDeviceActivity.this.getText(R.string.ok).toString());
            alertdialog.setCanceledOnTouchOutside(false);
            alertdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle );
            alertdialog.show();
            return false;
        }
        //##设备UID长度チェック
        if (uid.length() != 20) {
            // Only a UID of exactly 20 characters after trimming passes; for example, 19 or 21
            // characters show the UID-format message.
            AlertDialog alertdialog = new MessageDialog(AddDeviceActivity.this,
                    AddDeviceActivity.this.getText(R.string.tips_dev_uid_character).toString(),
                    AddDeviceActivity.this.getText(R.string.ok).toString());
            alertdialog.setCanceledOnTouchOutside(false);
            alertdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle );
            alertdialog.show();
            return false;
        }
        //##设备已经追加ロジック処理（同一UID）
        boolean isDuplicated = false;
        // Compared ignoring case against the shared device list, so abc… and ABC… count as the
        // same device.
        for (CameraDevice camera : InitCamActivity.cameraDevices) {
            if (uid.equalsIgnoreCase(camera.getUid())) {
                isDuplicated = true;
                break;
            }
        }
        //##设备已经追加popup-window表示（同一UID）
        if (isDuplicated == true) {
            AlertDialog alertdialog = new AlertMessageDialog(AddDeviceActivity.this,
                    AddDeviceActivity.this.getText(R.string.txt_add_camera_duplicated).toString(),
                    AddDeviceActivity.this.getText(R.string.ok).toString());
            alertdialog.setCanceledOnTouchOutside(false);
            alertdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle );
            // No listener is registered for this dialog, so closing it leaves the form as it is
            // for another UID.
            AlertMessageDialog.setConfirmListener(null);
            alertdialog.show();
            return false;
        }
        String inputtedAuthKey = authKeyEdit.getText().toString();//##密钥使用
        // Only a completely empty key is rejected here, since the key text is not trimmed.
        if (useAuthKey && TextUtils.isEmpty(inputtedAuthKey)) {
            AlertDialog alertdialog = new MessageDialog(AddDeviceActivity.this,
                    AddDeviceActivity.this.getText(R.string.please_enter_authkey).toString(),
                    AddDeviceActivity.this.getText(R.string.ok).toString());
            alertdialog.setCanceledOnTouchOutside(false);
            alertdialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle );
            alertdialog.show();
            return false;
        }
        return true;
    }

    /**
     * Returns true when the phone is on one of four camera hotspots or has no active network. It
     * takes characters 1 to 5 of the SSID, skipping the leading quote that WifiInfo.getSSID adds
     * to quoted names.
     */
    private boolean hasNoUsableNetwork() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String subCameraWlan;
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                String connectedWlanSsid = wifiInfo.getSSID();
                // SSIDs of 6 characters or fewer, quotes included, give an empty prefix and fall
                // through to the active-network test.
                if (connectedWlanSsid.length() > 6) {
                    subCameraWlan = connectedWlanSsid.substring(1, 6);
                } else {
                    subCameraWlan = "";
                }
            } else {
                subCameraWlan = "";
            }
        } else {
            subCameraWlan = "";
        }
        if (subCameraWlan.equals("HDSPC")) {
            return true;
        } else if (subCameraWlan.equals("COLAC")) {
            return true;
        } else if (subCameraWlan.equals("STCAM")) {
            return true;
        } else if (subCameraWlan.equals("MOCAM")) {
            return true;
        } else {
            // Off those hotspots, any active network counts as usable, whatever its type or state.
            ConnectivityManager cManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo n = cManager.getActiveNetworkInfo();
            if (n != null) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * The confirm button of the AlertMessageDialog sets otaConfirmed before connecting, so
     * finishWithResult later receives true when the screen was opened with "apuid".
     */
    @Override
    public void onConfirm() {
        this.otaConfirmed = true;
        startConnect();
    }

    /**
     * The dialog's cancel path still connects; it differs from onConfirm only in leaving
     * otaConfirmed false.
     */
    @Override
    public void cancel() {
        this.otaConfirmed = false;
        startConnect();
    }

    /**
     * Closes the screen with the custom result code 21 and an empty intent, so the caller can tell
     * this apart from RESULT_OK.
     */
    @Override
    public void onModify() {
        setResult(21, new Intent());
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any returning screen except request code 2 that reports RESULT_OK ends this one too. Its
        // "ssid", "ssidpw" and "db_id" extras replace the local Wi-Fi values and row id in the
        // result.
        if ((requestCode != 2) && (resultCode == RESULT_OK)) {
            Bundle resultExtras = data.getExtras();
            Bundle bundle = new Bundle();
            bundle.putString("dev_nickname", nickname);
            bundle.putString("dev_uid", uid);
            bundle.putString("dev_name", "");
            bundle.putString("dev_pwd", "");
            bundle.putString("wifi_ssid", resultExtras.getString("ssid"));
            bundle.putString("wifi_password", resultExtras.getString("ssidpw"));
            bundle.putInt("wifi_enc", wifiEnc);
            bundle.putString("view_acc", "admin");
            bundle.putString("view_pwd", viewPassword);
            bundle.putInt("video_quality", 0);
            bundle.putInt("camera_channel", 0);
            bundle.putInt("dev_type", deviceType);
            bundle.putInt("isSupportOTA", otaSupport);
            bundle.putLong("db_id", resultExtras.getLong("db_id"));
            AppLog.debug("AddDeviceActivity", "==== dev_nickname ==== " + nickname);

            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // While an attempt is running, the add button does nothing; the password eye button works
        // at any time.
        switch (v.getId()) {
            case R.id.bar_right_imgBtn: {
                if (isSetting) {
                    break;
                }
                // To hide the keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Both fields are cleared of the soft keyboard so it does not cover the loading
                // overlay or dialogs.
                imm.hideSoftInputFromWindow(uidEdit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(securityCodeEdit.getWindowToken(), 0);

                if (validateInput() == true) {
                    startConnect();
                }
                break;
            }
            case R.id.btn_addSetSeePW: {
                // The cursor position is saved before the transformation is swapped and restored
                // after, so toggling visibility does not move the cursor.
                int pos = securityCodeEdit.getSelectionStart();
                passwordShown = !passwordShown;
                if (passwordShown) {
                    securityCodeEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    seePasswordButton.setBackgroundResource(R.drawable.bt_see_n);
                } else {
                    securityCodeEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    seePasswordButton.setBackgroundResource(R.drawable.bt_see_h);
                }
                securityCodeEdit.setSelection(pos);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar custom view is set before setContentView, and the title and add button
        // come from that title bar layout.
        super.onCreate(savedInstanceState);

        ActionBar bar = getActionBar();
        bar.setDisplayOptions(0x10); // To enable displaying custom view
        bar.setCustomView(R.layout.titlebar);
        TextView titleView = (TextView) this.findViewById(R.id.bar_text);
        titleView.setText(getText(R.string.dialog_AddCamera));

        ImageButton rightImageButton = (ImageButton) findViewById(R.id.bar_right_imgBtn);
        rightImageButton.setBackgroundResource(R.drawable.btn_check);
        rightImageButton.setVisibility(View.VISIBLE);
        rightImageButton.setOnClickListener(this);

        setContentView(R.layout.add_device);

        // Must exist before anything posts to it, since startConnect, the timeouts and the camera
        // listener all use messageHandler.
        messageHandler = new MessageHandler<>(messageCallback);

        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        loadingLayout.setVisibility(View.GONE);

        AppLog.debug("AddDeviceActivity", "isConRouter111 = " + isConnectedToRouter);
        // The UID source is checked in a fixed order: "uid", then "SCAN_RESULT", then "apuid", so
        // the last key present wins. Only "apuid" sets isConnectedToRouter.
        isConnectedToRouter = false;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("uid")) //##二维码添加页面
            {
                uid = bundle.getString("uid");
            }
            if (bundle.containsKey("SCAN_RESULT")) {
                uid = bundle.getString("SCAN_RESULT");
            }
            if (bundle.containsKey("apuid"))
            {
                uid = bundle.getString("apuid");
                isConnectedToRouter = true;
            }
            // Defaults to 0 when the extra is missing. Type 2 selects the stream and channel path
            // in the connected case.
            deviceType = bundle.getInt("dev_tmptype");
            AppLog.debug("AddDeviceActivity", "DevType = " + deviceType);
            hasCurrentDevice = true;
            currentUid = uid;
        }

        uidEdit = (EditText) findViewById(R.id.edtUID);
        securityCodeEdit = (EditText) findViewById(R.id.edtSecurityCode);

        seePasswordButton = (ImageButton) findViewById(R.id.btn_addSetSeePW);
        seePasswordButton.setOnClickListener(this);

        passwordLabel = findViewById(R.id.tv_pwd);

        useTokenSwitch = findViewById(R.id.switch_use_token);
        useAuthKeySwitch = findViewById(R.id.switch_use_authkey);

        authKeyEdit = findViewById(R.id.edit_authkey);

        // The UID field is filled from the intent, so a scanned or passed UID can be sent without
        // typing; an empty uid leaves the field blank.
        uidEdit.setText(uid);
        String securityCode = "c" + 1234567;
        securityCodeEdit.setText(securityCode);

        // These preference keys come from the UID shown when the screen opens, e.g. UID
        // ABCDEFGHIJKLMNOPQRST gives ABCDEFGHIJKLMNOPQRST_auth_token. startConnect rebuilds them
        // from the validated uid.
        tokenPrefKey = uidEdit.getText().toString() + "_auth_token";
        // The saved token choice for this UID sets the switch's initial state. The label does not
        // change here, only when the switch is toggled.
        useToken = (boolean) Prefs.get(this, tokenPrefKey, false);
        useTokenSwitch.setChecked(useToken);
        useTokenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtils.I("AddDeviceActivity", "mSwitchUseToken onCheckedChanged = " + isChecked);
                if (isChecked) {
                    useToken = true;
                } else {
                    useToken = false;
                }
                // The switch renames the code field's label between token and password; the field
                // itself is the same in both modes.
                passwordLabel.setText(useToken ? getString(R.string.device_token) : getString(R.string.txtPassword));

            }
        });

        authKeyValuePrefKey = uidEdit.getText().toString() + "_auth_key_value";

        authKeyPrefKey = uidEdit.getText().toString() + "_auth_key";
        // The saved auth-key choice decides both the switch state and whether the key field starts
        // visible.
        useAuthKey = (boolean) Prefs.get(this, authKeyPrefKey, false);
        authKeyEdit.setVisibility(useAuthKey ? View.VISIBLE : View.GONE);
        useAuthKeySwitch.setChecked(useAuthKey);
        useAuthKeySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtils.I("AddDeviceActivity", "mSwitchUseAuthKey onCheckedChanged = " + isChecked);
                if (isChecked) {
                    useAuthKey = true;
                } else {
                    useAuthKey = false;
                }
                authKeyEdit.setVisibility(useAuthKey ? View.VISIBLE : View.GONE);
            }
        });

        // Applies the initial visibility state, with passwordShown true meaning plain text, in the
        // same way as the eye button handler.
        int pos = securityCodeEdit.getSelectionStart();
        if (passwordShown) {
            securityCodeEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            seePasswordButton.setBackgroundResource(R.drawable.bt_see_n);
        } else {
            securityCodeEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            seePasswordButton.setBackgroundResource(R.drawable.bt_see_h);
        }
        securityCodeEdit.setSelection(pos);
    }

    @Override
    protected void onDestroy() {
        // Stops both timers and the listener so no queued runnable or camera callback touches the
        // views after the screen is gone.
        isSetting = false;
        cancelTimeout();
        cancelOtaTimeout();
        if (camera != null) {
            AppLog.info("AddDeviceActivity", " ==== onDestroy ====");
            camera.TK_unregisterIOTCListener(cameraListener);
        }
        super.onDestroy();
    }
}
