// Stand-in for the firmware-update (OTA) service, which can't be reached here: a JDK HttpServer on
// 127.0.0.1 and a free port answering GET /ota/GET/i/<pid>/<version>/<region> from a small list of
// firmware releases: the newest release for that product and region, and whether it is newer than <version>.
package com.example.ota;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class OtaServer {
    // pid, region, version
    private static final String[][] RELEASES = {
            {"STANDINPLAIN", "CN", "1.0.0"}, {"STANDINPLAIN", "CN", "1.2.0"},
            {"STANDINBELL", "CN", "2.0.1"}, {"STANDINPLAIN", "US", "1.1.0"},
    };
    private HttpServer server;

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ota/GET/i/", this::handle);
        server.start();
        return url();
    }

    /** The base the app appends <pid>/<version>/<region> to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ota/GET/i/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring("/ota/GET/i/".length()).split("/");
        int code = 200;
        String body;
        String latest = null;
        if (parts.length == 3) {
            for (String[] release : RELEASES) {
                if (release[0].equals(parts[0]) && release[1].equals(parts[2])
                        && (latest == null || compare(release[2], latest) > 0)) {
                    latest = release[2];
                }
            }
        }
        if (parts.length != 3) {
            code = 400;
            body = "{\"error\":\"expected <pid>/<version>/<region>\"}";
        } else if (latest == null) {
            code = 404;
            body = "{\"error\":\"unknown product\"}";
        } else {
            body = "{\"pid\":\"" + parts[0] + "\",\"version\":\"" + latest + "\",\"update\":"
                    + (compare(latest, parts[1]) > 0) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Compares dotted version numbers part by part; a part that is not a number counts as 0.
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
