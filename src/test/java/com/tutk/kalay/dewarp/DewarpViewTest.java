/*
 * Exercises DewarpView without a GL thread. open() builds a view for one device, loads its saved
 * state, creates the surface, and reaches the private renderer by reflection to give it a 1080 x
 * 1920 size, as the GL thread would. Touches are built as raw MotionEvents and fed to
 * onTouchEvent. saved() then destroys the surface, which writes the view's state into the "dewarp"
 * + device preferences, and the tests read mode, offsets, scale and the zoom flag from there.
 * Opening the same device again shows that this state is restored per device.
 */
package com.tutk.kalay.dewarp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.tutk.module.kidewarp.KIDewarp.KIDewarpMode;
import com.tutk.module.kidewarp.KIRender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/** DewarpView's rules: mode, drag, pinch, double tap, and the view state kept per device. */
@RunWith(RobolectricTestRunner.class)
public class DewarpViewTest {

    private Activity activity;
    private DewarpView view;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = open("UID1");
    }

    /** A view for the device whose surface exists (the GL thread would tell the renderer its size). */
    private DewarpView open(String device) throws Exception {
        // Each device gets a fresh view, so any earlier state can reach it only through that
        // device's preferences.
        DewarpView v = new DewarpView(activity, null);
        v.setDevice(device);
        v.loadPreferences();
        v.surfaceCreated(v.getHolder());
        Field f = DewarpView.class.getDeclaredField("renderer");
        f.setAccessible(true);
        ((KIRender) f.get(v)).onSurfaceChanged(null, 1080, 1920);
        return v;
    }

    private SharedPreferences saved(DewarpView v, String device) {
        // Destroying the surface is what writes the preferences read below, so checks on saved
        // values must come after this call.
        v.surfaceDestroyed(v.getHolder());
        return activity.getSharedPreferences("dewarp" + device, 0);
    }

    private static MotionEvent touch(int action, long time, float... xy) {
        // xy holds x, y pairs, one per pointer; pointer ids run 0 to n-1 in that order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time is 0 and event time is as given; meta and button state are 0, precision is 1,
        // and device id, edge flags, source and flags are all 0.
        return MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A slow drag (no fling) by (dx, dy). */
    private void drag(DewarpView v, float dx, float dy) {
        // Gaps of 1000 ms and then 2000 ms keep the velocity low, so lifting the finger ends the
        // drag without a fling.
        v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 300, 800));
        v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1000, 300 + dx, 800 + dy));
        v.onTouchEvent(touch(MotionEvent.ACTION_UP, 3000, 300 + dx, 800 + dy));
    }

    @Test
    public void modeWaitsForTheSurfaceAndIsKeptPerDevice() throws Exception {
        DewarpView notReady = new DewarpView(activity, null);
        notReady.setDevice("UID1");
        notReady.setMode(KIDewarpMode.KIDewarp_Pano);
        // Before surfaceCreated the request is dropped, and the default Sphere mode stays.
        assertEquals(KIDewarpMode.KIDewarp_Sphere, notReady.getMode());

        view.setMode(KIDewarpMode.KIDewarp_Pano);
        assertEquals(KIDewarpMode.KIDewarp_Pano, view.getMode());
        // The mode is stored as the enum's ordinal under mode_int.
        assertEquals(KIDewarpMode.KIDewarp_Pano.ordinal(), saved(view, "UID1").getInt("mode_int", -1));

        assertEquals(KIDewarpMode.KIDewarp_Pano, open("UID1").getMode());
        // A device with no saved state starts in Sphere.
        assertEquals(KIDewarpMode.KIDewarp_Sphere, open("UID2").getMode());
    }

    @Test
    public void dragPansBothWaysInSphereOnlySidewaysInPanoAndNotInFlat() throws Exception {
        drag(view, 540, 0);                 // half the width: 3 x 0.5
        drag(view, 0, -400);                // tilt stays at or above 0
        SharedPreferences p = saved(view, "UID1");
        assertEquals(1.5f, p.getFloat("offset_x_float", 0), 1e-4);
        assertEquals(0f, p.getFloat("offset_y_float", -1), 1e-4);

        DewarpView pano = open("UID3");
        pano.setMode(KIDewarpMode.KIDewarp_Pano);
        drag(pano, 540, 960);
        p = saved(pano, "UID3");
        // In Pano the same 540 px pans only 0.25, that is 0.5 per full width against Sphere's 3,
        // and the 960 px vertical part is dropped.
        assertEquals(0.25f, p.getFloat("offset_x_float", 0), 1e-4);
        assertEquals(0f, p.getFloat("offset_y_float", -1), 1e-4);

        DewarpView flat = open("UID4");
        flat.setMode(KIDewarpMode.KIDewarp_Flat);
        drag(flat, 540, 960);
        // Flat ignores drags entirely, so the offset stays at 0.
        assertEquals(0f, saved(flat, "UID4").getFloat("offset_x_float", -1), 1e-4);
    }

    @Test
    public void pinchScalesTapsClickAndDoubleTapZoomsToTheMaximum() throws Exception {
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 400, 800));
        // The second pointer goes down at index 1, encoded in the action bits; the fingers start
        // 200 px apart.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 400, 800, 600, 800));
        // The fingers spread to 400 px apart, twice the starting distance, so the scale reaches
        // 2.0.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 300, 800, 700, 800));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 30, 300, 800));
        assertEquals(2.0f, saved(view, "UID1").getFloat("scale_float", 0), 1e-4);

        DewarpView v = open("UID5");
        final int[] clicks = {0};
        v.setSkwiGLViewListener(new SkwiGLViewListener() {
            @Override
            public void OnClick() {
                clicks[0]++;
            }
        });
        v.setScaleMax(false);
        // Two taps 150 ms apart at the same spot form a double tap.
        v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 500, 500));
        v.onTouchEvent(touch(MotionEvent.ACTION_UP, 50, 500, 500));
        v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 500, 500));
        v.onTouchEvent(touch(MotionEvent.ACTION_UP, 200, 500, 500));
        // Idling delivers any posted tap callbacks before the count is checked; the pair of taps
        // must yield exactly one OnClick.
        ShadowLooper.idleMainLooper();
        assertEquals(1, clicks[0]);
        SharedPreferences p = saved(v, "UID5");
        // The double tap took the scale to 1.8 and switched zoom mode on.
        assertEquals(1.8f, p.getFloat("scale_float", 0), 1e-4);
        assertTrue(p.getBoolean("is_zoom_mode_boolean", false));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSnapshotAskedBeforeAnyFrameIsDropped() throws Exception {
        // Gives the view the same 1080 x 1920 size the renderer was told in open().
        view.layout(0, 0, 1080, 1920);
        Bitmap[] captured = {null};
        view.setCallback((bitmap, mirror) -> captured[0] = bitmap);
        view.requestCapture(false);
        Field f = DewarpView.class.getDeclaredField("renderer");
        f.setAccessible(true);
        ((KIRender) f.get(view)).onDrawFrame((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> null));
        assertNull(captured[0]);
    }
}
