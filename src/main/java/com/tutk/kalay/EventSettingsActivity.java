/*
 * Lets the user see and change a camera's motion-detection sensitivity. onCreate fills a
 * single-choice list from the motion_levels strings and keeps the matching motion_values numbers
 * in levels. It then finds the camera by uuid and uid among InitCamActivity.cameraDevices,
 * registers the listener and asks for the current settings. The reply is posted to the UI thread,
 * where showLevel checks the matching row. A tap sends the value at the same position and closes
 * the screen, and the listener stays registered until onDestroy.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;

/**
 * Shows the motion-detection sensitivity the camera reports (reply 807, value at byte 4), sends
 * the level the user picks and returns RESULT_OK.
 */
public class EventSettingsActivity extends Activity {

    private CameraDevice camera;
    private ListView listView;
    /**
     * Values in the same order as the list rows, so levels[position] is the value for a tapped
     * row; showLevel relies on them rising.
     */
    private int[] levels;

    private InterfaceCtrl.SimpleIRegisterIOTCListener cameraListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        @Override
        public void receiveIOCtrlData(Camera c, int avChannel, int type, final byte[] data) {
            // Replies for other cameras or types are dropped, as are payloads too short to hold
            // the int read from bytes 4 to 7.
            if (c != camera || type != 807 || data == null || data.length < 8) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLevel(Packet.byteArrayToInt_Little(data, 4));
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
        ((TextView) findViewById(R.id.bar_text)).setText(getText(R.string.txtEventSetting));
        setContentView(R.layout.event_settings);

        levels = getResources().getIntArray(R.array.motion_values);
        listView = (ListView) findViewById(R.id.lvEvent);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, getResources().getStringArray(R.array.motion_levels)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (camera != null) {
                    // Without a matched camera nothing is sent, but the screen still closes with
                    // RESULT_OK.
                    camera.setMotionDetection(levels[position]);
                }
                setResult(RESULT_OK);
                finish();
            }
        });

        Bundle bundle = getIntent().getExtras();
        String uuid = bundle.getString("dev_uuid");
        String uid = bundle.getString("dev_uid");
        for (CameraDevice c : InitCamActivity.cameraDevices) {
            // Both ids must match, ignoring case; if none does, camera stays null, no request is
            // sent and no row is ever checked.
            if (uuid.equalsIgnoreCase(c.getUuid()) && uid.equalsIgnoreCase(c.getUid())) {
                camera = c;
                camera.TK_registerIOTCListener(cameraListener);
                camera.requestEventSettings();
                break;
            }
        }
    }

    // Checks the highest level not above the reported sensitivity (0 = off).
    private void showLevel(int sensitivity) {
        // Example with levels {0, 25, 50, 75}: sensitivity 60 passes 0, 25 and 50, so index ends
        // at 2. A value below every level leaves index 0.
        int index = 0;
        for (int i = 0; i < levels.length; i++) {
            if (sensitivity >= levels[i]) {
                index = i;
            }
        }
        listView.setItemChecked(index, true);
    }

    @Override
    protected void onDestroy() {
        if (camera != null) {
            // The camera comes from a static list and outlives this screen, so the listener is
            // removed to stop callbacks into a destroyed activity.
            camera.TK_unregisterIOTCListener(cameraListener);
        }
        super.onDestroy();
    }
}
