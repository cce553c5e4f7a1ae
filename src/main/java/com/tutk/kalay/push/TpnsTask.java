package com.tutk.kalay.push;

import android.os.AsyncTask;

import com.tutk.utils.LogUtils;

import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Keeps the HTTPS hostname verifier for connections to the push server.
 */
public class TpnsTask extends AsyncTask<String, Void, String> {

    public interface TpnsCallback {
    }

    // For push server connections (setHostnameVerifier); other HTTPS keeps the platform default.
    static HostnameVerifier tpnsVerifier;

    static {
        // Push server verifier: accepts a host only if it is the host of the push server URL
        // and the platform verifier accepts its certificate for that host
        final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        tpnsVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                LogUtils.I("TPNSTask", "verify: hostname = " + hostname);
                // Both checks must pass: the host equals the push server host, ignoring case, and
                // the platform verifier accepts the certificate.
                return hostname != null
                        && hostname.equalsIgnoreCase(tpnsHost())
                        && platformVerifier.verify(hostname, session);
            }
        };
    }

    /**
     * Returns null for a malformed URL. Then equalsIgnoreCase fails and every host is rejected.
     */
    private static String tpnsHost() {
        try {
            return new URI(PushNotifier.tpnsUrl).getHost();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public static void register(TpnsCallback callback) {
    }

    @Override
    protected String doInBackground(String... strings) {
        throw new AbstractMethodError();
    }
}
