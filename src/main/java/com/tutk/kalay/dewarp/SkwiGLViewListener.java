/*
 * Single-method callback interface with no arguments.
 */
package com.tutk.kalay.dewarp;

/**
 * Told when the dewarp view is tapped once.
 */
public interface SkwiGLViewListener {
    void OnClick();
}
