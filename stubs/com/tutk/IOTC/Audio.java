// Stand-in for the camera SDK's audio output (com.tutk.IOTC.Audio): an AudioTrack fed from a packet
// queue by PlayAudioThread.
package com.tutk.IOTC;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Audio {
    private final int sampleRate;
    private final int audioFormat;
    private final AudioTrack track;
    private final LinkedBlockingQueue<AudioPacket> packets = new LinkedBlockingQueue<>();

    public Audio(int sampleRate, int channel, int databits) {
        this.sampleRate = sampleRate;
        this.audioFormat = databits == 1 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        int channelConfig = channel == 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int size = Math.max(AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat), 2048);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, size, AudioTrack.MODE_STREAM);
        track.play();
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getAudioFormat() {
        return audioFormat;
    }

    public void queuePacket(AudioPacket packet) {
        packets.offer(packet);
    }

    AudioPacket takePacket() throws InterruptedException {
        return packets.poll(20, TimeUnit.MILLISECONDS);
    }

    public void write(byte[] data, int offset, int length) {
        track.write(data, offset, length);
    }

    public void stop() {
        track.stop();
    }

    public void release() {
        packets.clear();
        track.release();
    }

    public static class AudioPacket {
        final byte[] data;
        final int length;

        public AudioPacket(byte[] data, int length) {
            this.data = data;
            this.length = length;
        }
    }
}
