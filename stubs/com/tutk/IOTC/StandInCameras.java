// Part of the camera SDK stand-in: the in-process stand-in cameras, read once from the settings file
// standin-cameras.txt (stubs/, on the class path). Camera.SearchLAN lists them and TK_connect looks
// them up by UID.
package com.tutk.IOTC;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInCameras {
    private static Map<String, StandInCamera> cameras;

    public static synchronized List<StandInCamera> all() {
        if (cameras == null) load();
        return new ArrayList<>(cameras.values());
    }

    public static synchronized StandInCamera find(String uid) {
        if (cameras == null) load();
        return uid == null ? null : cameras.get(uid.trim().toUpperCase());
    }

    private static void load() {
        cameras = new LinkedHashMap<>();
        try (InputStream in = StandInCameras.class.getResourceAsStream("/standin-cameras.txt")) {
            if (in == null) return;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\s+", 6);
                StandInCamera camera = new StandInCamera(f[0].toUpperCase(), f[1], StandInCamera.typeOf(f[2]),
                        Integer.parseInt(f[3]), !f[4].equalsIgnoreCase("offline"), f.length > 5 ? f[5] : f[0]);
                cameras.put(camera.uid, camera);
            }
        } catch (IOException e) {
            // no stand-in cameras
        }
    }
}
