// Stand-in for the camera SDK's decoded-audio callback: DecodeAudioThread hands each PCM buffer to it
// instead of playing it when one is set on the Camera.
package com.tutk.IOTC;

public interface AudioOutputListener {
    void didRecvAudioOutput(byte[] pcm, int length, int avChannel);
}
