/*
 * A process-wide singleton that performs plain HTTP GETs. Each request starts its own thread,
 * reads the whole body into memory, and posts either the text or a failure to the main thread
 * through one shared Handler. When requests overlap, their callbacks may arrive in any order.
 */
package com.tutk.kalay.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tutk.kalay.push.PushListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's client for the firmware-update service: request() fetches a URL on a background thread
 * and hands the body (or the failure) to the callback on the main thread.
 */
public class OtaClient {
    private static OtaClient instance;

    private final List<PushListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OtaClient(Context context) {
    }

    public static synchronized OtaClient getInstance(Context context) {
        // Declared synchronized, so two threads asking at the same moment still get a single
        // instance.
        if (instance == null) instance = new OtaClient(context.getApplicationContext());
        return instance;
    }

    public void addListener(PushListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void request(final String url, final OtaCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Connecting and reading each give up after 10 seconds, which lands in the
                    // catch below with code -1.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    final int code = conn.getResponseCode();
                    // Any status other than 200, including 204, is reported as the failure code.
                    if (code != HttpURLConnection.HTTP_OK) {
                        conn.disconnect();
                        fail(callback, code, "HTTP " + code);
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    in.close();
                    conn.disconnect();
                    // Decoded as UTF-8, whatever charset the server names.
                    final String body = out.toString("UTF-8");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(body);
                        }
                    });
                } catch (Exception e) {
                    // Malformed URLs and network errors end up here; the message is the
                    // exception's toString.
                    fail(callback, -1, String.valueOf(e));
                }
            }
        }).start();
    }

    /**
     * Posts to the main looper, so onFailure runs on the UI thread just as onSuccess does.
     */
    private void fail(final OtaCallback callback, final int code, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(code, msg);
            }
        });
    }

    /**
     * onFailure gets the HTTP status, or -1 when no answer came.
     */
    public interface OtaCallback {
        void onSuccess(String json);

        void onFailure(int code, String msg);
    }
}
