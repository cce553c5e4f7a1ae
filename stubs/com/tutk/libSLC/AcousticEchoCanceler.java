// Stand-in for the SDK's echo canceller (com.tutk.libSLC.AcousticEchoCanceler): keeps the captured
// microphone samples of the last frame; with no native canceller, Process returns its input as is.
package com.tutk.libSLC;

public class AcousticEchoCanceler {
    private int sampleRate;
    private int bits;
    private byte[] captured = new byte[0];

    public void Open(int sampleRate, int bits) {
        this.sampleRate = sampleRate;
        this.bits = bits;
    }

    public void Capture(byte[] data, int length) {
        captured = java.util.Arrays.copyOf(data, length);
    }

    public byte[] Process(byte[] data, int length) {
        return java.util.Arrays.copyOf(data, length);
    }

    public void close() {
        captured = new byte[0];
    }
}
