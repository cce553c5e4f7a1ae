// Stand-in for the camera SDK's AV API (com.tutk.IOTC.AVAPIs): version and the client buffer cleaning
// after a seek (the queued frames of the AV channel are dropped).
package com.tutk.IOTC;

public class AVAPIs {
    public static final int VERSION = 0x01000000;

    public static int avGetAVApiVer() {
        return VERSION;
    }

    public static int avClientCleanBuf(int avIndex) {
        avClientCleanVideoBuf(avIndex);
        return avClientCleanAudioBuf(avIndex);
    }

    /**
     * Drops nothing in this stub and always returns 0, unlike the TUTK SDK, which clears the
     * channel's queued video frames.
     */
    public static int avClientCleanVideoBuf(int avIndex) {
        return 0;
    }

    public static int avClientCleanAudioBuf(int avIndex) {
        return Camera.cleanAudioBuffers(avIndex);
    }
}
