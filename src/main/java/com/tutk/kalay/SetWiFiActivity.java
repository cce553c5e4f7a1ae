/*
 * Lets the user pick or type a Wi-Fi network name and password and sends them to a camera.
 * onCreate finds the camera named by the intent extras, registers cameraListener and connects. It
 * then fills the list from the phone's own scan when the phone is on the camera's network, and
 * otherwise asks the camera for its list. Camera replies pass through cameraListener into handler:
 * message 833 rebuilds the static wifiApList and the list view. On message 835 with result 0,
 * finishRunnable disconnects after 10 s and opens NewMultiViewActivity. A 20 s timeoutRunnable
 * resets the screen if no reply comes.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Wifi 设置页面{@link R.layout#wifi_setting_activity}处理类
 */

public class SetWiFiActivity extends Activity implements IRegisterIOTCListener, WifiPasswordDialog.ModifyPasswordListener {

    private static final String TAG = "SetWiFiActivity";
    private EditText ssidEdit;

    private EditText passwordEdit;

    private Button connectButton;

    private ImageButton showPasswordButton;

    private ImageButton refreshButton;

    private RelativeLayout loadingLayout;

    private ListView wifiListView;

    private Boolean connecting;
    /**
     * Read from preferences in onCreate under "<uid>_auth_key". When true, every TK_connect call
     * here also passes authKeyValue.
     */
    private boolean hasAuthKey;
    private String authKeyValue;

    private CameraDevice camera = null;
    private String[] ssidNames = null;

    private String devUid;
    private String devNickname;
    private String devUuid;

    private String ssid;
    private String password;

    /**
     * Row of wifiApList the user tapped, or -1 for none. It is reset to -1 wherever wifiApList is
     * cleared, so a stored index refers to the current list.
     */
    private int selectedIndex = -1;
    /**
     * Static, so it outlives any one activity instance. It holds either phone scan results with
     * zeroed mode, enctype, signal and status, or the records the camera sent in reply 833.
     */
    public static List<AVIOCTRLDEFs.SWifiAp> wifiApList = new ArrayList<>();
    private boolean hasMatchingAp = false;
    /**
     * Set by finishRunnable together with savedDevUid and savedDevNickname, but only when the
     * phone was on the camera's network. onCreate resets it to false.
     */
    public static Boolean wifiSetSuccess = false;
    public static String savedDevUid = null;
    public static String savedDevNickname = null;

    /**
     * Starts true, so the password is shown in plain text until the eye button is pressed.
     */
    private Boolean passwordVisible = true;
    private Boolean scanning = false;
    /**
     * Computed once in onCreate. It chooses between a phone scan and a request to the camera, both
     * at start and on refresh, and controls whether finishRunnable sets the success statics.
     */
    Boolean connectedToCameraWifi = false;

    /**
     * Rebuilt by every refreshWifiList call. Its rows read ssidNames at draw time, not wifiApList.
     */
    WifiListAdapter wifiAdapter;
    private DeviceInfo selectedDevice = null;

    /**
     * Returns the bytes up to the first zero as a string; {'a','b',0,0} gives "ab". An array
     * holding no zero at all (a name that fills its field) is used whole.
     */
    private static String bytesToString(byte[] bb) {
        int i=0;
        for(; i<bb.length && bb[i]!=0; ++i);
        return new String(bb, 0, i);
    }

