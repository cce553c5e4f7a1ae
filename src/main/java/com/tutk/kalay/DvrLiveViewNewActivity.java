/*
 * Looks up the camera by uuid and uid and finishes at once when none matches. Otherwise it
 * attaches the monitor and starts video and sound on the channel; onBackPressed() undoes this in
 * reverse order: sound, then show, then detach.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.kalay.camera.CameraDevice;

/**
 * Live view (video and sound) of one DVR channel, started by ChannelViewActivity with the
 * channel in "camera_channel". Back stops it and returns RESULT_OK.
 */
public class DvrLiveViewNewActivity extends Activity {

	private CameraDevice camera = null;
	private VideoMonitor videoMonitor = null;
	private int channel = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dvr_liveview);
		Bundle bundle = getIntent().getExtras();
		String devUuid = bundle.getString("dev_uuid", "");
		String devUid = bundle.getString("dev_uid", "");
		// Zero-based channel; the title shows it plus one, so channel 0 reads CH1.
		channel = bundle.getInt("camera_channel", 0);

		for (CameraDevice cam : InitCamActivity.cameraDevices) {
			if (devUuid.equalsIgnoreCase(cam.getUuid()) && devUid.equalsIgnoreCase(cam.getUid())) {
				camera = cam;
				break;
			}
		}
		if (camera == null) {
			finish();
			return;
		}

		((TextView) findViewById(R.id.txt_channel_title)).setText(
				bundle.getString("dev_nickname", "") + " CH" + (channel + 1));
		((TextView) findViewById(R.id.txt_conn_status)).setText(bundle.getString("conn_status", ""));
		videoMonitor = (VideoMonitor) findViewById(R.id.monitor);

		// Only nonzero channels get TK_start before attach and show.
		if (channel != 0) {
			camera.TK_start(channel);
		}
		videoMonitor.TK_attachCamera(camera, channel);
		camera.TK_startShow(channel, false, false, false);
		camera.TK_startSoundToPhone(channel, false);
	}

	@Override
	public void onBackPressed() {
		// camera is null only when onCreate() finished early, in which case nothing was started.
		if (camera != null) {
			camera.TK_stopSoundToPhone(channel);
			camera.TK_stopShow(channel);
			videoMonitor.TK_deattachCamera();
		}
		// RESULT_OK is set on every back press, even when nothing was shown.
		setResult(RESULT_OK);
		finish();
	}
}
