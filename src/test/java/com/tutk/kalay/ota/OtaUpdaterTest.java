/*
 * Runs an update check against a local OtaServer, whose URL replaces OtaUpdater's static otaUrl.
 * It polls the main looper until the callback answers, then feeds the reported version into an
 * UpgradeDialog and checks what the dialog shows. The server is stopped in a finally block, before
 * the answer is parsed, so a failing check never leaves it running.
 */
package com.tutk.kalay.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.example.ota.OtaServer;
import com.ruidemi.xgafcm.R;
import com.tutk.kalay.dialog.UpgradeDialog;
import com.tutk.kalay.network.OtaClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtaUpdaterTest {
    @Test
    public void checkFindsNewerFirmwareAndUpgradeDialogShowsIt() throws Exception {
        OtaServer server = new OtaServer();
        OtaUpdater.otaUrl = server.start();
        final String[] answer = new String[2];
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            // Sends version 1.0.0; the server is expected to report 1.2.0 as newer.
            OtaUpdater.checkOtaUpdate(activity, "STANDINPLAIN", "1.0.0", "CN", false, new OtaClient.OtaCallback() {
                @Override
                public void onSuccess(String json) {
                    answer[0] = json;
                }

                @Override
                public void onFailure(int code, String msg) {
                    answer[1] = code + " " + msg;
                }
            });
            // Runs up to 100 rounds of 50 ms, about 5 s, and stops once either callback has filled
            // its slot; after a failure answer[0] stays null and the JSON parse below throws.
            for (int i = 0; i < 100 && answer[0] == null && answer[1] == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.stop();
        }
        JSONObject json = new JSONObject(answer[0]);
        assertTrue(json.getBoolean("update"));
        assertEquals("1.2.0", json.getString("version"));

        UpgradeDialog dialog = new UpgradeDialog(activity);
        dialog.show();
        dialog.setStatus(json.getString("version"));
        dialog.setCountdown("60");
        // An empty countdown leaves the earlier "60" on screen, as the last assertion checks.
        dialog.setCountdown("");
        assertEquals("1.2.0", ((TextView) dialog.findViewById(R.id.tv_status)).getText().toString());
        assertEquals("60", ((TextView) dialog.findViewById(R.id.tv_countdown)).getText().toString());
    }
}
