// Stand-in for the camera SDK's AV channel (com.tutk.IOTC.AVChannel): one started channel of a camera
// with its audio queue, its decode/play/talk threads and its show/listen/talk state.
package com.tutk.IOTC;

public class AVChannel {
    private final int channel;
    public final AVFrameQueue AudioFrameQueue = new AVFrameQueue();
    public volatile DecodeAudioThread threadDecodeAudio;
    public volatile PlayAudioThread mThreadPlayAudio;
    public int mAudioListenerCodec;
    volatile boolean showing;
    volatile boolean listening;
    volatile boolean talking;
    volatile Thread talkThread;
    volatile int frameNo;
    int videoCodecId = AVFrame.MEDIA_CODEC_VIDEO_SOLID;
    int audioInputCodecId = AVFrame.MEDIA_CODEC_AUDIO_G711A;

    public AVChannel(int channel) {
        this.channel = channel;
    }

    public int getChannel() {
        return channel;
    }
}
