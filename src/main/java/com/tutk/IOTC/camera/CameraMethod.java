package com.tutk.IOTC.camera;

/**
 * Abstract set of TK_ camera operations. Every method is abstract, so a subclass supplies all
 * connection, channel, listener, audio, recording and RDT behaviour.
 */
public abstract class CameraMethod {

    /**
     * Connect camera.
     */
    public abstract void TK_connect(String uid, String account, String password);

    /**
     * Overload that takes the camera's auth key after the UID, account and password of the shorter
     * form.
     */
    public abstract void TK_connect(String uid, String account, String password, String authKey);

    /**
     * Connect to a Channel for RDT Send & Receive data
     *
     * @param chIndex
     */
    public abstract void TK_connectRDT(int chIndex);

    /**
     * disconnect camera
     */
    public abstract void TK_disconnect();

    /**
     * send control command to channel.
     *
     * @param avChannel channel indentity
     * @param type cmd
     * @param data data
     */
    public abstract void TK_sendIOCtrlToChannel(int avChannel, int type, byte[] data);

    /**
     * JSON form of the control command. The type is a string and the payload is a key array with a
     * single int value, unlike the raw byte array that TK_sendIOCtrlToChannel takes.
     */
    public abstract void TK_sendJsonIOCtrlToChannel(int avChannel, String type, String[] key, int value);

    /**
     * Register network state callback id.
     *
     * @param listener init connection listener
     */
    public abstract boolean TK_registerIOTCListener(InterfaceCtrl.SimpleIRegisterIOTCListener listener);

    /**
     * unregister network state callback id.
     */
    public abstract boolean TK_unregisterIOTCListener(InterfaceCtrl.SimpleIRegisterIOTCListener listener);

    /**
     * Register the DisplayYuvListener listener.
     *
     * @param displayYuvListener
     */
    public abstract boolean TK_registerDisplayYuvListener(InterfaceCtrl.OnDisplayYuvListener displayYuvListener);

    /**
     * UnRegister the DisplayYuvListener listener.
     *
     * @param displayYuvListener
     */
    public abstract boolean TK_unRegisterDisplayYuvListener(InterfaceCtrl.OnDisplayYuvListener displayYuvListener);

    /**
     * Register the RgbListener listener.
     *
     * @param onDecoderRgbListener
     */
    public abstract boolean TK_registerRgbListener(InterfaceCtrl.OnDecoderRgbListener onDecoderRgbListener);

    /**
     * UnRegister the RgbListener listener.
     *
     * @param onDecoderRgbListener
     */
    public abstract boolean TK_unRegisterRgbListener(InterfaceCtrl.OnDecoderRgbListener onDecoderRgbListener);

    /**
     * Register the VideoDataListener listener.
     *
     * @param dataListener
     */
    public abstract boolean TK_registerVideoDataListeners(InterfaceCtrl.SimpleIRegisterVideoDataListener dataListener);

    /**
     * UnRegister the VideoDataListener listener.
     *
     * @param dataListener
     */
    public abstract boolean TK_unregisterVideoDataListeners(InterfaceCtrl.SimpleIRegisterVideoDataListener dataListener);

    /**
     * Register the YuvListener listener.
     *
     * @param onDecoderYuvListener
     */
    public abstract boolean TK_registerYuvListener(InterfaceCtrl.OnDecoderYuvListener onDecoderYuvListener);

    /**
     * UnRegister the YuvListener listener.
     *
     * @param onDecoderYuvListener
     */
    public abstract boolean TK_unRegisterYuvListener(InterfaceCtrl.OnDecoderYuvListener onDecoderYuvListener);

    /**
     * Register and unregister for SimpleKYSDKListener come as a pair. Each returns a boolean, like
     * the other listener methods.
     */
    public abstract boolean TK_registerKYSDKListeners(InterfaceCtrl.SimpleKYSDKListener simpleKYSDKListener);

    public abstract boolean TK_unregisterKYSDKListeners(InterfaceCtrl.SimpleKYSDKListener simpleKYSDKListener);

    /**
     * check session is connected.
     *
     * @return true --> is connected, false --> disconnected
     */
    public abstract boolean TK_isSessionConnected();

    /**
     * Stop the Channel for RDT Send & Receive data
     */
    public abstract void TK_exitRDT();

    /**
     * Create a AV Channel for RDT only (not add to playing queue running).
     *
     * @param chIndex remote channel id
     */
    public abstract void TK_createRDT(int chIndex);

    /**
     * write data to remote
     *
     * @param buff    data to send
     */
    public abstract void TK_writeRDT(byte[] buff);

    /**
     * Read data from remote
     *
     * @param uri
     */
    public abstract void TK_readRDT(String uri);

    /**
     * Init the RDT
     */
    public abstract void TK_initRDT();

    /**
     * Declared beside TK_exitRDT and TK_destroyRDT. This contract fixes no order among the RDT
     * calls, so any required sequence comes from the subclass.
     */
    public abstract void TK_createExitRDT();

    /**
     * Destroy the Channel for RDT only.
     */
    public abstract void TK_destroyRDT();

    /**
     * RDT listener pair, with the same register/unregister shape as the network and video
     * listeners.
     */
    public abstract boolean TK_registerRDTListener(InterfaceCtrl.SimpleIRegisterRDTListener rdtListener);

