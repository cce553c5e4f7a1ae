package com.tutk.module.kidewarp;

/**
 * Stand-in for the dewarping library's camera profile (com.tutk.module.kidewarp, not served):
 * where the fisheye circle lies in the frame, in frame pixels.
 */
public class CamProfile {
    public float centerX;
    public float centerY;
    public float radius;

    public CamProfile() {
    }

    public CamProfile(float centerX, float centerY, float radius) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
    }
}
