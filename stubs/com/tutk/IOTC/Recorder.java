// Stand-in for the camera SDK's recorder (com.tutk.IOTC.Recorder): writes the channel's frames and
// decoded audio to the file the app names, each as a tagged block (V: video payload, A: PCM).
package com.tutk.IOTC;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Appends tag, length and data blocks after a four-byte header; a failed write closes the file
 * like stop, after which writes are dropped.
 */
public class Recorder {
    private DataOutputStream out;
    private final boolean withAudio;

    public Recorder(String path, boolean withAudio) throws IOException {
        this.out = new DataOutputStream(new FileOutputStream(path));
        this.withAudio = withAudio;
        out.writeBytes("REC1");
    }

    public synchronized boolean isRecording() {
        return out != null;
    }

    public synchronized void setAudioEnvironment(int sampleRate, int channels, int bits) {
        write('E', new byte[] {(byte) (sampleRate >> 8), (byte) sampleRate, (byte) channels, (byte) bits});
    }

    public synchronized void recordAudio(byte[] pcm, int length, int durationMs) {
        if (withAudio) write('A', java.util.Arrays.copyOf(pcm, length));
    }

    synchronized void recordVideo(byte[] frame) {
        write('V', frame);
    }

    private void write(char tag, byte[] data) {
        if (out == null) return;
        try {
            out.writeByte(tag);
            out.writeInt(data.length);
            out.write(data);
        } catch (IOException e) {
            stop();
        }
    }

    synchronized boolean stop() {
        if (out == null) return false;
        try {
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            out = null;
        }
    }
}
