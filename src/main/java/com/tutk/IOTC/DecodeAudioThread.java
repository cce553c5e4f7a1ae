/*
 * Runs a thread that drains one AV channel's audio frame queue, decodes each frame with FFmpeg and
 * routes the PCM to the channel's recorder and then either to an internal Audio playback path fed
 * by a lazily started PlayAudioThread or to the camera's audio output listeners. The first
 * supported frame fixes sample rate, sample width and channel layout from its flags and sets up
 * both decoders through initDecoder; later frames reuse that format. The loop ends when
 * requestStop clears running or the channel's threadDecodeAudio stops referring to this thread,
 * after which releaseResources and echo-canceller teardown run. sendTalkAudio shares talkEnabled
 * and audioReceived with the loop and reports listen status to the same listeners, at most about
 * once a second.
 */
package com.tutk.IOTC;

import android.media.AudioFormat;

import com.tutk.ffmpeg.FFmpeg;
import com.tutk.libSLC.AcousticEchoCanceler;
import com.tutk.utils.LogUtils;

public class DecodeAudioThread extends Thread {
  private final String debugTag = "Debug_ThreadDecodeAudioD";
  private final String logTag = "IOTCamera_ThreadDecodeAudio";
  /**
   * Set true at the start of run and cleared only by requestStop; the loop checks it once per
   * iteration.
   */
  private boolean running = false;
  private boolean talkEnabled = false;
  /**
   * Reset at the top of every loop iteration and set after a decoded buffer or by sendTalkAudio;
   * its value is what retStartListen reports.
   */
  private boolean audioReceived = false;
  /**
   * Throttle timestamp for sendTalkAudio only; the run loop keeps its own.
   */
  private long lastNotifyTime = 0L;
  private AVChannel avChannel = null;
  private Camera camera = null;
  private FFmpeg ffmpeg;
  
  public DecodeAudioThread(AVChannel avchannel, Camera camera) {
    this.avChannel = avchannel;
    this.camera = camera;
    // Each thread owns its FFmpeg instance, which releaseResources releases and nulls at exit.
    ffmpeg = new FFmpeg();
  }
  /**
   * Teardown depends on the camera-wide initialized flag rather than on this thread's own state,
   * and shares the lock with initDecoder.
   */
  private synchronized void releaseResources() {
    if (camera.isAudioDecoderInitialized() == true) {
      if(camera.getAudio()!=null){
        camera.getAudio().stop();
        camera.getAudio().release();
        camera.setAudio(null);
      }
      ffmpeg.release();
      ffmpeg = null;
      camera.setAudioDecoderInitialized(false);
    }
  }
  /**
   * Takes effect at the next loop check, so the frame in progress finishes first.
   */
  public void requestStop() {
    running = false;
  }
  
