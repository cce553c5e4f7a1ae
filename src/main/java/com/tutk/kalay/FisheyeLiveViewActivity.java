/*
 * Shows a fisheye camera's live video dewarped on screen and saves snapshots of it. onCreate finds
 * the camera by uuid and uid and quits if none matches. It then sets up DewarpView for this
 * device, registers frameListener, reconnects the channel if it is down and starts the show. Each
 * frame for this camera and channel goes to the view; a snapshot request is served by
 * captureCallback, which writes a PNG and posts a toast. DewarpView is paused and resumed with the
 * activity, and Back stops the show and unregisters before finishing.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.dewarp.DewarpView;
import com.tutk.kalay.dewarp.SkwiGLViewListener;
import com.tutk.module.kidewarp.KIDewarp;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Live view of a fisheye camera through DewarpView: the sphere/pano/flat buttons pick the mode,
 * the view takes drags, pinches and double taps, the snapshot button captures the dewarped view.
 * The view state is kept per device. Back returns RESULT_OK.
 */
public class FisheyeLiveViewActivity extends Activity implements View.OnClickListener {

	private CameraDevice camera = null;
	private DewarpView dewarpView;
	private View controls;
	/**
	 * AV channel taken from extra camera_channel; frames from other channels of the same camera
	 * are ignored.
	 */
	private int channel = 0;
	private String devUid;

	private final InterfaceCtrl.SimpleIRegisterIOTCListener frameListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
		@Override
		public void receiveFrameData(Camera cam, int avChannel, Bitmap bitmap) {
			if (cam == camera && avChannel == channel) {
				dewarpView.setBitmap(bitmap);
			}
		}
	};

	private final BitmapCallback captureCallback = new BitmapCallback() {
		@Override
		public void onCaptured(Bitmap bitmap, boolean mirror) {
			File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			// The name is the uid, an underscore and the milliseconds since the epoch, so captures
			// taken in different milliseconds never overwrite each other.
			final File file = new File(dir, devUid + "_" + System.currentTimeMillis() + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Exception e) {
				// On a write failure the method returns without showing a toast.
				return;
			}
			// The toast is posted through runOnUiThread, so it is shown on the UI thread whatever
			// thread calls onCaptured.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(FisheyeLiveViewActivity.this,
							getString(R.string.txt_snapshot_saved) + " " + file.getName(), Toast.LENGTH_SHORT).show();
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fisheye_liveview);
		Bundle bundle = getIntent().getExtras();
		String devUuid = bundle.getString("dev_uuid", "");
		devUid = bundle.getString("dev_uid", "");
		channel = bundle.getInt("camera_channel", 0);
		for (CameraDevice cam : InitCamActivity.cameraDevices) {
			if (devUuid.equalsIgnoreCase(cam.getUuid()) && devUid.equalsIgnoreCase(cam.getUid())) {
				camera = cam;
				break;
			}
		}
		// Without a matching camera the screen closes before any view or listener is set up, which
		// is why onResume, onPause and onBackPressed check for null.
		if (camera == null) {
			finish();
			return;
		}

		((TextView) findViewById(R.id.txt_title)).setText(bundle.getString("dev_nickname", ""));
		controls = findViewById(R.id.layout_controls);
		findViewById(R.id.btn_sphere).setOnClickListener(this);
		findViewById(R.id.btn_pano).setOnClickListener(this);
		findViewById(R.id.btn_flat).setOnClickListener(this);
		findViewById(R.id.btn_snapshot).setOnClickListener(this);

		dewarpView = (DewarpView) findViewById(R.id.dewarp_view);
		dewarpView.setDevice(devUid);
		dewarpView.loadPreferences();
		dewarpView.setCallback(captureCallback);
		dewarpView.setSkwiGLViewListener(new SkwiGLViewListener() {
			@Override
			public void OnClick() {
				// A tap on the view toggles the control bar between shown and gone.
				controls.setVisibility(controls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});

		camera.TK_registerIOTCListener(frameListener);
		// An unconnected channel gets a full restart: disconnect, then connect with the view
		// account and password from the extras. The channel is then started with 1 when this uid's
		// auth_token pref is true, else 0.
		if (!camera.TK_isChannelConnected(channel)) {
			camera.TK_disconnect();
			camera.TK_connect(devUid, bundle.getString("view_acc", ""), bundle.getString("view_pwd", ""));
			camera.TK_start(channel, (Boolean) Prefs.get(this, devUid + "_auth_token", false) ? 1 : 0);
		}
		camera.TK_startShow(channel, false, true, false);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_sphere) {
			dewarpView.setMode(KIDewarp.KIDewarpMode.KIDewarp_Sphere);
		} else if (id == R.id.btn_pano) {
			dewarpView.setMode(KIDewarp.KIDewarpMode.KIDewarp_Pano);
		} else if (id == R.id.btn_flat) {
			dewarpView.setMode(KIDewarp.KIDewarpMode.KIDewarp_Flat);
		} else if (id == R.id.btn_snapshot) {
			// The capture flag is set first and a render is requested after it, so the render that
			// follows can serve the capture.
			dewarpView.requestCapture(false);
			dewarpView.requestRender();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (dewarpView != null) {
			dewarpView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (dewarpView != null) {
			dewarpView.onPause();
		}
	}

	@Override
	public void onBackPressed() {
		if (camera != null) {
			// Stops the show and removes the listener before finishing, so no more frames reach
			// dewarpView.
			camera.TK_stopShow(channel);
			camera.TK_unregisterIOTCListener(frameListener);
		}
		setResult(RESULT_OK);
		finish();
	}
}
