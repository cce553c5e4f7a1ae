// Stand-in for the KPNS push-mapping service (/tpns), which can't be reached here: a JDK HttpServer on
// 127.0.0.1 and a free port. cmd=client registers a phone (appid + udid, with os and token), cmd=mapping
// maps a device uid to a registered phone (keeping its customized_payload), cmd=rm_mapping removes that
// mapping; each answers 200 "OK" from the kept state, or an error code and reason.
package com.example.kpns;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class KpnsServer {
    private HttpServer server;
    // appid/udid -> token
    private final Map<String, String> registrations = new HashMap<>();
    // uid -> appid/udid of each phone it is mapped to
    private final Map<String, Set<String>> mappings = new HashMap<>();
    // uid -> customized_payload of its latest mapping
    private final Map<String, String> payloads = new HashMap<>();

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tpns", this::handle);
        server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Set<String> tokens() {
        return new HashSet<>(registrations.values());
    }

    public synchronized Set<String> mappedUids() {
        return new HashSet<>(mappings.keySet());
    }

    public synchronized String payload(String uid) {
        return payloads.get(uid);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        // Each value is form-decoded, as a web server reads a query.
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String phone = query.get("appid") + "/" + query.get("udid");
        String uid = query.get("uid");
        String cmd = String.valueOf(query.get("cmd"));
        int code = 200;
        String body = "OK";
        if (isEmpty(query.get("appid")) || isEmpty(query.get("udid")) || isEmpty(query.get("os"))) {
            code = 400;
            body = "missing appid, udid or os";
        } else if (cmd.equals("client")) {
            if (isEmpty(query.get("token"))) {
                code = 400;
                body = "missing token";
            } else {
                registrations.put(phone, query.get("token"));
            }
        } else if (cmd.equals("mapping") || cmd.equals("rm_mapping")) {
            if (!registrations.containsKey(phone)) {
                code = 404;
                body = "client not registered";
            } else if (isEmpty(uid)) {
                code = 400;
                body = "missing uid";
            } else if (cmd.equals("mapping")) {
                mappings.computeIfAbsent(uid, k -> new HashSet<>()).add(phone);
                payloads.put(uid, query.get("customized_payload"));
            } else if (mappings.containsKey(uid) && mappings.get(uid).remove(phone)) {
                if (mappings.get(uid).isEmpty()) {
                    mappings.remove(uid);
                }
            } else {
                code = 404;
                body = "no mapping";
            }
        } else {
            code = 400;
            body = "unknown cmd";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
