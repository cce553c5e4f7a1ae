/*
 * Tests the Wi-Fi setup screen: it lists the camera's networks, sends the chosen one and returns
 * to the multi-view home. When the phone is on the camera's hotspot, it lists the phone's own scan
 * and saves statics for home to use. Other tests cover refusing an empty name, asking before an
 * empty password, a timeout with no answer, and a list request lost while the camera was away.
 * tearDown clears the statics a hotspot send sets and brings BELL back online, because one test
 * takes it offline.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.StandInCameras;
import com.tutk.IOTC.camera.InterfaceCtrl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SetWiFiActivityTest extends SettingsTestBase {

    @After
    public void tearDown() {
        SetWiFiActivity.wifiSetSuccess = false;
        SetWiFiActivity.savedDevUid = null;
        SetWiFiActivity.savedDevNickname = null;
        // Put back even when the test that took BELL offline fails partway.
        StandInCameras.find(BELL).setOnline(true);
    }

    private SetWiFiActivity open() {
        return start(SetWiFiActivity.class, liveViewIntent(SetWiFiActivity.class));
    }

    /**
     * A negative pick skips the list tap, so the test checks the name already left in the field. A
     * send finishes the screen with a "Wi-Fi set" toast and starts NewMultiViewActivity with
     * needsRefresh set.
     */
    private void sendAndReturnHome(SetWiFiActivity a, ListView list, int pick, String ssid) throws Exception {
        if (pick >= 0) shadowOf(list).performItemClick(pick);
        assertEquals(ssid, ((EditText) a.findViewById(R.id.edtSSID)).getText().toString());
        ((EditText) a.findViewById(R.id.edtPW)).setText("secret123");
        a.findViewById(R.id.btn_WifiCon).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_loading).getVisibility());
        until(a::isFinishing, 1000);
        assertEquals("Wi-Fi set", ShadowToast.getTextOfLatestToast());
        started(a, NewMultiViewActivity.class);
        assertTrue(NewMultiViewActivity.needsRefresh);
    }

    @Test
    public void listsTheCamerasNetworksSendsThePickAndReturnsHome() throws Exception {
        camera(PLAIN, 0);
        SetWiFiActivity a = open();
        ListView list = a.findViewById(R.id.lvWiFi);
        until(() -> list.getAdapter() != null);
        // The list keeps the order in which the camera sent the networks.
        assertEquals(Arrays.asList("Home-2.4G", "Office", "Guest"),
                Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1), list.getAdapter().getItem(2)));
        assertTrue(a.findViewById(R.id.btn_refreshWifi).isEnabled());
        EditText pw = a.findViewById(R.id.edtPW);
        // Each tap of the eye button switches the password field between hidden and shown.
        a.findViewById(R.id.btnSeePW).performClick();
        assertTrue(pw.getTransformationMethod() instanceof PasswordTransformationMethod);
        a.findViewById(R.id.btnSeePW).performClick();
        assertFalse(pw.getTransformationMethod() instanceof PasswordTransformationMethod);
        sendAndReturnHome(a, list, 1, "Office");
        // A send outside hotspot mode leaves wifiSetSuccess false.
        assertFalse(SetWiFiActivity.wifiSetSuccess);
    }

    @Test
    public void onTheCamerasHotspotListsThePhonesScanAndLeavesThePushBindingToHome() throws Exception {
        camera(PLAIN, 0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // With the phone on this network, the screen lists the phone's scan results instead of
        // asking the camera.
        shadowOf(info).setSSID("STCAM_0001");
        shadowOf(wifi).setConnectionInfo(info);
        String longest = "Flat-named-with-all-32-bytes-max"; // no room left for a terminator
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Flat", "00:00:00:00:00:01", "[WPA2-PSK-CCMP]", -40, 2437),
                ShadowScanResult.newInstance(longest, "00:00:00:00:00:04", "[WPA2-PSK-CCMP]", -50, 2462),
                ShadowScanResult.newInstance("Flat5G", "00:00:00:00:00:02", "[WPA2-PSK-CCMP]", -40, 5180),
                ShadowScanResult.newInstance("COLAC_123456", "00:00:00:00:00:03", "[ESS]", -30, 2412)));
        SetWiFiActivity a = open();
        ListView list = a.findViewById(R.id.lvWiFi);
        // Of the four results only two are listed: the 5180 MHz network and COLAC_123456 are left
        // out, and the 32-character name is kept in full.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(longest, list.getAdapter().getItem(1));
        // a pick, then a refresh to a shorter list: connect sends the name left in the field
        shadowOf(list).performItemClick(1);
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Flat", "00:00:00:00:00:01", "[WPA2-PSK-CCMP]", -40, 2437)));
        a.findViewById(R.id.btn_refreshWifi).performClick();
        // Three seconds of looper time lets the refresh's delayed work finish before the new count
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, list.getAdapter().getCount());
        // The field still holds the earlier pick even though the refreshed list no longer has it,
        // and that name is what gets sent.
        sendAndReturnHome(a, list, -1, longest);
        assertTrue(SetWiFiActivity.wifiSetSuccess);
        // The hotspot path records success and the camera's uid for the home screen.
        assertEquals(PLAIN, SetWiFiActivity.savedDevUid);
    }

    @Test
    public void emptyNameIsRefusedEmptyPasswordAsksFirstAndNoAnswerTimesOut() throws Exception {
        camera(OFFLINE, 0);
        SetWiFiActivity a = open();
        View loading = a.findViewById(R.id.layout_loading);
        // With no name, a dialog asks for a network and nothing is sent, so the overlay stays
        // hidden.
        a.findViewById(R.id.btn_WifiCon).performClick();
        assertEquals(app.getString(R.string.txt_select_Wifi), latestDialogText());
        assertEquals(View.GONE, loading.getVisibility());

        ((EditText) a.findViewById(R.id.edtSSID)).setText("Lab");
        a.findViewById(R.id.btn_WifiCon).performClick();
        assertEquals(app.getString(R.string.txtWifiPasswordInNeed), latestDialogText());
        // The positive button on the empty-password prompt sends nothing; pressing connect again
        // and then the negative button does send.
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        assertEquals(View.GONE, loading.getVisibility());
        a.findViewById(R.id.btn_WifiCon).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btnNegative);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The offline camera never answers: the overlay hides, a timeout dialog shows, and the
        // screen stays open.
        until(() -> loading.getVisibility() == View.GONE, 20000);
        assertEquals(app.getString(R.string.txtTimeout), latestDialogText());
        assertFalse(a.isFinishing());
    }

    @Test
    public void refreshAsksTheCameraAgainWhenItsFirstListWasLostAndLeavingUnregisters() throws Exception {
        camera(BELL, 1); // its Wi-Fi is left as it came, so the list marks one network current
        int[] timeouts = {0};
        InterfaceCtrl.SimpleIRegisterIOTCListener probe = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
            @Override
            public void receiveSessionInfo(Camera c, int state) {
                if (state == Camera.CONNECTION_STATE_TIMEOUT) timeouts[0]++;
            }
        };
        cam.TK_registerIOTCListener(probe);
        // With the camera offline and disconnected, the list request the screen makes on opening
        // ends in a session timeout, which the probe counts.
        StandInCameras.find(BELL).setOnline(false);
        cam.TK_disconnect();
        ActivityController<SetWiFiActivity> screen = Robolectric.buildActivity(SetWiFiActivity.class, liveViewIntent(SetWiFiActivity.class)).setup();
        SetWiFiActivity a = screen.get();
        until(() -> timeouts[0] > 0); // the camera was away: the screen's list request is lost
        StandInCameras.find(BELL).setOnline(true);
        ((EditText) a.findViewById(R.id.edtSSID)).setText("Lab");
        ((EditText) a.findViewById(R.id.edtPW)).setText("secret123");
        // Sending with the camera back online re-enables refresh, and refresh then asks the camera
        // again for its three networks.
        a.findViewById(R.id.btn_WifiCon).performClick();
        until(() -> a.findViewById(R.id.btn_refreshWifi).isEnabled(), 20000);
        a.findViewById(R.id.btn_refreshWifi).performClick();
        ListView list = a.findViewById(R.id.lvWiFi);
        until(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        screen.pause().stop().destroy();
        // Only the probe is left after the screen is destroyed, so the screen removed the
        // listeners it registered.
        assertEquals(Collections.singletonList(probe), cam.getSimpleIOTCListeners());
    }
}
