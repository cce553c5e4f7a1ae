// Stand-in for the camera SDK's media frame (com.tutk.IOTC.AVFrame): one audio or video frame as the
// stand-in cameras send it. Audio flags: bit 0 stereo, bit 1 16-bit, bits 2-5 the sample-rate index.
package com.tutk.IOTC;

public class AVFrame {
    /** G.711 A-law, the audio codec the stand-in cameras send and FFmpeg's stand-in decodes. */
    public static final int MEDIA_CODEC_AUDIO_G711A = 138;
    /** The stand-in cameras' video payload: a solid frame (width, height, colour, counter). */
    public static final int MEDIA_CODEC_VIDEO_SOLID = 76;
    public static final int AUDIO_SAMPLE_8K = 0;
    private static final int[] SAMPLE_RATES = {8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000};

    public byte[] frmData;
    private final int codecId;
    private final int flags;

    public AVFrame(int codecId, int flags, byte[] data) {
        this.codecId = codecId;
        this.flags = flags;
        this.frmData = data;
    }

    public int getFrmSize() {
        return frmData == null ? 0 : frmData.length;
    }

    public int getCodecId() {
        return codecId;
    }

    public int getFlags() {
        return flags;
    }

    public static boolean MediaCodecSupportCheck(int codecId) {
        return codecId == MEDIA_CODEC_AUDIO_G711A;
    }

    public static int getSamplerate(int flags) {
        int index = (flags >> 2) & 0xF;
        return index < SAMPLE_RATES.length ? SAMPLE_RATES[index] : 8000;
    }
}
