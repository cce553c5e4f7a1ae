package com.tutk.tutkpush;

/** Build constants of the push library; this build is the aarUs flavor (FCM). */
public final class BuildConfig {
    public static final String FLAVOR = "aarUs";

    private BuildConfig() {}
}
