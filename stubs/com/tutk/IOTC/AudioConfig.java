// Stand-in for the camera SDK's audio settings (com.tutk.IOTC.AudioConfig): the decoder set-up the
// decode thread reads its output buffer size from.
package com.tutk.IOTC;

public class AudioConfig {
    public final Decoder decoder = new Decoder();

    public static class Decoder {
        private int outBufferSize;

        /** One output buffer holds 40 ms of PCM (25 buffers a second). */
        public void init(int codecId, int sampleRate, int databits, int channel) {
            int bytesPerSample = databits == 1 ? 2 : 1;
            int channels = channel == 1 ? 2 : 1;
            outBufferSize = sampleRate / 25 * bytesPerSample * channels;
        }

        public int getOutBufferSize() {
            return outBufferSize;
        }
    }
}
