/*
 * Finds the CameraDevice whose uuid and uid match the intent, registers a listener on it and calls
 * requestSdCardInfo(). The listener hands each accepted reply to the UI thread, where showInfo()
 * decodes the fields into text views. The listener is removed in onDestroy().
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;

/**
 * Asks the camera for its device information (reply 817) and shows model (bytes 0-15), vendor
 * (16-31), version (int at 32), total and free storage in MB (ints at 40 and 44).
 */
public class DeviceInformationActivity extends Activity {

    private CameraDevice camera;

    private InterfaceCtrl.SimpleIRegisterIOTCListener cameraListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        @Override
        public void receiveIOCtrlData(Camera c, int avChannel, int type, final byte[] data) {
            // 48 bytes covers the last field read, the int at 44; shorter replies and other
            // cameras' traffic are ignored.
            if (c != camera || type != 817 || data == null || data.length < 48) {
                return;
            }
            // showInfo() touches views, so it runs through runOnUiThread; data is final so the
            // runnable can capture it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showInfo(data);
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
        ((TextView) findViewById(R.id.bar_text)).setText(getText(R.string.txtDeviceInformation));
        setContentView(R.layout.device_information);

        // Both extras are dereferenced directly, so a missing one throws; no match leaves camera
        // null and the screen empty.
        String uuid = getIntent().getStringExtra("dev_uuid");
        String uid = getIntent().getStringExtra("dev_uid");
        for (CameraDevice c : InitCamActivity.cameraDevices) {
            if (uuid.equalsIgnoreCase(c.getUuid()) && uid.equalsIgnoreCase(c.getUid())) {
                camera = c;
                // The listener is registered before the request, so the reply cannot arrive before
                // anything is listening.
                camera.TK_registerIOTCListener(cameraListener);
                camera.requestSdCardInfo();
                break;
            }
        }
    }

    private void showInfo(byte[] data) {
        int version = Packet.byteArrayToInt_Little(data, 32);
        ((TextView) findViewById(R.id.txtModel)).setText(getString(R.string.txtModelFmt, text(data, 0)));
        ((TextView) findViewById(R.id.txtVendor)).setText(getString(R.string.txtVendorFmt, text(data, 16)));
        ((TextView) findViewById(R.id.txtVersion)).setText(getString(R.string.txtVersionFmt,
                (version >>> 24) + "." + ((version >> 16) & 0xff) + "." + ((version >> 8) & 0xff) + "." + (version & 0xff)));
        ((TextView) findViewById(R.id.txtTotal)).setText(getString(R.string.txtTotalFmt, Math.max(0, Packet.byteArrayToInt_Little(data, 40))));
        ((TextView) findViewById(R.id.txtFree)).setText(getString(R.string.txtFreeFmt, Math.max(0, Packet.byteArrayToInt_Little(data, 44))));
    }

    // The 16-byte field up to its first zero byte.
    private static String text(byte[] data, int offset) {
        // Stops at the first zero byte or after 16 bytes, so a field with no zero uses all 16; the
        // bytes are decoded with the platform default charset.
        int end = offset;
        while (end < offset + 16 && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset);
    }

    @Override
    protected void onDestroy() {
        // camera is null when no device matched, so there is nothing to unregister.
        if (camera != null) {
            camera.TK_unregisterIOTCListener(cameraListener);
        }
        super.onDestroy();
    }
}