  @Override
  public void run() {
    int nSamplerate = 44100;
    int nDatabits = 1;
    int nChannel   =1;
    int nChannelCount = 0;
    int nDatabitsCount = 0;
    
    
    boolean bFirst = true;
    boolean bInitAudio = false;
    LogUtils.I(logTag, "===ThreadDecodeAudio run===");
    if (this.camera == null) {
      LogUtils.E(logTag, "===ThreadDecodeAudio mCamera==null exit===");
      return;
    }
    
    System.gc();
    
    running = true;
    byte[] nOutBuf = null;
    int nOutBufSize = 0;
    AVFrame avFrame = null;
    
    long buffersPerSecond = 0L;
    // Time of the last listener notification from this loop
    long lastListenNotifyTime = 0L;

    // A replacement thread stored in threadDecodeAudio also ends this loop.
    while(running && this == this.avChannel.threadDecodeAudio) {
      audioReceived = false;

      int count = 0;
      if( (this.avChannel != null) && (this.avChannel.AudioFrameQueue != null) ) {
        count = this.avChannel.AudioFrameQueue.getCount();
      }
      if (count > 0) {
        avFrame = this.avChannel.AudioFrameQueue.removeHead();
        if(avFrame == null){
          LogUtils.I(debugTag, "ThreadDecodeAudio avFrame == null");  
          continue;
        }

        int nFrameSize = avFrame.getFrmSize();
        if(nFrameSize > 0){
          // The codec id is refreshed from every sized frame, not just the first.
          this.avChannel.mAudioListenerCodec = avFrame.getCodecId();
          
          // Format setup runs only while bFirst is set and no decoder exists, so an unsupported
          // codec leaves bInitAudio false and every frame is then logged and skipped.
          if(bFirst == true && camera.isAudioDecoderInitialized() == false){
            if(AVFrame.MediaCodecSupportCheck(this.avChannel.mAudioListenerCodec) == true){
              nSamplerate = AVFrame.getSamplerate(avFrame.getFlags());
              // Bit 1 of the flags selects 16-bit and bit 0 stereo; flags 2 gives nDatabits 1 and
              // nChannel 0, so nChannelCount 1 and nDatabitsCount 16.
              nDatabits = (((avFrame.getFlags() & 2) == 2)?1:0);
              nChannel = avFrame.getFlags() & 1;
              nChannelCount = ((nChannel == 0)?1:2);
              nDatabitsCount = ((nDatabits==0)?8:16);
              // The recorder learns the stream format before any decoded audio reaches
              // recordAudio.
              if(camera.getRecorder(this.avChannel.getChannel()) != null){
                camera.getRecorder(this.avChannel.getChannel()).setAudioEnvironment(nSamplerate, nChannelCount, nDatabitsCount);
              }
              bInitAudio = initDecoder(nSamplerate, nChannel, nDatabits, this.avChannel.mAudioListenerCodec);
              LogUtils.I(logTag, "ThreadDecodeAudio bInitAudio  == " + bInitAudio + " nSamplerate == " + nSamplerate + " nDatabits == " + nDatabits+" mAVChannel.mAudioListenerCodec == "+this.avChannel.mAudioListenerCodec);
              // The buffer size comes from the configured decoder that initDecoder just set up;
              // the array itself is later replaced by decodeAudio's result.
              nOutBufSize = camera.getAudioConfig().decoder.getOutBufferSize();
              nOutBuf = new byte[nOutBufSize];
                  
              if((bInitAudio == false) || (nOutBufSize == 0)) {
                LogUtils.E(logTag, " LiveView bInitAudio == " + bInitAudio + " nOutBuf == " + (nOutBuf == null?" null ":("" + nOutBufSize)));
                // Leaving the loop here goes straight to the teardown after it.
                break;
              }
              // Bytes per second divided by buffer size: mono 16-bit at 8000 Hz with a 320-byte
              // buffer gives 1*8000*16/8/320 = 50.
              buffersPerSecond = nChannelCount * nSamplerate * nDatabitsCount / 8 / camera.getAudioConfig().decoder.getOutBufferSize();
              
              bFirst = false;
            }
          }
             
          if(avFrame != null && avFrame.frmData != null && avFrame.frmData.length > 0){     
            if(bInitAudio) {
                              
              // A null result means nothing to output for this frame, so audioReceived stays
              // false.
              nOutBuf = ffmpeg.decodeAudio(avFrame.frmData, nFrameSize);
              if(nOutBuf != null){
                nOutBufSize = nOutBuf.length;
         
                if( (camera.getRecorder(this.avChannel.getChannel()) != null) && (camera.getRecorder(this.avChannel.getChannel()).isRecording() == true) ){
                  // Milliseconds of sound in the buffer: at 16000 Hz 16-bit, rateMultiple 2 and
                  // bytesPerMs 32, so a 640-byte buffer gives durationMs 20.
                  int rateMultiple = nSamplerate/8000;          
                  int bytesPerMs = rateMultiple * nDatabitsCount;   
                  int durationMs = nOutBufSize / bytesPerMs;    
                  camera.getRecorder(this.avChannel.getChannel()).recordAudio(nOutBuf, nOutBufSize, durationMs);
                }
                
                // With no output listener the buffer goes to internal playback; with either
                // listener set, the Audio queue is not fed at all.
                if( (camera.getAudioOutputListener() == null) && (camera.getSecondaryAudioOutputListener() == null) ) {               
                  if(this.avChannel.mThreadPlayAudio == null) {
                    // Playback is started once, with the format taken from the first frame, and
                    // inherits the current talk setting.
                    this.avChannel.mThreadPlayAudio = new PlayAudioThread(this.camera, this.avChannel, nSamplerate, nChannel, nDatabits);
                    this.avChannel.mThreadPlayAudio.setTalkEnabled(talkEnabled);
                    this.avChannel.mThreadPlayAudio.start();
                  }

                  // Decoded buffers are dropped while the camera has no Audio object.
                  if(camera.getAudio() != null){
                    if(nOutBuf.length < nOutBufSize) {
                      continue;
                    }
                    
                    // The queued packet gets its own copy of the bytes.
                    byte[] tempBuf = new byte[nOutBufSize];
                    System.arraycopy(nOutBuf, 0, tempBuf, 0, nOutBufSize);
                    
                    Audio.AudioPacket audioPacket =new Audio.AudioPacket(tempBuf , nOutBufSize);
                    
                    camera.getAudio().queuePacket(audioPacket);
                  }
                          
                }else {
                  // Both listeners, when present, receive the same array.
                  if(camera.getAudioOutputListener() != null) {
                    camera.getAudioOutputListener().didRecvAudioOutput(nOutBuf, nOutBufSize, this.avChannel.getChannel());
                  }
                  if(camera.getSecondaryAudioOutputListener() != null){
                    camera.getSecondaryAudioOutputListener().didRecvAudioOutput(nOutBuf, nOutBufSize, this.avChannel.getChannel());
                  }
                }
              
                buffersPerSecond = nChannelCount*nSamplerate*nDatabitsCount/8/nOutBufSize;

                this.audioReceived = true;
              }
            } else {
              LogUtils.E(logTag, "ThreadDecodeAudio audio bInitAudio:" + bInitAudio + "   mAudioListenerCodec:" + this.avChannel.mAudioListenerCodec + "   bFirst:" + bFirst);
              continue;
            }      
          } else {
            continue;
          }
          
          if(avFrame != null){
            avFrame.frmData = null;
          }
                  
          // After a successful decode audioReceived is true, so this only reports false, at most
          // once a second, when decoding produced nothing.
          if(this.audioReceived == false && System.currentTimeMillis() - lastListenNotifyTime > 1000) {
            lastListenNotifyTime = System.currentTimeMillis();
          
            for(int i = 0; i < this.camera.getIOTCListeners().size() && i < this.camera.getIOTCListeners().size(); ++i) {
              this.camera.getIOTCListeners().get(i).retStartListen(this.camera, this.avChannel.getChannel(), this.audioReceived);
            }
            for(int i = 0; i < this.camera.getSimpleIOTCListeners().size() && i < this.camera.getSimpleIOTCListeners().size(); ++i) {
              this.camera.getSimpleIOTCListeners().get(i).retStartListen(this.camera, this.avChannel.getChannel(), this.audioReceived);
            }
          }       
        }else{
          // Frames with size zero or less are discarded, with the same throttled false report.
          if(avFrame != null){
            avFrame.frmData = null;
          }
          if(this.audioReceived == false && System.currentTimeMillis() - lastListenNotifyTime > 1000) {
            lastListenNotifyTime = System.currentTimeMillis();
          
            for(int i = 0; i < this.camera.getIOTCListeners().size() && i < this.camera.getIOTCListeners().size(); ++i) {
              this.camera.getIOTCListeners().get(i).retStartListen(this.camera, this.avChannel.getChannel(), this.audioReceived);
            }
            for(int i = 0; i < this.camera.getSimpleIOTCListeners().size() && i < this.camera.getSimpleIOTCListeners().size(); ++i) {
              this.camera.getSimpleIOTCListeners().get(i).retStartListen(this.camera, this.avChannel.getChannel(), this.audioReceived);
            }
          }
        }

      } else{
        
        // Reports whichever value audioReceived holds, normally false after the reset above unless
        // sendTalkAudio set it in between.
        if(System.currentTimeMillis() - lastListenNotifyTime > 1000) {
          lastListenNotifyTime = System.currentTimeMillis();
          
          for(int i = 0; i < this.camera.getIOTCListeners().size() && i < this.camera.getIOTCListeners().size(); ++i) {
            this.camera.getIOTCListeners().get(i).retStartListen(this.camera, this.avChannel.getChannel(), this.audioReceived);
          }
    
          for(int i = 0; i < this.camera.getSimpleIOTCListeners().size() && i < this.camera.getSimpleIOTCListeners().size(); ++i) {
            this.camera.getSimpleIOTCListeners().get(i).retStartListen(this.camera, this.avChannel.getChannel(), this.audioReceived);
          }
        }
        
        try {
          // Short poll interval while the queue is empty; an interrupt is only printed and does
          // not end the loop.
          Thread.sleep(4);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        LogUtils.E(debugTag, "ThreadDecodeAudio audio no Data");
      }
    }

    // Audio and decoders are released before the echo canceller is closed.
    this.releaseResources();
    if(this.camera.getAcousticEchoCanceler() != null){
      this.camera.getAcousticEchoCanceler().close();
      this.camera.setAcousticEchoCanceler(null);
    }
    LogUtils.I(logTag, "===ThreadDecodeAudio exit===");
  }

  
  /**
   * The flag is also kept for a PlayAudioThread that the loop creates later.
   */
  public void setTalkEnabled(boolean enabled) {
    this.talkEnabled = enabled;
    
    if(this.avChannel.mThreadPlayAudio != null) {
      this.avChannel.mThreadPlayAudio.setTalkEnabled(enabled);
    }

  }
  
  public void sendTalkAudio(byte[] audio, int length, boolean sound) {
    // Input is ignored entirely while talk is disabled.
    if (talkEnabled == true) {
      if(camera == null || avChannel == null){
        return ;
      }
      
      // Echo cancelling takes only input with sound false while an audio output exists, and its
      // canceller is opened lazily on first use with that output's rate; 8-bit PCM output selects 8
      // bits, any other 16.
      if(camera.isEchoCancelEnabled() == true && camera.getAudioRecorder() != null && camera.getAudio() != null && sound == false) {
        if(camera.getAcousticEchoCanceler() == null){
          camera.setAcousticEchoCanceler(new AcousticEchoCanceler());
          camera.getAcousticEchoCanceler().Open(camera.getAudio().getSampleRate(), camera.getAudio().getAudioFormat()==AudioFormat.ENCODING_PCM_8BIT?8:16);
        }
        
        camera.getAcousticEchoCanceler().Capture(audio, length);
      }         

      // Lets the next throttled report, here or in the loop, say audio is flowing.
      audioReceived = true;

      if(System.currentTimeMillis() - this.lastNotifyTime > 1000) {
        this.lastNotifyTime = System.currentTimeMillis();

        for(int i = 0; i < this.camera.getIOTCListeners().size() && i < this.camera.getIOTCListeners().size(); ++i) {
          this.camera.getIOTCListeners().get(i).retStartListen(this.camera, this.avChannel.getChannel(), audioReceived);
        }

        for(int i = 0; i < this.camera.getSimpleIOTCListeners().size() && i < this.camera.getSimpleIOTCListeners().size(); ++i) {
          this.camera.getSimpleIOTCListeners().get(i).retStartListen(this.camera, this.avChannel.getChannel(), audioReceived);
        }
      }
      
      if(camera.getAudio() != null){
        // Playback write comes after the echo canceller has captured the same samples.
        camera.getAudio().write(audio, 0, length);
      }
    }
  }
  
  /**
   * Returns false without touching anything when the decoder is already initialized; otherwise
   * sets up the configured decoder, and only the ffmpeg result is recorded as the camera's
   * initialized flag and returned.
   */
  private synchronized boolean initDecoder(int nSamplerate, int nChannel, int nDatabits, int nAudioCodec) {
    if (camera.isAudioDecoderInitialized() == false) {
      // run reads this decoder's output buffer size right after initDecoder returns, so it is
      // initialized before the FFmpeg call.
      camera.getAudioConfig().decoder.init(nAudioCodec, nSamplerate, nDatabits, nChannel);
      camera.setAudioDecoderInitialized(ffmpeg.initAudioDecoder(nAudioCodec, nSamplerate, nDatabits, nChannel));
      return camera.isAudioDecoderInitialized();
    } else {  
      return false;
    }
  }

}
