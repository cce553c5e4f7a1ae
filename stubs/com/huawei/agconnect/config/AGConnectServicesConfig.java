// Stand-in for Huawei AGConnect's com.huawei.agconnect.config.AGConnectServicesConfig (not served).
// It reads values by "a/b" paths from the JSON its overlay stream gives; a missing file or key gives null.
package com.huawei.agconnect.config;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AGConnectServicesConfig {
    private static AGConnectServicesConfig instance;
    private LazyInputStream overlay;
    private JSONObject json;

    private AGConnectServicesConfig() {}

    /**
     * The context is ignored here, so no values exist until overlayWith; AGConnect instead reads
     * agconnect-services.json from the app's assets.
     */
    public static synchronized AGConnectServicesConfig fromContext(Context context) {
        if (instance == null) {
            instance = new AGConnectServicesConfig();
        }
        return instance;
    }

    public synchronized void overlayWith(LazyInputStream stream) {
        overlay = stream;
        json = null;
    }

    public synchronized String getString(String path) {
        if (json == null && overlay != null) {
            try (InputStream in = overlay.loadInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while (in != null && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                json = new JSONObject(out.toString("UTF-8"));
            } catch (Exception e) {
                json = new JSONObject();
            }
        }
        if (json == null) {
            return null;
        }
        String[] parts = path.split("/");
        JSONObject node = json;
        for (int i = 0; i < parts.length - 1 && node != null; i++) {
            node = node.optJSONObject(parts[i]);
        }
        return node == null ? null : node.optString(parts[parts.length - 1], null);
    }
}
