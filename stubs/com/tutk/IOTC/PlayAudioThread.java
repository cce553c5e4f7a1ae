// Stand-in for the camera SDK's playback thread (com.tutk.IOTC.PlayAudioThread): creates the
// camera's Audio output and plays the PCM packets DecodeAudioThread queues on it while the channel
// listens.
package com.tutk.IOTC;

public class PlayAudioThread extends Thread {
    private final Camera camera;
    private final AVChannel avChannel;
    private volatile boolean talkEnabled;

    public PlayAudioThread(Camera camera, AVChannel avChannel, int sampleRate, int channel, int databits) {
        this.camera = camera;
        this.avChannel = avChannel;
        if (camera.getAudio() == null) camera.setAudio(new Audio(sampleRate, channel, databits));
    }

    public void setTalkEnabled(boolean talkEnabled) {
        this.talkEnabled = talkEnabled;
    }

    @Override
    public void run() {
        while (avChannel.mThreadPlayAudio == this) {
            Audio audio = camera.getAudio();
            if (audio == null) return;
            try {
                Audio.AudioPacket packet = audio.takePacket();
                // While talking, the phone's speaker stays quiet so the microphone does not pick it up.
                if (packet != null && !talkEnabled) audio.write(packet.data, 0, packet.length);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
