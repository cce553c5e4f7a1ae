package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ruidemi.xgafcm.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SetWiFiActivityTest extends SettingsTestBase {

    @After
    public void tearDown() {
        SetWiFiActivity.wifiSetSuccess = false;
        SetWiFiActivity.savedDevUid = null;
        SetWiFiActivity.savedDevNickname = null;
    }

    private SetWiFiActivity open() {
        return start(SetWiFiActivity.class, liveViewIntent(SetWiFiActivity.class));
    }

    private void sendAndReturnHome(SetWiFiActivity a, ListView list, int pick, String ssid) throws Exception {
        shadowOf(list).performItemClick(pick);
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
        assertEquals(Arrays.asList("Home-2.4G", "Office", "Guest"),
                Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1), list.getAdapter().getItem(2)));
        assertTrue(a.findViewById(R.id.btn_refreshWifi).isEnabled());
        EditText pw = a.findViewById(R.id.edtPW);
        a.findViewById(R.id.btnSeePW).performClick();
        assertTrue(pw.getTransformationMethod() instanceof PasswordTransformationMethod);
        a.findViewById(R.id.btnSeePW).performClick();
        assertFalse(pw.getTransformationMethod() instanceof PasswordTransformationMethod);
        sendAndReturnHome(a, list, 1, "Office");
        assertFalse(SetWiFiActivity.wifiSetSuccess);
    }

    @Test
    public void onTheCamerasHotspotListsThePhonesScanAndLeavesThePushBindingToHome() throws Exception {
        camera(PLAIN, 0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("STCAM_0001");
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Flat", "00:00:00:00:00:01", "[WPA2-PSK-CCMP]", -40, 2437),
                ShadowScanResult.newInstance("Flat5G", "00:00:00:00:00:02", "[WPA2-PSK-CCMP]", -40, 5180),
                ShadowScanResult.newInstance("COLAC_123456", "00:00:00:00:00:03", "[ESS]", -30, 2412)));
        SetWiFiActivity a = open();
        ListView list = a.findViewById(R.id.lvWiFi);
        assertEquals(1, list.getAdapter().getCount());
        sendAndReturnHome(a, list, 0, "Flat");
        assertTrue(SetWiFiActivity.wifiSetSuccess);
        assertEquals(PLAIN, SetWiFiActivity.savedDevUid);
    }

    @Test
    public void emptyNameIsRefusedEmptyPasswordAsksFirstAndNoAnswerTimesOut() throws Exception {
        camera(OFFLINE, 0);
        SetWiFiActivity a = open();
        View loading = a.findViewById(R.id.layout_loading);
        a.findViewById(R.id.btn_WifiCon).performClick();
        assertEquals(app.getString(R.string.txt_select_Wifi), latestDialogText());
        assertEquals(View.GONE, loading.getVisibility());

        ((EditText) a.findViewById(R.id.edtSSID)).setText("Lab");
        a.findViewById(R.id.btn_WifiCon).performClick();
        assertEquals(app.getString(R.string.txtWifiPasswordInNeed), latestDialogText());
        click(ShadowDialog.getLatestDialog(), R.id.btnPositive);
        assertEquals(View.GONE, loading.getVisibility());
        a.findViewById(R.id.btn_WifiCon).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btnNegative);
        assertEquals(View.VISIBLE, loading.getVisibility());
        until(() -> loading.getVisibility() == View.GONE, 20000);
        assertEquals(app.getString(R.string.txtTimeout), latestDialogText());
        assertFalse(a.isFinishing());
    }
}
