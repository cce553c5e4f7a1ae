package com.tutk.module.kidewarp;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for the dewarping library (com.tutk.module.kidewarp, not served). It keeps the last
 * fisheye frame, the camera profile, the mode, scale and offsets, and maps the fisheye circle
 * (equidistant lens, 180 degrees) onto the view:
 * Sphere = a virtual pan/tilt camera (offset x = pan, offset y = tilt, in radians),
 * Pano = the 360 degree ring unrolled into a strip (offset x = rotation),
 * Flat = a fixed wide view straight along the lens axis.
 */
public class KIDewarp {

    public enum KIDewarpMode {
        KIDewarp_Sphere, KIDewarp_Pano, KIDewarp_Flat
    }

    public static final float MIN_SCALE = 0.5f;
    public static final float MAX_SCALE = 5.0f;

    private static final double HALF_PI = Math.PI / 2;
    private static final double TWO_PI = Math.PI * 2;

    private static CamProfile profile;
    private static int[] frame;
    private static int frameWidth, frameHeight;
    private static int mode = 0;
    private static float scale = 1.f;
    private static float offsetX = 0.f, offsetY = 0.f;

    /** Finds the bright fisheye circle: the box of the pixels brighter than a dark border. */
    public static void adjustCenter(Bitmap bitmap, CamProfile camProfile) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                if (Color.red(c) + Color.green(c) + Color.blue(c) > 48) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        if (maxX < 0) {
            camProfile.centerX = w / 2.f;
            camProfile.centerY = h / 2.f;
            camProfile.radius = Math.min(w, h) / 2.f;
        } else {
            camProfile.centerX = (minX + maxX + 1) / 2.f;
            camProfile.centerY = (minY + maxY + 1) / 2.f;
            camProfile.radius = Math.max(maxX - minX + 1, maxY - minY + 1) / 2.f;
        }
    }

    public static synchronized void setCamProfile(CamProfile camProfile) {
        profile = camProfile;
    }

    /** Copies the frame's pixels, so the caller may recycle the bitmap afterwards. */
    public static synchronized void updateFrame(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return;
        frameWidth = bitmap.getWidth();
        frameHeight = bitmap.getHeight();
        if (frame == null || frame.length != frameWidth * frameHeight) frame = new int[frameWidth * frameHeight];
        bitmap.getPixels(frame, 0, frameWidth, 0, 0, frameWidth, frameHeight);
    }

    public static synchronized void setMode(int m) {
        mode = Math.max(0, Math.min(m, KIDewarpMode.values().length - 1));
    }

    /** Returns the scale applied, kept within MIN_SCALE..MAX_SCALE. */
    public static synchronized float setScale(float s) {
        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, s));
        return scale;
    }

    /** Returns the offsets applied: x wraps into 0..2pi, y (tilt) stays within 0..pi/2. */
    public static synchronized float[] offsetFrame(float x, float y) {
        offsetX = (float) (((x % TWO_PI) + TWO_PI) % TWO_PI);
        offsetY = (float) Math.max(0, Math.min(HALF_PI, y));
        return new float[]{offsetX, offsetY};
    }

    /** The dewarped view (width x height) of the last frame, or null before a frame. */
    public static synchronized Bitmap render(int width, int height) {
        if (frame == null || width <= 0 || height <= 0) return null;
        CamProfile p = profile != null ? profile
                : new CamProfile(frameWidth / 2.f, frameHeight / 2.f, Math.min(frameWidth, frameHeight) / 2.f);
        int[] out = new int[width * height];
        double aspect = (double) width / height;
        double fov = (mode == KIDewarpMode.KIDewarp_Flat.ordinal() ? Math.toRadians(120) : HALF_PI) / scale;
        double t = Math.tan(Math.min(fov, Math.toRadians(170)) / 2);
        double pan = mode == KIDewarpMode.KIDewarp_Flat.ordinal() ? 0 : offsetX;
        double tilt = mode == KIDewarpMode.KIDewarp_Sphere.ordinal() ? offsetY : 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                double u = (i + 0.5) / width, v = (j + 0.5) / height;
                double theta, phi;
                if (mode == KIDewarpMode.KIDewarp_Pano.ordinal()) {
                    // columns go round the circle, rows from the rim (top) towards the centre
                    u = 0.5 + (u - 0.5) / scale;
                    phi = pan + TWO_PI * u;
                    theta = HALF_PI * (1 - v / scale);
                } else {
                    // a ray of a pinhole camera looking along the lens axis, tilted, then panned
                    double dx = (2 * u - 1) * t * aspect, dy = (2 * v - 1) * t, dz = 1;
                    double cy = Math.cos(tilt), sy = Math.sin(tilt);
                    double ry = dy * cy + dz * sy, rz = -dy * sy + dz * cy;
                    double n = Math.sqrt(dx * dx + ry * ry + rz * rz);
                    theta = Math.acos(rz / n);
                    phi = Math.atan2(ry, dx) + pan;
                }
                double r = p.radius * theta / HALF_PI;
                int srcX = (int) Math.floor(p.centerX + r * Math.cos(phi));
                int srcY = (int) Math.floor(p.centerY + r * Math.sin(phi));
                out[j * width + i] = (srcX >= 0 && srcY >= 0 && srcX < frameWidth && srcY < frameHeight && theta >= 0 && theta <= HALF_PI)
                        ? frame[srcY * frameWidth + srcX] : Color.BLACK;
            }
        }
        return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
    }
}
