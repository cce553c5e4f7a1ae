/*
 * Lets the user pick a recording mode for one device. onCreate finds the device type and the
 * CameraDevice by matching the "dev_uuid" and "dev_uid" extras against InitCamActivity's shared
 * lists. It then fills a single-choice list from that type's mode array and checks the incoming
 * "mode". A tap sends the mode to the camera, when one was found, and hands the same index back to
 * the caller before closing.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ruidemi.xgafcm.R;
import com.tutk.kalay.camera.CameraDevice;

/**
 * Lists the recording modes of the device type (the same arrays EditDeviceActivity shows), marks
 * the current "mode", sends the picked one and returns it as "mode" with RESULT_OK.
 */
public class SetRecModeActivity extends Activity {

    private CameraDevice camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        ((TextView) findViewById(R.id.bar_text)).setText(getText(R.string.txtRecordingMode));
        setContentView(R.layout.set_rec_mode);

        String uuid = getIntent().getStringExtra("dev_uuid");
        String uid = getIntent().getStringExtra("dev_uid");
        // Stays 0 when no listed device matches, which selects the camera array below.
        int deviceType = 0;
        for (DeviceInfo item : InitCamActivity.deviceItems) {
            if (uuid.equalsIgnoreCase(item.uuid) && uid.equalsIgnoreCase(item.uid)) {
                deviceType = item.deviceType;
                break;
            }
        }
        for (CameraDevice c : InitCamActivity.cameraDevices) {
            if (uuid.equalsIgnoreCase(c.getUuid()) && uid.equalsIgnoreCase(c.getUid())) {
                camera = c;
                break;
            }
        }

        // Type 1 gets the doorphone list and every other type gets the camera list. The row index
        // is the mode number sent, so each array's order must follow the device's mode numbering.
        String[] modes = getResources().getStringArray(deviceType == 1 ? R.array.recording_mode_doorphone : R.array.recording_mode_cam);
        ListView listView = (ListView) findViewById(R.id.lvRecMode);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, modes));
        // Defaults to -1, so a missing extra or an out-of-range value leaves no row checked.
        int mode = getIntent().getIntExtra("mode", -1);
        if (mode >= 0 && mode < modes.length) {
            listView.setItemChecked(mode, true);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (camera != null) {
                    // Sent without waiting for the reply; the result is still returned when no
                    // camera matched.
                    camera.setRecordMode(position);
                }
                Intent data = new Intent();
                data.putExtra("mode", position);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
