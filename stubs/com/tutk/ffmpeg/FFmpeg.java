// Stand-in for the camera SDK's native decoder (com.tutk.ffmpeg.FFmpeg): decodes the G.711 A-law
// audio the stand-in cameras send into 16-bit little-endian PCM.
package com.tutk.ffmpeg;

import com.tutk.IOTC.AVFrame;

public class FFmpeg {
    private boolean ready;

    public boolean initAudioDecoder(int codecId, int sampleRate, int databits, int channel) {
        ready = codecId == AVFrame.MEDIA_CODEC_AUDIO_G711A;
        return ready;
    }

    public byte[] decodeAudio(byte[] data, int size) {
        if (!ready) return null;
        byte[] pcm = new byte[size * 2];
        for (int i = 0; i < size; i++) {
            int s = alawToLinear(data[i]);
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    public void release() {
        ready = false;
    }

    private static int alawToLinear(byte b) {
        int a = (b ^ 0x55) & 0xFF;
        int t = (a & 0x0F) << 4;
        int seg = (a & 0x70) >> 4;
        if (seg == 0) t += 8;
        else if (seg == 1) t += 0x108;
        else t = (t + 0x108) << (seg - 1);
        return (a & 0x80) != 0 ? t : -t;
    }
}
