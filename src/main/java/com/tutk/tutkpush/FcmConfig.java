/*
 * Immutable: the three values are set once in the constructor and only read back through getters.
 * The icon and colour are resource ids to resolve, not image or colour values.
 */
package com.tutk.tutkpush;

/** Styling of FCM notifications: small icon (drawable id), colour (colour id), one notification per push. */
public final class FcmConfig {
    private final int icon;
    private final int color;
    private final boolean multipleNotify;

    public FcmConfig(int icon, int color, boolean multipleNotify) {
        this.icon = icon;
        this.color = color;
        this.multipleNotify = multipleNotify;
    }

    public int getIcon() {
        return icon;
    }

    public int getColor() {
        return color;
    }

    public boolean getMultipleNotify() {
        return multipleNotify;
    }
}
