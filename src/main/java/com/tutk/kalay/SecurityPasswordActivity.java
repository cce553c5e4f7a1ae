/*
 * Lets the user change a camera's password and waits for the camera to confirm it. onCreate finds
 * the stored DeviceInfo and the live CameraDevice by uuid and uid, and registers a listener on the
 * camera. submit checks the fields, records newPassword, shows the loading layout, arms a 20 s
 * timeout and sends the change. The reply reaches onPasswordChanged on the UI thread, which
 * cancels the timeout and either reports failure or stores the password and finishes. onDestroy
 * cancels the timeout and unregisters the listener.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;

/**
 * Changes the camera's password: old, new and confirm are checked as the app's other password
 * dialogs check them, then the change is sent. On reply 819 with result 0 the new password is
 * saved and returned as extra "new" with RESULT_OK.
 */
public class SecurityPasswordActivity extends Activity {

    private CameraDevice camera;
    private DeviceInfo device;
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private RelativeLayout loadingLayout;
    /**
     * Set when a change is sent and cleared on a failed reply; while it is null, replies are
     * ignored.
     */
    private String newPassword;
    /**
     * Bound to the main looper, so timeoutRunnable touches views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Hides the spinner after 20 s without a reply; newPassword stays set, so a late
            // success reply is still saved.
            loadingLayout.setVisibility(View.GONE);
            showMessage(getText(R.string.txtTimeout).toString());
        }
    };

    private InterfaceCtrl.SimpleIRegisterIOTCListener cameraListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        @Override
        public void receiveIOCtrlData(Camera c, int avChannel, int type, final byte[] data) {
            // Other cameras, other types and replies shorter than the 4-byte result at offset 0
            // are skipped.
            if (c != camera || type != 819 || data == null || data.length < 4) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPasswordChanged(Packet.byteArrayToInt_Little(data, 0));
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        ((TextView) findViewById(R.id.bar_text)).setText(getText(R.string.txtChangePassword));
        setContentView(R.layout.security_password);
        oldPasswordEdit = (EditText) findViewById(R.id.edtOldPassword);
        newPasswordEdit = (EditText) findViewById(R.id.edtNewPassword);
        confirmPasswordEdit = (EditText) findViewById(R.id.edtConfirmPassword);
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);

        // If a lookup finds nothing, that field stays null. With no device the old-password check
        // always fails; with no camera a valid form sends nothing.
        String uuid = getIntent().getStringExtra("dev_uuid");
        String uid = getIntent().getStringExtra("dev_uid");
        for (DeviceInfo item : InitCamActivity.deviceItems) {
            if (uuid.equalsIgnoreCase(item.uuid) && uid.equalsIgnoreCase(item.uid)) {
                device = item;
                break;
            }
        }
        for (CameraDevice c : InitCamActivity.cameraDevices) {
            if (uuid.equalsIgnoreCase(c.getUuid()) && uid.equalsIgnoreCase(c.getUid())) {
                camera = c;
                camera.TK_registerIOTCListener(cameraListener);
                break;
            }
        }

        ((Button) findViewById(R.id.btnOK)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    // Same checks, order and messages as the password dialogs of the live and channel views.
    private void submit() {
        String oldPwd = oldPasswordEdit.getText().toString();
        String newPwd = newPasswordEdit.getText().toString();
        String confirmPwd = confirmPasswordEdit.getText().toString();
        // Checks run in order and only the first one that fails is shown.
        if (oldPwd.length() == 0 || newPwd.length() == 0 || confirmPwd.length() == 0) {
            showMessage(getText(R.string.tips_all_field_can_not_empty).toString());
        } else if (device == null || !oldPwd.equalsIgnoreCase(device.viewPassword)) {
            showMessage(getText(R.string.tips_old_password_is_wrong).toString());
        } else if (!newPwd.equals(confirmPwd)) {
            showMessage(getText(R.string.tips_new_passwords_do_not_match).toString());
        } else if (oldPwd.equalsIgnoreCase(confirmPwd)) {
            showMessage(getText(R.string.tips_old_password_is_sametonewpwd).toString());
        } else if (newPwd.length() < 8 || newPwd.length() > 20 || !AppUtils.isAlphanumericMixed(newPwd)) {
            showMessage(getText(R.string.txt_Change_Password).toString());
        } else if (camera != null) {
            newPassword = newPwd;
            loadingLayout.setVisibility(View.VISIBLE);
            // The timeout is posted before the change is sent, so even a quick reply finds it
            // there to cancel.
            handler.postDelayed(timeoutRunnable, 20000);
            camera.changePassword(oldPwd, newPwd);
        }
    }

    private void onPasswordChanged(int result) {
        if (newPassword == null) {
            return;
        }
        // Cancelled first so the timeout message cannot appear after a reply has arrived.
        handler.removeCallbacks(timeoutRunnable);
        loadingLayout.setVisibility(View.GONE);
        if (result != 0) {
            newPassword = null;
            showMessage(getText(R.string.tips_edit_camera_fail).toString());
            return;
        }
        // device is non-null here, because submit only sends after the old password matched
        // device.viewPassword.
        new DatabaseHelper(this).updatePassword(device.uid, newPassword);
        Intent data = new Intent();
        // Returned as extra new so the caller can update its own copy.
        data.putExtra("new", newPassword);
        setResult(RESULT_OK, data);
        finish();
    }

    private void showMessage(String message) {
        AlertDialog dialog = new MessageDialog(this, message, getText(R.string.ok).toString());
        // Only the button closes the message; a touch outside does not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending timeout keeps it from showing a dialog on a destroyed activity.
        handler.removeCallbacks(timeoutRunnable);
        if (camera != null) {
            camera.TK_unregisterIOTCListener(cameraListener);
        }
        super.onDestroy();
    }
}
