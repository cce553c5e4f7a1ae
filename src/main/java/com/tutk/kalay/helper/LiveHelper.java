package com.tutk.kalay.helper;

/**
 * Held by the live view; it has no member the app calls yet.
 */
public class LiveHelper {
}
