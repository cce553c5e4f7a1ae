/*
 * Handles the ringing and answered states of a call screen for one camera. onCreate finds the
 * camera by uid alone, ignoring case, and sets its isInCall flag. answer attaches the VideoMonitor
 * and starts video and two-way sound once, guarded by isAnswered. hangUp undoes that in reverse
 * order and clears isInCall. hangUp runs on the hang-up button and again in onDestroy, so it must
 * stay harmless when called twice.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.kalay.camera.CameraDevice;

/**
 * A doorbell's incoming call, started by the home screen with the device's extras (dev_uid,
 * dev_nickname, camera_channel, ...). Answer shows the video and turns on sound and talk with
 * that camera; hang up stops them and ends the call.
 */
public class PhoneCallActivity extends Activity implements View.OnClickListener {
    private CameraDevice camera;
    private int channel;
    /**
     * Stops answer from running on a second tap, and tells hangUp whether there is anything to
     * stop.
     */
    private boolean isAnswered = false;
    private VideoMonitor videoMonitor;
    private Button answerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_call_activity);
        Bundle extras = getIntent().getExtras();
        String uid = extras == null ? "" : extras.getString("dev_uid", "");
        this.channel = extras == null ? 0 : extras.getInt("camera_channel", 0);
        for (CameraDevice item : InitCamActivity.cameraDevices) {
            if (item.getUid().equalsIgnoreCase(uid)) {
                this.camera = item;
                break;
            }
        }
        // the home screen starts no second call screen for a camera that is in a call
        if (this.camera != null) {
            this.camera.isInCall = true;
        }
        // Without dev_nickname the uid is shown as the caller name.
        String name = extras == null ? null : extras.getString("dev_nickname");
        ((TextView) findViewById(R.id.call_name)).setText(name == null ? uid : name);
        this.videoMonitor = (VideoMonitor) findViewById(R.id.call_monitor);
        this.answerButton = (Button) findViewById(R.id.btn_answer);
        this.answerButton.setOnClickListener(this);
        findViewById(R.id.btn_hangup).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_answer) {
            answer();
        } else if (v.getId() == R.id.btn_hangup) {
            hangUp();
            finish();
        }
    }

    private void answer() {
        if (this.camera == null || this.isAnswered) {
            return;
        }
        this.isAnswered = true;
        this.answerButton.setVisibility(View.GONE);
        this.videoMonitor.setVisibility(View.VISIBLE);
        this.videoMonitor.TK_attachCamera(this.camera, this.channel);
        this.camera.TK_startShow(this.channel, true, NewMultiViewActivity.codecUnavailable, false);
        this.camera.TK_startSoundToPhone(this.channel, true);
        this.camera.TK_startSoundToDevice(this.channel, true);
    }

    private void hangUp() {
        if (this.camera == null) {
            return;
        }
        if (this.isAnswered) {
            this.isAnswered = false;
            // Teardown runs in the reverse order of answer: talk, then listen, then video, then
            // detaching the monitor.
            this.camera.TK_stopSoundToDevice(this.channel);
            this.camera.TK_stopSoundToPhone(this.channel);
            this.camera.TK_stopShow(this.channel);
            this.videoMonitor.TK_deattachCamera();
        }
        // Cleared even when the call was never answered, so the home screen can ring this camera
        // again.
        this.camera.isInCall = false;
    }

    @Override
    protected void onDestroy() {
        // Covers leaving by Back or by the system; after a hang-up it only clears isInCall again,
        // since isAnswered is already false.
        hangUp();
        super.onDestroy();
    }
}
