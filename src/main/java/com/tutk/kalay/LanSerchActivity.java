/*
 * Lists cameras found on the local network that are not yet in the app, and starts adding one.
 * search runs Camera.SearchLAN, filters the UIDs against InitCamActivity.cameraDevices and
 * refreshes the adapter backed by foundUids. Every add path goes through openAddDevice, which
 * opens AddDeviceActivity and always passes the device type. The UID goes under key apuid for a
 * list tap, SCAN_RESULT for a QR scan, and no UID at all for manual entry. onActivityResult
 * forwards a scan to openAddDevice and passes an add result back as this screen's own result.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;
import com.tutk.kalay.camera.CameraDevice;

import java.util.ArrayList;

/**
 * The add-camera screen the home screen opens: it searches the LAN for cameras and lists those not
 * added yet. A tapped one, a UID typed by hand or a scanned QR text is added by AddDeviceActivity,
 * whose result is handed back to the home screen.
 */
public class LanSerchActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Request codes that tell onActivityResult whether a reply comes from AddDeviceActivity or
     * from the scanner.
     */
    private static final int REQUEST_ADD = 0;
    private static final int REQUEST_SCAN = 1;

    /**
     * Read from extra dev_tmptype (0 if absent) and passed on unchanged to AddDeviceActivity.
     */
    private int deviceType = 0;//##设备タイプ
    /**
     * Backing list of the adapter; it is changed in place rather than replaced, because the
     * adapter holds this same list.
     */
    private final ArrayList<String> foundUids = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView noDeviceText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(R.layout.titlebar);
        ((TextView) findViewById(R.id.bar_text)).setText(getText(R.string.dialog_AddCamera));

        setContentView(R.layout.lan_search);
        deviceType = getIntent().getIntExtra("dev_tmptype", 0);

        noDeviceText = (TextView) findViewById(R.id.txtNoDevice);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, foundUids);
        ListView list = (ListView) findViewById(R.id.lstSearchResult);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        findViewById(R.id.btnSearch).setOnClickListener(this);
        findViewById(R.id.btnAddByUid).setOnClickListener(this);
        findViewById(R.id.btnScanQr).setOnClickListener(this);

        // The search runs once when the screen opens; btnSearch repeats it.
        search();
    }

    /** Lists the UIDs the LAN search finds that no added camera has (ignoring case). */
    private void search() {
        foundUids.clear();
        // A null result is treated as nothing found.
        st_LanSearchInfo[] infos = Camera.SearchLAN();
        if (infos != null) {
            for (st_LanSearchInfo info : infos) {
                // trim drops chars at or below space, including trailing NUL bytes, so padding in
                // the UID buffer does not block the match with added cameras.
                String uid = new String(info.UID).trim();
                boolean added = false;
                for (CameraDevice camera : InitCamActivity.cameraDevices) {
                    if (uid.equalsIgnoreCase(camera.getUid())) {
                        added = true;
                        break;
                    }
                }
                // A UID the search returns twice is shown once; this check is case-sensitive,
                // unlike the check against added cameras.
                if (!added && !foundUids.contains(uid)) {
                    foundUids.add(uid);
                }
            }
        }
        adapter.notifyDataSetChanged();
        // The no-device text shows only when the filtered list is empty.
        noDeviceText.setVisibility(foundUids.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openAddDevice(String key, String uid) {
        Intent intent = new Intent(this, AddDeviceActivity.class);
        if (key != null) {
            intent.putExtra(key, uid);
        }
        intent.putExtra("dev_tmptype", deviceType);
        startActivityForResult(intent, REQUEST_ADD);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes foundUids directly, since the adapter shows that list in order.
        openAddDevice("apuid", foundUids.get(position));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSearch:
                search();
                break;
            case R.id.btnAddByUid:
                openAddDevice(null, null);
                break;
            case R.id.btnScanQr:
                try {
                    // Uses the public ZXing scan intent; if no app handles it, a toast is shown
                    // instead of letting the exception escape.
                    startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_SCAN);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getText(R.string.txt_no_scanner), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty replies from either request are ignored and leave this screen open.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_SCAN) {
            openAddDevice("SCAN_RESULT", data.getStringExtra("SCAN_RESULT"));
        } else if (requestCode == REQUEST_ADD) {
            // AddDeviceActivity's result Intent is passed on unchanged, so the home screen reads
            // the new device from it.
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
