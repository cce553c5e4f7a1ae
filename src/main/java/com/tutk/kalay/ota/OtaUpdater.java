/*
 * Builds a firmware-update query URL from product id, version and region, choosing the debug or
 * the normal base, and hands it with the callback to the shared OtaClient.
 */
package com.tutk.kalay.ota;

import android.content.Context;

import com.tutk.kalay.network.OtaClient;

public class OtaUpdater {
    // Firmware-update service; tries and tests point these at a local server.
    public static String otaUrl = "https://ota.example/ota/GET/i/";
    public static String otaDebugUrl = "https://stg-ota.example/ota/GET/i/";

    public static void checkOtaUpdate(Context context, String pid, String version, String region, boolean useDebug, OtaClient.OtaCallback callback) {
        String url;
        if (useDebug) {
            // Parts are appended without escaping; for example pid "P1", version "1.0", region
            // "US" gives the debug base followed by "P1/1.0/US".
            url = otaDebugUrl + pid + "/" + version + "/" + region;
        } else {
            url = otaUrl + pid + "/" + version + "/" + region;
        }
        OtaClient.getInstance(context).request(url, callback);
    }
}