    public abstract boolean TK_unRegisterRDTListener(InterfaceCtrl.SimpleIRegisterRDTListener rdtListener);

    /**
     * Set the value of OutputFrameData.
     */
    public abstract void TK_setOutputFrameData(int aVChIndex, boolean outputFrameData);

    /**
     * Set the value of OutputAudioData.
     */
    public abstract void TK_setOutputAudioData(int aVChIndex, boolean outputAudioData);

    /**
     * StartAcousticEchoCanceler
     */
    public abstract void TK_startAcousticEchoCanceler();

    /**
     * stopAcousticEchoCanceler
     */
    public abstract void TK_stopAcousticEchoCanceler();

    /**
     * set echo cancel delay size
     */
    public abstract void TK_setAcousticEchoCancelerDelaySize(int frameSize, int filterAdvancedMs);

    /**
     * Get AV index of the free session channel.
     */
    public abstract int TK_getFreeChannelCommand();

    /**
     * Check whether the channel is connected.
     *
     * @return true - connected ; false - not connected
     */
    public abstract boolean TK_isChannelConnected(int avChannel);

    /**
     * Get the number of AV channels.
     */
    public abstract int TK_getAVChannelCount();

    /**
     * Play audio
     *
     * @param data raw data
     */
    public abstract void TK_playAECAudio(byte[] data, int rawodeType, int samplingRate, boolean shot);

    /**
     * Register the audioListener listener.
     *
     * @param audioListener
     */
    public abstract void TK_registerAudioListener(InterfaceCtrl.SimpleOnAudioListener audioListener);

    /**
     * Takes no listener, unlike TK_registerAudioListener, so a caller cannot pick which audio
     * listener is removed.
     */
    public abstract void TK_unregisterAudioListener();

    public abstract void TK_sendAecAudio(int channelId, byte[] audioData, int rawFrameTimestamp, boolean shot);

    public abstract void TK_setAudioInputCodecId(int chIndex, int codecId);

    public abstract void TK_start(int chIndex);

    /**
     * Overload of TK_start that also passes checkPassword as an int.
     */
    public abstract void TK_start(int chIndex, int checkPassword);

    public abstract void TK_stop(int chIndex);

    public abstract void TK_startShow(int av_channel, boolean audioOnly, boolean videoOnly, boolean renderBySkia);

    public abstract void TK_stopShow();

    /**
     * Per-channel form. The no-argument TK_stopShow names no channel.
     */
    public abstract void TK_stopShow(int chIndex);

    public abstract void TK_startRecvAudio(int chIndex);

    public abstract void TK_stopRecvAudio(int chIndex);

    public abstract void TK_startSendAudioChannel(int chIndex);

    public abstract void TK_stopSendAudioChannel(int chIndex);

    public abstract void TK_startRecvFrame(int chIndex, boolean needSendIoCtrl);

    public abstract void TK_stopRecvFrame(int chIndex);

    public abstract long TK_getServiceTypeOfChannel(int chIndex);

    public abstract int TK_getAudioOutputCodecId(int index);

    public abstract int TK_getAudioInputCodecId(int index);

    public abstract void TK_startSoundToPhone(int av_channel, boolean custom_audio);

    public abstract void TK_stopSoundToPhone(int av_channel);

    public abstract void TK_startSoundToDevice(int av_channel, boolean custom_audio);

    public abstract void TK_stopSoundToDevice(int av_channel);

    /**
     * Overload that adds queue_thresold to the three-argument form.
     */
    public abstract void TK_startSoundToDevice(int av_channel, boolean custom_audio, int queue_thresold);

    public abstract void TK_startShowWithRGB(int av_channel, boolean audioOnly, boolean videoOnly, boolean renderBySkia);

    public abstract void TK_startShowWithYUV(int av_channel, boolean audioOnly, boolean videoOnly, boolean renderBySkia);

    public abstract int TK_getVideoCodecId(int index);

    public abstract void TK_setSnapshot(int av_channel, String file_path);

    /**
     * Recording start takes no channel index, but TK_stopRecording does. Both report their outcome
     * as a boolean.
     */
    public abstract boolean TK_startRecordingForChannel(String outputFile, boolean fast, int queueSize, long queueCount);

    public abstract boolean TK_stopRecording(int av_channel);

    /**
     * Same parameters as TK_startRecordingForChannel, for recording without audio.
     */
    public abstract boolean TK_startRecordingWithoutAudio(String outputFile, boolean fast, int queueSize, long queueCount);

    public abstract boolean TK_setSnapshotByCurrentBitmap(int avChannel, String snapShotPath, long snapshotedFrameIndex);

    public abstract void TK_setCameraListener(InterfaceCtrl.SimpleCameraListener simpleCameraListener);

    public abstract void TK_setOnDecodeListener(InterfaceCtrl.SimpleOnDecodeListener onDecodeListener);

    public abstract void TK_registerFrameInfoListener(InterfaceCtrl.SimpleIRegisterFrameInfoListener simpleIRegisterFrameInfoListener);

    /**
     * No-argument unregister, paired with TK_registerFrameInfoListener, which returns nothing.
     */
    public abstract void TK_unRegisterFrameInfoListener();

    /**
     * Download data from the remote camera.
     *
     * @param readFileName name of the file to read
     * @param tarCode   target recording file code
     */
    public abstract void TK_downloadData(String readFileName, int tarCode);

}
