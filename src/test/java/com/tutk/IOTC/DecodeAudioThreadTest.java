/*
 * Robolectric tests of DecodeAudioThread. The thread decodes G.711 A-law frames queued on an
 * AVChannel and hands the PCM to the camera's audio output listener, or to the camera's own output
 * when no listener is set. Each test ends the thread by clearing channel.threadDecodeAudio and
 * joining it.
 */
package com.tutk.IOTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.tutk.IOTC.camera.InterfaceCtrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecodeAudioThreadTest {

    @Test
    public void decodesQueuedFramesAndHandsPcmToTheOutputListener() throws Exception {
        Camera camera = new Camera();
        // Built with 3, the value the listener's avChannel argument is checked against later.
        AVChannel channel = new AVChannel(3);
        byte[] alaw = new byte[320];
        Arrays.fill(alaw, (byte) 0xD5); // A-law for the smallest positive sample, 8
        for (int i = 0; i < 2; i++) {
            channel.AudioFrameQueue.addLast(new AVFrame(AVFrame.MEDIA_CODEC_AUDIO_G711A, 2, alaw.clone()));
        }
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // Counted down once per delivered frame; the await below fails the test if two frames do
        // not arrive within 5 s.
        CountDownLatch twoFrames = new CountDownLatch(2);
        // One-element arrays give the lambda a slot it can write to, since captured locals must be
        // effectively final.
        int[] seenChannel = {-1};
        camera.setAudioOutputListener((data, length, avChannel) -> {
            pcm.write(data, 0, length);
            seenChannel[0] = avChannel;
            twoFrames.countDown();
        });

        DecodeAudioThread thread = new DecodeAudioThread(channel, camera);
        // Clearing this field later is how the test ends the thread.
        channel.threadDecodeAudio = thread;
        thread.start();
        assertTrue(twoFrames.await(5, TimeUnit.SECONDS));
        channel.threadDecodeAudio = null;
        thread.join(2000);

        byte[] out = pcm.toByteArray();
        assertEquals(1280, out.length); // 16-bit samples: twice the A-law bytes
        // Little-endian: 8 is stored as 0x08 then 0x00. out[1] is not masked, so a negative high
        // byte would give a negative sample.
        assertEquals(8, (out[0] & 0xFF) | out[1] << 8);
        assertEquals(3, seenChannel[0]);
        // One 320-byte A-law frame expands to 640 PCM bytes.
        assertEquals(640, camera.getAudioConfig().decoder.getOutBufferSize());
        assertEquals(null, channel.mThreadPlayAudio); // with a listener, no playback thread
    }

    @Test
    public void endingTheThreadReleasesTheDecoderAndTheAudioOutput() throws Exception {
        Camera camera = new Camera();
        AVChannel channel = new AVChannel(0);
        channel.AudioFrameQueue.addLast(new AVFrame(AVFrame.MEDIA_CODEC_AUDIO_G711A, 2, new byte[320]));
        DecodeAudioThread thread = new DecodeAudioThread(channel, camera);
        channel.threadDecodeAudio = thread;
        thread.start();
        // Polls up to 500 times at 10 ms for the output to appear, since decoding starts on the
        // thread.
        for (int i = 0; i < 500 && camera.getAudio() == null; i++) Thread.sleep(10);
        assertNotNull(camera.getAudio()); // no listener: played through the camera's own output
        channel.threadDecodeAudio = null;
        thread.join(2000);
        assertNull(camera.getAudio());
        assertFalse(camera.isAudioDecoderInitialized());
    }

    @Test
    public void talkAudioBeforeAnyOutputStillReportsTheTalk() {
        Camera camera = new Camera();
        boolean[] talked = {false};
        camera.TK_registerIOTCListener(new InterfaceCtrl.SimpleIRegisterIOTCListener() {
            @Override
            public void retStartListen(Camera c, int avChannel, Boolean success) {
                talked[0] = success;
            }
        });
        DecodeAudioThread thread = new DecodeAudioThread(new AVChannel(0), camera);
        thread.setTalkEnabled(true);
        // Called directly, without starting the thread, so retStartListen must fire synchronously
        // for the assertion below to hold.
        thread.sendTalkAudio(new byte[640], 640, true);
        assertTrue(talked[0]);
    }
}
