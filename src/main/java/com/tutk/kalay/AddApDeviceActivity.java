/*
 * Adds a camera whose UID arrives in the launching intent without showing a form. onCreate
 * validates the UID, builds a CameraDevice with a listener, saves the device to the local database
 * and returns its details to the caller in one pass. validateInput derives the nickname from the
 * UID and fixes the view password, and both finishWithResult and onActivityResult build their
 * result bundles from those fields. A duplicate UID stops the flow with a dialog whose callbacks
 * close the screen. The listener callbacks queue their events as messages on a main-looper
 * handler.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melvirex.cn.PushRegistry;
import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;

import java.util.Iterator;

public class AddApDeviceActivity extends Activity implements View.OnClickListener, AlertMessageDialog.ConfirmListener, WifiPasswordDialog.ModifyPasswordListener
{
    private String wifiSsid;
	private String wifiPassword;

	/**
	 * Empty until onCreate reads the "apuid" extra. validateInput rejects any length other than
	 * 20.
	 */
	private String uid = "";

	/**
	 * Set by validateInput to the first six characters of uid, or to the whole uid when it is
	 * shorter.
	 */
	private String nickname = "";
	private String viewPassword = "";
	private int devType = 0;
	private boolean addFromQrCode;
	private String devNameFromScan;
	private CameraDevice camera = null;

	/**
	 * Sent as "wifi_enc" in both result bundles. Its default is 0.
	 */
	byte wifiEncryption = 0;
	private ImageButton seePasswordButton;
	private EditText passwordInput;
	private RelativeLayout otaLayout;
	
	/**
	 * The only channel whose events receiveChannelInfo forwards.
	 */
	private int avChannel =  0;
	/**
	 * Starts true, so the first tap on the see-password button switches the field to masked text.
	 */
	private boolean passwordShown = true;
	/**
	 * Set by connectCamera and cleared by onDestroy or timeoutRunnable. onCreate checks it before
	 * it validates and connects.
	 */
	private boolean isConnecting = false;
	/**
	 * Bound to the main looper, so messages posted from the listener callbacks are queued on the
	 * UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/*
	 * support OTA flag
	 * 2->support,Ota:ota net response
	 */
	private int otaSupported = 0;
	/**
	 * Clears the connecting flag and shows a timeout notice that a touch outside the dialog cannot
	 * dismiss.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run(){
			isConnecting = false;
			AlertDialog noticeDialog = new MessageDialog(AddApDeviceActivity.this, AddApDeviceActivity.this.getText(R.string.txtTimeout).toString(),
					AddApDeviceActivity.this.getText(R.string.ok).toString());
			noticeDialog.setCanceledOnTouchOutside(false);
			noticeDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			noticeDialog.show();
		}
	};
	
	@Override
	public void onClick(View v) {
		// Only the see-password button is handled. Other view ids fall through the switch.
		switch (v.getId())
		{
			case R.id.btn_addSetSeePW:
				// The caret position is saved here so it can be put back after the transformation
				// method changes.
				int index = this.passwordInput.getSelectionStart();
				this.passwordShown = !this.passwordShown;
				if (this.passwordShown) {
					this.passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					this.seePasswordButton.setBackgroundResource(R.drawable.bt_see_n);
				} else {
					this.passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
					this.seePasswordButton.setBackgroundResource(R.drawable.bt_see_h);
				}

				this.passwordInput.setSelection(index);
		}
	}

	/**
	 * Marks a connection as in progress, then creates the device with account "admin", the
	 * nickname and the view password. It registers iotcListener so session and channel events
	 * reach the handler. validateInput must run first so that nickname and viewPassword are set.
	 */
	private void connectCamera() {
		isConnecting = true;

		this.camera = new CameraDevice(nickname, uid, "admin", viewPassword);
		if (camera != null) 
			camera.TK_registerIOTCListener(iotcListener);
	}
	
	/**
	 * Packs the new device's settings into a bundle, binds the device for push when a usable
	 * network exists, saves it to the database and finishes with RESULT_OK. The "db_id" extra is
	 * the id returned by addDevice. Returns true on every path.
	 */
	private boolean finishWithResult() {
		Bundle bundle = new Bundle();
		bundle.putString("dev_nickname", nickname);
		bundle.putString("dev_uid", uid);
		bundle.putString("dev_name","");
		bundle.putString("dev_pwd", "");
		bundle.putString("wifi_ssid", this.wifiSsid);
		bundle.putString("wifi_password", this.wifiPassword);
		bundle.putInt("wifi_enc", this.wifiEncryption);
		bundle.putString("view_acc", "admin");
		bundle.putString("view_pwd", this.viewPassword);
		bundle.putInt("video_quality", 0);
		bundle.putInt("camera_channel", 0);
		bundle.putInt("dev_type", this.devType);
		bundle.putInt("isSupportOTA", this.otaSupported);

    // On a hotspot or with no network, push binding is skipped, but the database save below still
    // runs.
    if(!hasNoUsableNetwork())
      PushRegistry.bindDevice(this.uid, this.nickname);
		
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		bundle.putLong("db_id", dbHelper.addDevice(nickname,uid,"","","admin",this.viewPassword,3,0,this.devType,this.otaSupported));

		Prefs.put(this, this.devNameFromScan, this.addFromQrCode);
		Toast.makeText(this, this.getText(R.string.tips_add_camera_ok).toString(), Toast.LENGTH_SHORT).show();

		Intent intent = new Intent();
		intent.putExtras(bundle);

		setResult(Activity.RESULT_OK, intent);
		finish();
		return true;
	}

	/**
	 * Derives the nickname from uid and sets the view password. It then rejects empty fields, a
	 * uid that is not 20 characters long, and a uid already in InitCamActivity.cameraDevices,
	 * showing a dialog for each failure. Example: a 20-character uid gives a 6-character nickname
	 * and passes the first two checks.
	 */
	private boolean validateInput() {
		int uid_len = this.uid.length();
		if (uid_len >= 6) {
			this.nickname = this.uid.substring(0, 6);
		}
		else {
			this.nickname = this.uid.substring(0, uid_len);
		}
		
		this.viewPassword = "c1234567";
		// After the assignments above, only an empty uid can make this true. The password is a
		// constant, and the nickname is empty only when uid is.
		if(this.uid.length() == 0 || this.viewPassword.length() == 0 || this.nickname.length() == 0){
			AlertDialog noticeDialog = new MessageDialog(this, this.getText(R.string.tips_all_field_can_not_empty).toString(), 
					this.getText(R.string.ok).toString());
			noticeDialog.setCanceledOnTouchOutside(false);
			noticeDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			noticeDialog.show();
			return false;
		}
		if (uid.length() != 20) {
			AlertDialog noticeDialog = new MessageDialog(this, this.getText(R.string.tips_dev_uid_character).toString(), 
					this.getText(R.string.ok).toString());
			
			noticeDialog.setCanceledOnTouchOutside(false);
			noticeDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			noticeDialog.show();				
			return false;
		}
		
		// The duplicate check ignores case, so a uid that differs from a saved one only in letter
		// case is refused.
		Iterator<CameraDevice> it = InitCamActivity.cameraDevices.iterator();
    	boolean dev_exist = false;
		while(it.hasNext()){
			CameraDevice dev = (CameraDevice)it.next();
			if(this.uid.equalsIgnoreCase(dev.getUid()))	{
				dev_exist = true;
				break;
			}
		}
		
		if(dev_exist){
			AlertDialog noticeDialog = new AlertMessageDialog(AddApDeviceActivity.this, AddApDeviceActivity.this.getText(R.string.txt_add_camera_duplicated).toString(),
                    AddApDeviceActivity.this.getText(R.string.ok).toString());
			noticeDialog.setCanceledOnTouchOutside(false);
			noticeDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			// The confirm listener is set statically. Either choice closes the screen without
			// calling finishWithResult, so the caller adds nothing.
			AlertMessageDialog.setConfirmListener(this);
			noticeDialog.show();
			return false;
		}
		return true;
	}

	@Override
	public void onConfirm() {
		connectCamera();
		finish();
	}

	@Override
	public void cancel() {
		connectCamera();
		finish();
	}

	/**
	 * Finishes with result code 21 and an empty intent, which marks the password-modify choice for
	 * the caller.
	 */
	@Override
	public void onModify() {
		Intent data = new Intent();
		this.setResult(21, data);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 2) return;
		if (resultCode == Activity.RESULT_OK) 
		{
			// Expects the returned intent to carry the "ssid", "ssidpw" and "db_id" extras.
			Bundle resultExtras = data.getExtras();
			Bundle bundle = new Bundle();
			bundle.putString("dev_nickname", nickname);
			bundle.putString("dev_uid", uid);
			
			bundle.putString("dev_name", "");
			bundle.putString("dev_pwd", "");
			bundle.putString("wifi_ssid", resultExtras.getString("ssid"));
			bundle.putString("wifi_password", resultExtras.getString("ssidpw"));
			bundle.putInt("wifi_enc", wifiEncryption);
			bundle.putString("view_acc", "admin");
			bundle.putString("view_pwd", viewPassword);
			bundle.putInt("video_quality", 0);
			bundle.putInt("camera_channel", 0);
			bundle.putInt("dev_type", this.devType);
			bundle.putInt("isSupportOTA", this.otaSupported);
			bundle.putLong("db_id", resultExtras.getLong("db_id"));
			AppLog.debug("AddDeviceActivity", "==== dev_nickname ==== " + nickname);
			
			Intent intent = new Intent();
			intent.putExtras(bundle);
			
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			if (bundle.containsKey("apuid"))
			{				
				this.uid = bundle.getString("apuid");
			}
			
			// getInt returns 0 when "dev_tmptype" is absent, so devType then stays 0.
			this.devType = bundle.getInt("dev_tmptype");
			Log.i("AddDeviceActivity", "DevType = "+devType);
			
			AddDeviceActivity.hasCurrentDevice  = true;
			AddDeviceActivity.currentUid = this.uid;
		}
		
		if(!isConnecting){
			if (validateInput()){
				connectCamera();
				finishWithResult();
			}
		}
	}

	@Override
	protected void onDestroy() {
		isConnecting = false;
		if (camera != null) {
			AppLog.info("AddDeviceActivity", " ==== onDestroy ====");
			camera.TK_unregisterIOTCListener(iotcListener);
		}
		super.onDestroy();
	}
	
	/**
	 * Each callback drops events from any camera other than this one. It posts a message whose
	 * what field is the result code or the IO-control type, with the channel and any data in the
	 * bundle.
	 */
	private InterfaceCtrl.SimpleIRegisterIOTCListener iotcListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
		@Override
		public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
			AppLog.debug("AddDeviceActivity", "==== receiveChannelInfo ==== chanel = " + avChannel + ", resultCode = " + resultCode);
			// Channel events must also match avChannel before they are forwarded.
			if (AddApDeviceActivity.this.camera == camera && avChannel == AddApDeviceActivity.this.avChannel) {
				Bundle bundle = new Bundle();
				bundle.putInt("avChannel", avChannel);
				Message msg = AddApDeviceActivity.this.handler.obtainMessage();
				msg.what = resultCode;
				msg.setData(bundle);
				AddApDeviceActivity.this.handler.sendMessage(msg);
			}
		}

		@Override
		public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
			AppLog.debug("AddDeviceActivity", "==== receiveIOCtrlData ==== type = " + avIOCtrlMsgType);
			if (AddApDeviceActivity.this.camera == camera) {
				
				Bundle bundle = new Bundle();
				bundle.putInt("avChannel", avChannel);
				bundle.putByteArray("data", data);
				Message msg = AddApDeviceActivity.this.handler.obtainMessage();
				msg.what = avIOCtrlMsgType;
				msg.setData(bundle);
				AddApDeviceActivity.this.handler.sendMessage(msg);
			}
		}

		@Override
		public void receiveSessionInfo(Camera camera, int resultCode) {
			// The bundle is left empty, so only the result code is passed on.
			if (AddApDeviceActivity.this.camera == camera) {
				
				Bundle bundle = new Bundle();
				Message msg = AddApDeviceActivity.this.handler.obtainMessage();
				msg.what = resultCode;
				msg.setData(bundle);
				AddApDeviceActivity.this.handler.sendMessage(msg);
			}
		};
	};

	/**
	 * Hides the OTA layout, records otaSupported as 2, then disconnects and unregisters the
	 * camera. It then finishes with the result, so the device is still added.
	 */
	private Runnable otaTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			AppLog.debug("AddDeviceActivity", "ota  无响应 超时");
			otaLayout.setVisibility(View.GONE);
			otaSupported = 2;
			if(camera != null){
				camera.TK_disconnect();
				camera.TK_unregisterIOTCListener(iotcListener);
			}
			finishWithResult();
		}
	}; 

	// true when connected to a camera hotspot or when there is no active network
	private boolean hasNoUsableNetwork() {
    // Starts true, so this method returns false only when the active-network check below succeeds.
    boolean noUsableNetwork = true;
    WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    String mSSID = "";
    if(mWifiManager != null) {
        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
        if(mWifiInfo != null) {
            mSSID = mWifiInfo.getSSID();
            // getSSID returns the name wrapped in double quotes, so substring(1,6) takes the
            // name's first five characters. Example: "\"ABCDEFG\"" gives "ABCDE". A quoted SSID of
            // six characters or fewer becomes empty.
            if (mSSID.length() > 6) {
                mSSID = mSSID.substring(1,6);
            } else {
                mSSID = "";
            }
        }
    }

    // An SSID starting with one of these prefixes counts as having no usable network, even while
    // Wi-Fi is connected.
    if(mSSID.equals("HDSPC")||mSSID.equals("COLAC")||mSSID.equals("STCAM")||mSSID.equals("MOCAM")) {
        noUsableNetwork = true;
    }
    else {
        // Otherwise any active network, of any type, counts as usable.
        ConnectivityManager manager =(ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager.getActiveNetworkInfo() != null) {
            noUsableNetwork = false;
        }
    }

    return noUsableNetwork;
}
}