    /**
     * Compares five characters of the current network name with four fixed prefixes. getSSID wraps
     * a readable name in quotes, so "\"HDSPC\"" (length 7) gives "HDSPC" and returns true. Names
     * of six characters or fewer with quotes, and a missing WifiManager or connection, give "" and
     * return false.
     */
    private boolean isCameraWifi() {
        WifiManager mWifiManager=(WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        String wifiName = "";
        if(mWifiManager!=null){
            WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
            if (connectionInfo == null) {
                wifiName = "";
            } else {
                wifiName = connectionInfo.getSSID();
                // SSID带引号，取引号后的5个字符
                if (wifiName.length() > 6) {
                    // The length test above keeps substring(1,6) in range. A name such as
                    // "\"MOCAM_01\"" gives "MOCAM".
                    wifiName = wifiName.substring(1,6);
                } else {
                    wifiName = "";
                }
            }
        }
        boolean isCameraWifi = false;
        // A match with any of the four prefixes counts; any other text, including "", returns
        // false.
        if (wifiName.equals("HDSPC") || wifiName.equals("COLAC") || wifiName.equals("STCAM") || wifiName.equals("MOCAM")) {
            isCameraWifi = true;
        }
        return isCameraWifi;
    }

    /**
     * Removes a pending timeoutRunnable. It is called before each postDelayed of the timeout, so
     * no more than one timeout is queued at a time.
     */
    private void cancelTimeout() {
        if (timeoutRunnable != null){
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * From API 23 on, coarse location must be granted before scan results can be read. If it is
     * missing, the request uses code 100, and the scan then runs from onRequestPermissionsResult.
     */
    private void checkPermissionThenScan() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
            } else {
                scanWifi();
            }
        } else {
            scanWifi();
        }
    }

