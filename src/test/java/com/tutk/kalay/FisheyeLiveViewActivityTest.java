/*
 * Robolectric test that opens FisheyeLiveViewActivity with the intent the home screen builds for a
 * fisheye row. The system's surface and GL thread steps are called by hand: surfaceCreated, then
 * the private KIRender's onSurfaceChanged and onDrawFrame. The test waits until ProfileStore holds
 * a 320x180 profile for the UID, then switches to panorama and takes one snapshot. It presses back
 * and tears down the surface, and checks that the mode is kept per UID in shared preferences.
 * ChannelViewActivityTest supplies openFromHome, waitFor and the cleanup.
 */
package com.tutk.kalay;

import static com.tutk.kalay.ChannelViewActivityTest.openFromHome;
import static com.tutk.kalay.ChannelViewActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.ruidemi.xgafcm.R;
import com.tutk.kalay.dewarp.DewarpView;
import com.tutk.kalay.dewarp.ProfileStore;
import com.tutk.module.kidewarp.KIDewarp.KIDewarpMode;
import com.tutk.module.kidewarp.KIRender;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/** The fisheye view, opened from the home screen by a tap on a fisheye row. */
@RunWith(RobolectricTestRunner.class)
public class FisheyeLiveViewActivityTest {

    /**
     * The same UID string is checked as the OriginallyUID extra, as the prefix of the snapshot
     * file name, and in the preferences file name "dewarp" + UID.
     */
    private static final String FISHEYE = "STANDINFISHEYE000004";

    @After
    public void tearDown() {
        ChannelViewActivityTest.cleanUp();
    }

    @Test
    public void showsTheFramesDewarpedTakesAModeCapturesAndKeepsTheViewState() throws Exception {
        Intent intent = openFromHome(FISHEYE, 3, "admin123", null, FisheyeLiveViewActivity.class);
        assertEquals(FISHEYE, intent.getStringExtra("OriginallyUID"));
        FisheyeLiveViewActivity a = Robolectric.buildActivity(FisheyeLiveViewActivity.class, intent).setup().get();
        DewarpView view = a.findViewById(R.id.dewarp_view);
        // The system's part, which Robolectric leaves out: the surface appears and the GL thread draws.
        view.surfaceCreated(view.getHolder());
        // The renderer is a private field of DewarpView, so it is read by reflection; that lets
        // the test make the GL callbacks the system would make.
        Field f = DewarpView.class.getDeclaredField("renderer");
        f.setAccessible(true);
        KIRender renderer = (KIRender) f.get(view);
        renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        waitFor(() -> ProfileStore.load(a, FISHEYE, 320, 180) != null); // the camera's frames reach the view

        a.findViewById(R.id.btn_pano).performClick();
        assertEquals(KIDewarpMode.KIDewarp_Pano, view.getMode());

        a.findViewById(R.id.btn_snapshot).performClick();
        // A GL10 proxy whose every call returns null lets one frame be drawn without a GL context.
        // The frame is drawn after the snapshot click, and the test then waits for exactly one
        // file in the app's pictures folder.
        renderer.onDrawFrame((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (p, m, args) -> null));
        File dir = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        waitFor(() -> dir.list().length == 1);
        assertTrue(dir.list()[0].startsWith(FISHEYE));

        a.onBackPressed();
        // The mode preference is read only after the surface is destroyed. The -1 default makes a
        // missing key fail rather than match an ordinal.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        view.surfaceDestroyed(view.getHolder());
        assertEquals(KIDewarpMode.KIDewarp_Pano.ordinal(), a.getSharedPreferences("dewarp" + FISHEYE, 0).getInt("mode_int", -1));
    }
}
