/*
 * An AsyncTask whose doInBackground runs on a background thread, fetches only urls[0] with 10 s
 * connect and read timeouts, and returns a Result. The finally block disconnects on both the
 * success and failure paths.
 */
package com.tutk.tutkpush;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** GETs one KPNS URL; the result holds the HTTP code and the body (-1 and the error text on failure). */
public final class MappingTask extends AsyncTask<String, Void, MappingTask.Result> {

    public static final class Result {
        private final int code;
        private final String message;

        Result(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    @Override
    protected Result doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream. That stream can be null,
            // which leaves the body empty, so a 404 still returns its code rather than -1.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                in.close();
            }
            // Bytes are gathered first and decoded once as UTF-8, so a multibyte character split
            // across 4096-byte reads stays intact.
            return new Result(code, body.toString(StandardCharsets.UTF_8.name()));
        } catch (Exception e) {
            AppLog.INSTANCE.error("MappingTask", "request failed: " + e);
            // String.valueOf turns a null message into the text "null", so getMessage never
            // returns null. An empty urls array also ends up here.
            return new Result(-1, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