    /**
     * Copies wifiApList into ssidNames with trailing zero bytes cut off, then installs a new
     * adapter and click listener. It must run after wifiApList changes, or the view keeps showing
     * the old names.
     */
    private void refreshWifiList() {

        // A zero-length array is allowed; the adapter then reports zero rows.
        ssidNames = new String[wifiApList.size()];

        for (int i = 0; i < wifiApList.size(); ++i) {
            ssidNames[i] = bytesToString(wifiApList.get(i).ssid);
        }

        wifiAdapter = new WifiListAdapter(SetWiFiActivity.this);
        wifiListView.setAdapter(wifiAdapter);
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only records the index and fills the name box. The mode and enctype of that row
                // are used later, when the connect button sends settings.
                selectedIndex = position;
                ssidEdit.setText(ssidNames[selectedIndex]);
                AppLog.debug(TAG, "wifi mode = " + wifiApList.get(selectedIndex).mode + " enctype = " + wifiApList.get(selectedIndex).enctype + " signal = " + wifiApList.get(selectedIndex).signal);
            }
        });

        refreshButton.setEnabled(true);
    }

    /**
     * getScanResults returns the results the system already holds and does not start a new scan.
     * The filtered networks go into the static wifiApList, after which refreshWifiList shows them.
     */
    public List<ScanResult> scanWifi() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        List<ScanResult> results = wifiManager.getScanResults();
        List<ScanResult> wifiList = new ArrayList<ScanResult>();
        wifiApList.clear();
        // Cleared together with the list, so an older selection cannot index into new rows.
        selectedIndex = -1;

        if (results != null && results.size()>0) {
            // 去重
            HashMap<String, Integer> signalStrength = new HashMap<String, Integer>();
            for (int i = 0; i < results.size(); i++) {
                ScanResult result = results.get(i);
                if (!result.SSID.isEmpty()) {

                    String ssid = result.SSID;

                    // 过滤摄像机WiFi
                    boolean isCameraWifi = false;
                    // Drops only names starting "COLAC" that are longer than six characters.
                    // "COLAC_12" is removed, while "COLAC" and "COLAC1" stay.
                    if (ssid.length() > 6 && ssid.substring(0,5).equals("COLAC")){
                        isCameraWifi = true;
                    }
                    // frequency is in MHz, so this keeps 2.4 GHz networks only; a network on 5180
                    // MHz is skipped.
                    if ((result.frequency >= 2400 && result.frequency < 2500) && !isCameraWifi) {
                        // Duplicates are keyed by name plus capabilities. Two "Home" entries with
                        // the same security string collapse into one, while "Home" with two
                        // different security strings gives two rows both shown as "Home".
                        String key = result.SSID + " " + result.capabilities;
                        if (!signalStrength.containsKey(key)) {
                            signalStrength.put(key, i);
                            byte[] ssidBytes = result.SSID.getBytes();
                            // Mode, enctype, signal and status are all zero here, so choosing a
                            // scanned row later sends mode 0 and enctype 0.
                            wifiApList.add(new AVIOCTRLDEFs.SWifiAp(ssidBytes, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                        }
                    }
                }
            }
            refreshWifiList();

        } else {
            // With no scan results, the camera is asked for its list and refresh stays
            // disabled until its reply (833) or a later scan.
            camera.requestWifiList();
            refreshButton.setEnabled(false);
        }
        return wifiList;
    }

    /**
     * Callback from the empty-password dialog, whose listener is set by the connect button. It
     * sends the same settings as that button, using the ssid and password fields the button
     * stored. Both are therefore set before the dialog can call back.
     */
    @Override
    public void cancel() {
        // 隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ssidEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
        loadingLayout.setVisibility(View.VISIBLE);
        // 开始配网,防止意外，20s后回归初始状态
        cancelTimeout();
        // Same 20 s guard as the connect button. If no 835 reply arrives, timeoutRunnable hides
        // the loading layout and shows a timeout message.
        handler.postDelayed(timeoutRunnable, 20000);
        // A tapped row supplies its own mode and enctype. Without one, fixed values 1 and 6 are
        // sent.
        if (selectedIndex > -1) {
            AVIOCTRLDEFs.SWifiAp selectedAp = wifiApList.get(selectedIndex);
            if (camera != null) camera.sendWifiSettings(ssid.getBytes(), password.getBytes(), selectedAp.mode, selectedAp.enctype);
        } else {
            // Used when the name was typed rather than picked from the list.
            if (camera != null)
                camera.sendWifiSettings(ssid.getBytes(), password.getBytes(), (byte) 1, (byte) 6);
        }
    }

    /**
     * Inner class so it reads the activity's ssidNames directly. Its row count and labels follow
     * whatever array refreshWifiList last built.
     */
    public class WifiListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public WifiListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return ssidNames.length;
        }

        @Override
        public Object getItem(int i) {
            return ssidNames[i];
        }

        @Override
        public long getItemId(int i) {
            // Every row reports -1; rows are identified by position, as the click listener does.
            return -1;
        }

        public class ViewHolder {
            public TextView nameText;
        }

        /**
         * Reuses a recycled row and its ViewHolder from the tag, so the TextView lookup happens
         * only when a row is first inflated.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.item_wifi_list, null);
                holder = new ViewHolder();
                holder.nameText = (TextView) view.findViewById(R.id.txtName);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            if (holder != null)
            {
                holder.nameText.setText(ssidNames[i]);
            }

            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title bar layout is installed as a custom action bar view before the content view,
        // and its text is set to the Wi-Fi setting title.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        TextView title = (TextView) findViewById(R.id.bar_text);
        title.setText(getText(R.string.txtWiFiSetting));

        // Cleared on entry; finishRunnable sets it back to true only after a successful setting.
        NewMultiViewActivity.needsRefresh = false;
        wifiSetSuccess = false;

        setContentView(R.layout.wifi_setting_activity);
        ssidEdit = (EditText) findViewById(R.id.edtSSID);
        passwordEdit = (EditText) findViewById(R.id.edtPW);
        connectButton = (Button) findViewById(R.id.btn_WifiCon);
        showPasswordButton = (ImageButton) findViewById(R.id.btnSeePW);
        refreshButton = (ImageButton) findViewById(R.id.btn_refreshWifi);
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        loadingLayout.setVisibility(View.GONE);
        wifiListView = (ListView) findViewById(R.id.lvWiFi);
        // Applies the starting visibility and the matching eye icon, the same pair that
        // showPasswordListener toggles.
        if (passwordVisible) {
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

            showPasswordButton.setBackgroundResource(R.drawable.bt_see_n);
        } else {
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

            showPasswordButton.setBackgroundResource(R.drawable.bt_see_h);
        }

        showPasswordButton.setOnClickListener(showPasswordListener);
        refreshButton.setOnClickListener(refreshClickListener);
        connectButton.setOnClickListener(connectClickListener);

        camera = null;
        if (camera != null) {
            devUid = camera.getUid();
            devNickname = camera.getNickname();
            camera.prepareSession();
            devUuid = camera.getUuid();
            for (int i = 0; i < InitCamActivity.deviceItems.size(); ++i) {
                DeviceInfo info = InitCamActivity.deviceItems.get(i);
                if( devUid.equalsIgnoreCase(info.uid) && devUuid.equalsIgnoreCase(info.uuid)) {
                    selectedDevice = info;
                    break;
                }
            }

            camera.TK_stop(0);
            camera.TK_disconnect();
            camera.TK_unregisterIOTCListener(cameraListener);
            camera.TK_registerIOTCListener(cameraListener);

            if (hasAuthKey){
                camera.TK_connect(devUid, selectedDevice.viewAccount, selectedDevice.viewPassword, authKeyValue);
            }else {
                camera.TK_connect(devUid, selectedDevice.viewAccount, selectedDevice.viewPassword);
            }
            boolean isAuthToken = (boolean) Prefs.get(this, selectedDevice.uid+"_auth_token", false);
            LogUtils.E("SetWiFiActivity", "添加方式, isAuthToken = " +isAuthToken + ", key = " + selectedDevice.uid+"_auth_token");
            camera.TK_start(0, isAuthToken ? 1 : 0);
        } else {
            // The camera is found from the "dev_uuid" and "dev_uid" extras. The auth key flag and
            // value come from preferences keyed by that uid.
            Bundle localBundle = getIntent().getExtras();
            devUuid = localBundle.getString("dev_uuid");
            devUid = localBundle.getString("dev_uid");
            String hasAuthKeyName = devUid + "_auth_key";
            String authKeyValuename = devUid + "_auth_key_value";
            hasAuthKey = (boolean) Prefs.get(this, hasAuthKeyName, false);
            authKeyValue = (String) Prefs.get(this, authKeyValuename, "");

            // Both uuid and uid must match, ignoring case. If no device matches, camera stays null
            // and the whole Wi-Fi flow below is skipped.
            for (int i = 0; i < InitCamActivity.cameraDevices.size(); ++i) {
                CameraDevice device = InitCamActivity.cameraDevices.get(i);
                if (devUuid.equalsIgnoreCase(device.getUuid()) && devUid.equalsIgnoreCase(device.getUid())) {
                    camera = device;
                    break;
                }
            }

            if (camera != null) {
                devUid = camera.getUid();
                devNickname = camera.getNickname();
                camera.prepareSession();

                // The account and password for the connection come from the DeviceInfo entry with
                // the same uid and uuid.
                for (int i = 0; i < InitCamActivity.deviceItems.size(); ++i) {
                    DeviceInfo info = InitCamActivity.deviceItems.get(i);
                    if( devUid.equalsIgnoreCase(info.uid) && devUuid.equalsIgnoreCase(info.uuid)) {
                        selectedDevice = info;
                        break;
                    }
                }

                camera.TK_registerIOTCListener(cameraListener);

                // With a stored auth key the four-argument connect is used; otherwise only account
                // and password are passed.
                if (hasAuthKey){
                    camera.TK_connect(devUid, selectedDevice.viewAccount, selectedDevice.viewPassword, authKeyValue);
                }else {
                    camera.TK_connect(devUid, selectedDevice.viewAccount, selectedDevice.viewPassword);
                }
                // Channel 0 is started with 1 when "<uid>_auth_token" is true and with 0
                // otherwise.
                boolean isAuthToken = (boolean) Prefs.get(this, selectedDevice.uid+"_auth_token", false);
                LogUtils.E("SetWiFiActivity", "添加方式, isAuthToken = " +isAuthToken + ", key = " + selectedDevice.uid+"_auth_token");
                camera.TK_start(0, isAuthToken ? 1 : 0);

            }
        }

        // The phone scans nearby networks only when it is on the camera's own network. Otherwise
        // the camera is asked for its list.
        if (camera != null) {
            connectedToCameraWifi = isCameraWifi();
            if (connectedToCameraWifi) {
                checkPermissionThenScan();
            } else {
                camera.requestWifiList();
                refreshButton.setEnabled(false);
            }
        }
    }

    /**
     * Cancels the pending timeout so no dialog is raised after the activity closes, and removes
     * cameraListener so replies stop reaching handler.
     */
    @Override
    protected void onDestroy() {
        cancelTimeout();
        if (camera != null) {
            AppLog.info(TAG, " ==== onDestroy ====");
            camera.TK_unregisterIOTCListener(cameraListener);
        }
        super.onDestroy();
    }

    /**
     * Any result for request code 100 triggers a scan, whether or not it was granted. Any other
     * code returns to NewMultiViewActivity and closes this screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            scanWifi();
        } else {
            startActivity(new Intent(this, NewMultiViewActivity.class));
            finish();
        }
    }

    // 确定按钮
    private View.OnClickListener connectClickListener = new View.OnClickListener() {
        // Clears InitCamActivity.initDone, then checks the fields in order. An empty name shows a
        // message, an empty password opens the confirmation dialog, and only with both filled are
        // the settings sent.
        public void onClick(View paramAnonymousView) {
            InitCamActivity.initDone = false;

            ssid = ssidEdit.getText().toString().trim();
            password = passwordEdit.getText().toString().trim();
            // Both fields are trimmed first, so a name of only spaces counts as empty.
            if (ssid.length() == 0) {
                AlertDialog dlg = new MessageDialog(SetWiFiActivity.this, getText(R.string.txt_select_Wifi).toString(), getText(R.string.ok).toString());
                dlg.setCanceledOnTouchOutside(false);
                dlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                dlg.show();
            }else if(password.length() == 0){
                WifiPasswordDialog.clearPasswordHint(SetWiFiActivity.this);
                WifiPasswordDialog.setListener(SetWiFiActivity.this);
                AlertDialog dlg = new WifiPasswordDialog(SetWiFiActivity.this, getText(R.string.txtWifiPasswordInNeed).toString(), getText(R.string.btnYes).toString(), getText(R.string.btnNo).toString());
                dlg.setCanceledOnTouchOutside(false);
                dlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                dlg.show();
            } else {
                // 隐藏软键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ssidEdit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                loadingLayout.setVisibility(View.VISIBLE);
                connecting = true;
                // 开始配网,防止意外，20s后回归初始状态
                cancelTimeout();
                // The 20 s timeout is armed before sending; message 835 with result 0 cancels it.
                handler.postDelayed(timeoutRunnable, 20000);

                // Same choice as in cancel(): a picked row's mode and enctype, or 1 and 6 for a
                // typed name.
                if (selectedIndex > -1) {
                    AVIOCTRLDEFs.SWifiAp selectedAp = wifiApList.get(selectedIndex);
                    if (camera != null) camera.sendWifiSettings(ssid.getBytes(), password.getBytes(), selectedAp.mode, selectedAp.enctype);
                } else {
                    if (camera != null) camera.sendWifiSettings(ssid.getBytes(), password.getBytes(), (byte) 1, (byte) 6);
                }
            }
        }
    };

    // 显示/隐藏密码
    private View.OnClickListener showPasswordListener = new View.OnClickListener() {
        public void onClick(View v ) {
            // Changing the transformation method can move the caret. The position is read first
            // and restored afterwards, so typing continues where it stopped.
            final int position = passwordEdit.getSelectionStart();
            passwordVisible = !passwordVisible;
            if (passwordVisible) {
                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                showPasswordButton.setBackgroundResource(R.drawable.bt_see_n);
            } else {
                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                showPasswordButton.setBackgroundResource(R.drawable.bt_see_h);
            }
            passwordEdit.setSelection(position);
        }
    };

    // 刷新按钮
    private View.OnClickListener refreshClickListener = new View.OnClickListener() {
        // Reconnects first if the session has dropped, using the same account, auth key and auth
        // token rules as onCreate. It then reloads the list by the same route onCreate chose.
        public void onClick(View paramAnonymousView) {
            if (camera != null) {
                if (!camera.TK_isSessionConnected()) {
                    AppLog.debug(TAG, "==== ! myCamera.isSessionConnected() ====");
                    for (int i = 0; i < InitCamActivity.deviceItems.size(); ++i) {
                        DeviceInfo info = InitCamActivity.deviceItems.get(i);
                        if( devUid.equalsIgnoreCase(info.uid) && devUuid.equalsIgnoreCase(info.uuid)) {
                            selectedDevice = info;
                            break;
                        }
                    }
                    if (hasAuthKey){
                        camera.TK_connect(devUid, selectedDevice.viewAccount, selectedDevice.viewPassword, authKeyValue);
                    }else {
                        camera.TK_connect(devUid, selectedDevice.viewAccount, selectedDevice.viewPassword);
                    }

                    String key = selectedDevice.uid+"_auth_token";
                    boolean isAuthToken = (boolean) Prefs.get(SetWiFiActivity.this, key, false);
                    LogUtils.E("SetWiFiActivity", "添加方式, isAuthToken = " +isAuthToken + ", key = " + key);

                    camera.TK_start(0, isAuthToken ? 1 : 0);
                }
                // The phone-scan path waits 3 s in scanRunnable before reading results. No timeout
                // is armed here, because scanRunnable clears the loading state itself.
                if (connectedToCameraWifi) {
                    scanning = true;
                    refreshButton.setEnabled(false); // 防止重复点击
                    loadingLayout.setVisibility(View.VISIBLE);
                    connecting = true;
                    handler.postDelayed(scanRunnable, 3000);
                } else {
                    // Sets scanning so the 833 handler hides the loading layout and cancels this
                    // timeout. The disabled button blocks a second request while one is pending.
                    camera.requestWifiList();
                    AppLog.debug(TAG, "==== clickrefreshWifi " + "IOTYPE_USER_IPCAM_LISTWIFIAP_REQ" + " send" + " =====");
                    // 已在配置不要重复点击
                    scanning = true;
                    refreshButton.setEnabled(false);
                    loadingLayout.setVisibility(View.VISIBLE);
                    connecting = true;
                    cancelTimeout();
                    // 开始配网,防止意外，20s后回归初始状态
                    handler.postDelayed(timeoutRunnable, 20000);
                }
            }
        }
    };

    // 10s秒后退出
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {

            // Runs 10 s after a successful 835 reply. It stops channel 0, disconnects and removes
            // the listener before leaving, so this camera session does not stay open after the
            // screen closes.
            if(camera != null){
                camera.TK_stop(0);
                camera.TK_disconnect();
                camera.TK_unregisterIOTCListener(cameraListener);
            }

            Toast.makeText(SetWiFiActivity.this, getText(R.string.wifi_set_ok).toString(), Toast.LENGTH_SHORT).show();

            // The success statics are written only on the camera-network path; otherwise they keep
            // the false and null values set earlier.
            if (connectedToCameraWifi) {
                wifiSetSuccess = true;
                savedDevUid = devUid;
                savedDevNickname = devNickname;
            }

            loadingLayout.setVisibility(View.GONE);
            // Tells NewMultiViewActivity to reload, then opens it and closes this screen.
            NewMultiViewActivity.needsRefresh = true;
            Intent i = new Intent(SetWiFiActivity.this, NewMultiViewActivity.class);
            startActivity(i);
            finish();
        }
    };

    // 扫描周围wifi
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the scan results, then undoes what refreshClickListener set: hides loading,
            // clears the flags and re-enables refresh.
            checkPermissionThenScan();

            connecting = false;
            loadingLayout.setVisibility(View.GONE);
            scanning = false;
            refreshButton.setEnabled(true);
        }
    };

    // 客户端超时,弹出提示框
    private Runnable timeoutRunnable = new Runnable() {
        public void run(){

            // Restores the idle screen and reports the timeout. It is reached only when no
            // cancelTimeout call runs within 20 s.
            connecting = false;
            loadingLayout.setVisibility(View.GONE);
            scanning = false;
            refreshButton.setEnabled(true);
            AlertDialog dlg = new MessageDialog(SetWiFiActivity.this, getText(R.string.txtTimeout).toString(), getText(R.string.ok).toString());
            dlg.setCanceledOnTouchOutside(false);
            dlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            dlg.show();
        }
    };

    /**
     * The listener this activity registers with the camera. It forwards each IO control reply to
     * handler.
     */
    private InterfaceCtrl.SimpleIRegisterIOTCListener cameraListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
            // Replies from any other Camera object are ignored. The message type becomes msg.what
            // and the payload travels in the bundle under "data".
            if (SetWiFiActivity.this.camera == camera) {
                Bundle bundle = new Bundle();
                bundle.putInt("sessionChannel", avChannel);
                bundle.putByteArray("data", data);

                Message msg = handler.obtainMessage();
                msg.what = avIOCtrlMsgType;
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * These interface callbacks are empty. Replies are acted on only through receiveIOCtrlData,
     * here and in cameraListener.
     */
    @Override
    public void retStartListen(Camera paramCamera, int paramInt, Boolean paramBoolean) {

    }

    @Override
    public void retStartChannel(Camera paramCamera, int paramInt1, int paramInt2) {

    }

    @Override
    public void receiveChannelInfo(Camera paramCamera, int paramInt1,
                                   int paramInt2) {

    }

    /**
     * Same forwarding as cameraListener. The log text names the list request, whatever type
     * actually arrived.
     */
    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel,
                                  int avIOCtrlMsgType, byte[] data) {
        AppLog.debug(TAG, "==== " + "IOTYPE_USER_IPCAM_LISTWIFIAP_REQ" + " send" + " =====");
        if(this.camera == camera){

            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", avChannel);
            bundle.putByteArray("data", data);

            Message msg = handler.obtainMessage();
            msg.what = avIOCtrlMsgType;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void receiveFrameData(Camera paramCamera, int paramInt1,
                                 int paramInt2, int paramInt3, boolean paramBoolean) {

    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera paramCamera,
                                              int paramInt1, byte[] paramArrayOfByte1, int paramInt2,
                                              int paramInt3, byte[] paramArrayOfByte2, boolean paramBoolean,
                                              int paramInt4) {

    }

    @Override
    public void receiveFrameInfo(Camera paramCamera, int paramInt1,
                                 long paramLong, int paramInt2, int paramInt3, int paramInt4,
                                 int paramInt5) {

    }

    @Override
    public void receiveSessionInfo(Camera paramCamera, int paramInt) {

    }

    @Override
    public void onSessionReady() {

    }

    @Override
    public void debugChannelInfo(Camera paramCamera, int paramInt1,
                                 int paramInt2) {

    }

    @Override
    public void debugIOCtrlData(Camera paramCamera, int paramInt1,
                                int paramInt2, int paramInt3, byte[] paramArrayOfByte) {

    }

    @Override
    public void debugSessionInfo(Camera paramCamera, int paramInt) {

    }

    @Override
    public void receiveJsonIOCtrlData(Camera properties, int i, String s, String[] strings, int i1, int i2) {

    }

    /**
     * Built on the thread that creates the activity, so handleMessage runs there and can change
     * views safely in response to camera replies.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {


            Bundle data = msg.getData();
            // Every handled type reads an int at offset 0 of this payload.
            byte[] byteData = data.getByteArray("data");

            switch(msg.what){

                case 833: { // IOTYPE_USER_IPCAM_LISTWIFIAP_RESP
                    // The reply begins with a little-endian count, followed by fixed-size records
                    // starting at byte 4.
                    int wifiNumber = Packet.byteArrayToInt_Little(byteData, 0);
                    int wifiApSize = AVIOCTRLDEFs.SWifiAp.getTotalSize();
                    AppLog.debug(TAG, "  recvice " + "IOTYPE_USER_IPCAM_LISTWIFIAP_RESP" );
                    wifiApList.clear();
                    selectedIndex = -1;
                    // At least 40 bytes are needed, which is the 4-byte count plus the 36 bytes
                    // read from one record. A zero count or a shorter payload shows the failure
                    // message instead.
                    if (wifiNumber > 0 && byteData.length >= 40) {
                        int offset;
                        for (int i = 0; i < wifiNumber; ++i) {
                            // Record i starts at 4 + i * record size. If the count says 3 but only
                            // 40 bytes arrived, record 0 is read and the loop stops at record 1.
                            offset = 4 + i * wifiApSize;
                            if (offset < 0 || offset + 36 > byteData.length) break;
                            byte[] ssid = new byte[32];
                            System.arraycopy(byteData, offset, ssid, 0, 32);
                            // Byte values are signed here, so a value above 127 is read as
                            // negative; a negative status fails the range test below.
                            int mode = byteData[offset+32];
                            int enctype = byteData[offset+33];
                            int signal = byteData[offset+34];
                            int status = byteData[offset+35];
                            // Records whose name is empty once trailing zero bytes are cut off are
                            // not listed, but their status is still checked below.
                            if (!TextUtils.isEmpty(bytesToString(ssid))) {
                                wifiApList.add(new AVIOCTRLDEFs.SWifiAp(ssid, (byte) mode, (byte) enctype, (byte) signal, (byte) status));
                            }
                            // A status from 1 to 4 sets hasMatchingAp. While a refresh is in
                            // progress the current adapter is also told to redraw.
                            if (status >= 1 && status <= 4) {
                                hasMatchingAp = true;
                                if (scanning && wifiAdapter != null) {
                                    wifiAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    } else {
                        AlertDialog dlg = new MessageDialog(SetWiFiActivity.this, getText(R.string.tips_failed_get_wifilist).toString(), getText(R.string.ok).toString());
                        dlg.setCanceledOnTouchOutside(false);
                        dlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                        dlg.show();
                    }

                    // 清除配置wifi状态
                    if (scanning) {
                        // Ends the loading state only for a reply to a refresh that set scanning,
                        // including cancelling that refresh's 20 s timeout.
                        loadingLayout.setVisibility(View.GONE);
                        scanning = false;
                        connecting = false;
                        cancelTimeout();
                    }
                    // Runs on success and on failure. After a failure it shows an empty list,
                    // because wifiApList was cleared above.
                    refreshWifiList();
                    break;
                }
                case 835: { // 设置wifi的回应
                    // The result code is the first little-endian int of the reply; only 0 is
                    // treated as success.
                    int resultWifi = Packet.byteArrayToInt_Little(byteData, 0);
                    // Any other result does nothing here, so the 20 s timeout is left to reset the
                    // screen and report failure.
                    if (resultWifi == 0) {

                        cancelTimeout();

                        AppLog.debug(TAG, "==== " + "dev_nickname" + " ==== " + devNickname);

                        // SET wifi OK!
                        Bundle bundle = new Bundle();
                        bundle.putString("ssid", ssid);
                        bundle.putString("ssidpw", password);
                        Intent mIntent = new Intent();
                        mIntent.putExtras(bundle);

                        scanning = false;
                        connecting = false;
                        AppLog.debug(TAG, "10s finish() start");
                        // Waits 10 s before finishRunnable disconnects and leaves; the loading
                        // layout stays visible until then.
                        handler.postDelayed(finishRunnable, 10000);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
}
