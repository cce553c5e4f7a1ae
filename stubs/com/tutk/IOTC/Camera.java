// Stand-in for the camera SDK's Camera (com.tutk.IOTC.Camera). It extends the first commit's
// CameraMethod and does the calls the app makes against the in-process stand-in cameras
// (StandInCameras): session and channel states to the registered listeners, IO-control requests
// answered by the device, reports the device sends on its own (events), solid frames with a counter
// while a channel is shown, G.711 A-law silence while the app listens (decoded by DecodeAudioThread),
// the microphone sent as G.711 A-law while the app talks, snapshots and recordings written to the
// given paths. The licence check (TK_initIOTCWithLicenseKey) always fails: the licence can't be checked here,
// so the SDK stays uninitialised (no session, no LAN search) unless a test sets sdkInitialized.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.tutk.IOTC.camera.CameraMethod;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.libSLC.AcousticEchoCanceler;
import com.tutk.utils.TK_Listener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Camera extends CameraMethod {
    // Connection states reported through receiveSessionInfo / receiveChannelInfo.
    public static final int CONNECTION_STATE_CONNECTING = 1;
    public static final int CONNECTION_STATE_CONNECTED = 2;
    public static final int CONNECTION_STATE_DISCONNECTED = 3;
    public static final int CONNECTION_STATE_UNKNOWN_DEVICE = 4;
    public static final int CONNECTION_STATE_WRONG_PASSWORD = 5;
    public static final int CONNECTION_STATE_TIMEOUT = 6;
    public static final int CONNECTION_STATE_CONNECT_FAILED = 8;
    /** Error code TK_initIOTCWithLicenseKey reports: the licence can't be checked. */
    public static final int IOTC_ER_LICENSE_CHECK_FAILED = -10000;
    /** How long a connect to a camera that does not answer (offline) tries before it times out. */
    public static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int TICK_MS = 40;
    private static final int FRAME_TICKS = 3;
    private static final int FRAME_WIDTH = 320;
    private static final int FRAME_HEIGHT = 180;
    /** Whether the SDK is initialised: nothing here sets it (the licence is refused); only test code does. */
    public static volatile boolean sdkInitialized;
    private static final List<Camera> liveCameras = new CopyOnWriteArrayList<>();
    private static final AtomicInteger sessionCounter = new AtomicInteger();
    private static final ScheduledExecutorService media = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "StandIn-media"));

    public int sessionId = -1;
    public int avIndex = -1;
    public int avIOType;
    public int avIOCtrlCount;

    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> daemon(r, "StandIn-io"));
    private final List<IRegisterIOTCListener> iotcListeners = new CopyOnWriteArrayList<>();
    private final List<InterfaceCtrl.SimpleIRegisterIOTCListener> simpleIotcListeners = new CopyOnWriteArrayList<>();
    private final List<InterfaceCtrl.SimpleIRegisterVideoDataListener> videoDataListeners = new CopyOnWriteArrayList<>();
    private final List<VideoMonitor> monitors = new CopyOnWriteArrayList<>();
    private final Map<Integer, AVChannel> channels = new ConcurrentHashMap<>();
    /** Show/listen/talk requests made before their channel started; TK_start honours them (io thread only). */
    private final Map<Integer, AVChannel> requested = new java.util.HashMap<>();
    private final Map<Integer, Bitmap> lastFrames = new ConcurrentHashMap<>();
    private final Map<Integer, Recorder> recorders = new ConcurrentHashMap<>();
    private volatile StandInCamera device;
    private volatile boolean sessionConnected;
    private volatile String account;
    private volatile String password;
    private volatile int lastAuthMode;
    private volatile int recordingChannel = -1;
    private volatile CameraListener cameraListener;
    private ScheduledFuture<?> mediaTask;
    private int tick;
    private boolean audioDecoderInitialized;
    private Audio audio;
    private final AudioConfig audioConfig = new AudioConfig();
    private AudioOutputListener audioOutputListener;
    private AudioOutputListener secondaryAudioOutputListener;
    private AcousticEchoCanceler acousticEchoCanceler;
    private volatile boolean echoCancelEnabled;
    private android.media.AudioRecord audioRecorder;

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    // ---- SDK statics ----

    /** The licence can't be checked here, so initialisation always fails. */
    public static void TK_initIOTCWithLicenseKey(Context context, String key, String token, TK_Listener listener) {
        daemon(() -> {
            listener.doInBackground();
            listener.failure(IOTC_ER_LICENSE_CHECK_FAILED);
        }, "StandIn-init").start();
    }

    /**
     * Always returns 0 and sets no region, where the SDK applies the chosen master region to later
     * connections.
     */
    public static int TK_setMasterRegion(int region) {
        return 0;
    }

    public static void TK_unInitIOTC() {
        // Only disconnects the live cameras and leaves sdkInitialized as it was, so later connects
        // still work, unlike the SDK, which must be initialised again after this call.
        for (Camera camera : liveCameras) camera.TK_disconnect();
    }

    public static st_LanSearchInfo[] SearchLAN() {
        List<StandInCamera> all = StandInCameras.all();
        all.removeIf(camera -> !camera.online || !sdkInitialized);
        st_LanSearchInfo[] result = new st_LanSearchInfo[all.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new st_LanSearchInfo();
            byte[] uid = all.get(i).uid.getBytes();
            System.arraycopy(uid, 0, result[i].UID, 0, Math.min(uid.length, 20));
            byte[] ip = "127.0.0.1".getBytes();
            System.arraycopy(ip, 0, result[i].IP, 0, ip.length);
            result[i].port = 0;
        }
        return result;
    }

    static int cleanAudioBuffers(int avIndex) {
        for (Camera camera : liveCameras) {
            AVChannel channel = camera.channels.get(avIndex);
            if (channel != null) channel.AudioFrameQueue.removeAll();
        }
        return 0;
    }

    // ---- session and channels ----

    @Override
    public void TK_connect(String uid, String account, String password) {
        this.account = account;
        this.password = password;
        if (!liveCameras.contains(this)) liveCameras.add(this);
        io.execute(() -> {
            if (sessionConnected) return;
            notifySession(CONNECTION_STATE_CONNECTING);
            if (!sdkInitialized) {
                notifySession(CONNECTION_STATE_CONNECT_FAILED);
                return;
            }
            StandInCamera found = StandInCameras.find(uid);
            if (found == null) {
                notifySession(CONNECTION_STATE_UNKNOWN_DEVICE);
                return;
            }
            if (!found.online) {
                try {
                    Thread.sleep(CONNECT_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    return;
                }
                notifySession(CONNECTION_STATE_TIMEOUT);
                return;
            }
            device = found;
            sessionId = sessionCounter.incrementAndGet();
            sessionConnected = true;
            notifySession(CONNECTION_STATE_CONNECTED);
        });
    }

    /** The stand-in cameras have no key, so the auth key is not checked. */
    @Override
    public void TK_connect(String uid, String account, String password, String authKey) {
        TK_connect(uid, account, password);
    }

    @Override
    public void TK_disconnect() {
        io.execute(() -> {
            for (Integer ch : new ArrayList<>(channels.keySet())) stopChannel(ch);
            requested.clear();
            sessionConnected = false;
            device = null;
            sessionId = -1;
        });
    }

    @Override
    public boolean TK_isSessionConnected() {
        return sessionConnected;
    }

    @Override
    public boolean TK_isChannelConnected(int avChannel) {
        return channels.containsKey(avChannel);
    }

    public int getMSID() {
        return sessionId;
    }

    /**
     * Always 0, where the SDK reports whether the channel was started with resend.
     */
    public int getbResend() {
        return 0;
    }

    /** Session mode: 0 P2P, 1 relay, 2 LAN; -1 while not connected. */
    public int getSessionMode() {
        // Every connected session reports LAN here, where the SDK reports the mode the session
        // actually uses.
        return sessionConnected ? 2 : -1;
    }

    protected int getLastAuthMode() {
        return lastAuthMode;
    }

    @Override
    public void TK_start(int chIndex) {
        TK_start(chIndex, lastAuthMode);
    }

    @Override
    public void TK_start(int chIndex, int checkPassword) {
        lastAuthMode = checkPassword;
        io.execute(() -> {
            StandInCamera dev = device;
            if (!sessionConnected || dev == null) return;
            if (channels.containsKey(chIndex)) {
                notifyChannel(chIndex, CONNECTION_STATE_CONNECTED);
                return;
            }
            notifyChannel(chIndex, CONNECTION_STATE_CONNECTING);
            if (!dev.checkPassword(account, password)) {
                notifyChannel(chIndex, CONNECTION_STATE_WRONG_PASSWORD);
                return;
            }
            if (chIndex >= dev.channels && dev.playback(chIndex) == null) {
                notifyChannel(chIndex, CONNECTION_STATE_DISCONNECTED);
                return;
            }
            channels.put(chIndex, new AVChannel(chIndex));
            avIndex = chIndex;
            for (IRegisterIOTCListener l : allIotcListeners()) l.retStartChannel(this, chIndex, 0);
            notifyChannel(chIndex, CONNECTION_STATE_CONNECTED);
            // Like the SDK, learn the channel's audio format as soon as it starts.
            if (chIndex < dev.channels) answer(dev, chIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ, AVIOCTRLDEFs.ints(chIndex));
            AVChannel wanted = requested.remove(chIndex);
            if (wanted != null && wanted.showing) TK_startShow(chIndex, false, false, false);
            if (wanted != null && wanted.listening) TK_startSoundToPhone(chIndex, false);
            if (wanted != null && wanted.talking) TK_startSoundToDevice(chIndex, false);
        });
    }

    @Override
    public void TK_stop(int chIndex) {
        io.execute(() -> stopChannel(chIndex));
    }

    private void stopChannel(int chIndex) {
        requested.remove(chIndex);
        AVChannel channel = channels.remove(chIndex);
        if (channel == null) return;
        channel.showing = false;
        channel.talkThread = null;
        stopListening(channel);
        Recorder recorder = recorders.remove(chIndex);
        if (recorder != null) recorder.stop();
        updateMediaTask();
    }

    // ---- IO control ----

    @Override
    public void TK_sendIOCtrlToChannel(int avChannel, int type, byte[] data) {
        avIOType = type;
        avIOCtrlCount++;
        byte[] copy = data == null ? new byte[0] : Arrays.copyOf(data, data.length);
        io.execute(() -> {
            StandInCamera dev = device;
            if (sessionConnected && dev != null && channels.containsKey(avChannel)) answer(dev, avChannel, type, copy);
        });
    }

    private void answer(StandInCamera dev, int avChannel, int type, byte[] data) {
        for (StandInCamera.Reply reply : dev.handle(avChannel, type, data)) deliverIOCtrl(avChannel, reply.type, reply.data);
    }

    /** A report the device sends on its own, to every session connected to it. */
    static void deviceReport(StandInCamera dev, int avChannel, int type, byte[] data) {
        for (Camera camera : liveCameras) {
            camera.io.execute(() -> {
                if (camera.sessionConnected && camera.device == dev) camera.deliverIOCtrl(avChannel, type, data);
            });
        }
    }

    private void deliverIOCtrl(int avChannel, int type, byte[] data) {
        if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP) {
            AVChannel channel = channels.get(Packet.byteArrayToInt_Little(data, 0));
            if (channel != null) channel.audioInputCodecId = Packet.byteArrayToInt_Little(data, 4);
        }
        onIOCtrlReply(avChannel, type, data);
        for (IRegisterIOTCListener l : allIotcListeners()) l.receiveIOCtrlData(this, avChannel, type, data);
    }

    /** Called with each IO-control reply before the listeners get it. */
    protected void onIOCtrlReply(int avChannel, int type, byte[] data) {
    }

    /**
     * Empty, so the JSON command is dropped and no reply arrives, where the SDK sends it to the
     * device.
     */
    @Override
    public void TK_sendJsonIOCtrlToChannel(int avChannel, String type, String[] key, int value) {
    }

    // ---- listeners ----

    private List<IRegisterIOTCListener> allIotcListeners() {
        List<IRegisterIOTCListener> all = new ArrayList<>(iotcListeners);
        all.addAll(simpleIotcListeners);
        return all;
    }

    private void notifySession(int state) {
        for (IRegisterIOTCListener l : allIotcListeners()) l.receiveSessionInfo(this, state);
    }

    private void notifyChannel(int avChannel, int state) {
        for (IRegisterIOTCListener l : allIotcListeners()) l.receiveChannelInfo(this, avChannel, state);
    }

    @Override
    public boolean TK_registerIOTCListener(InterfaceCtrl.SimpleIRegisterIOTCListener listener) {
        return listener != null && !simpleIotcListeners.contains(listener) && simpleIotcListeners.add(listener);
    }

    @Override
    public boolean TK_unregisterIOTCListener(InterfaceCtrl.SimpleIRegisterIOTCListener listener) {
        return simpleIotcListeners.remove(listener);
    }

    public List<IRegisterIOTCListener> getIOTCListeners() {
        return iotcListeners;
    }

    public List<InterfaceCtrl.SimpleIRegisterIOTCListener> getSimpleIOTCListeners() {
        return simpleIotcListeners;
    }

    @Override
    public boolean TK_registerVideoDataListeners(InterfaceCtrl.SimpleIRegisterVideoDataListener dataListener) {
        return dataListener != null && !videoDataListeners.contains(dataListener) && videoDataListeners.add(dataListener);
    }

    @Override
    public boolean TK_unregisterVideoDataListeners(InterfaceCtrl.SimpleIRegisterVideoDataListener dataListener) {
        return videoDataListeners.remove(dataListener);
    }

    @Override
    public void TK_setCameraListener(InterfaceCtrl.SimpleCameraListener simpleCameraListener) {
        cameraListener = simpleCameraListener;
    }

    public void SetCameraListener(CameraListener listener) {
        cameraListener = listener;
    }

    void attachMonitor(VideoMonitor monitor) {
        if (!monitors.contains(monitor)) monitors.add(monitor);
        AVChannel channel = channels.get(monitor.getAttachedChannel());
        Bitmap last = lastFrames.get(monitor.getAttachedChannel());
        if (last != null && channel != null && channel.showing) monitor.showFrame(last);
    }

    void detachMonitor(VideoMonitor monitor) {
        monitors.remove(monitor);
    }

    // ---- video ----

    /** The started channel, or the one keeping the requests made before it starts. */
    private AVChannel channelOrRequest(int chIndex) {
        AVChannel channel = channels.get(chIndex);
        return channel != null ? channel : requested.computeIfAbsent(chIndex, AVChannel::new);
    }

    @Override
    public void TK_startShow(int av_channel, boolean audioOnly, boolean videoOnly, boolean renderBySkia) {
        io.execute(() -> {
            channelOrRequest(av_channel).showing = true;
            updateMediaTask();
        });
    }

    @Override
    public void TK_startShowWithRGB(int av_channel, boolean audioOnly, boolean videoOnly, boolean renderBySkia) {
        TK_startShow(av_channel, audioOnly, videoOnly, renderBySkia);
    }

    @Override
    public void TK_startShowWithYUV(int av_channel, boolean audioOnly, boolean videoOnly, boolean renderBySkia) {
        TK_startShow(av_channel, audioOnly, videoOnly, renderBySkia);
    }

    @Override
    public void TK_stopShow() {
        io.execute(() -> {
            for (AVChannel channel : channels.values()) channel.showing = false;
            for (AVChannel channel : requested.values()) channel.showing = false;
            updateMediaTask();
        });
    }

    @Override
    public void TK_stopShow(int chIndex) {
        io.execute(() -> {
            channelOrRequest(chIndex).showing = false;
            updateMediaTask();
        });
    }

    @Override
    public int TK_getVideoCodecId(int index) {
        AVChannel channel = channels.get(index);
        return channel == null ? 0 : channel.videoCodecId;
    }

    protected Bitmap getCurrentFrame(int avChannel) {
        return lastFrames.get(avChannel);
    }

    protected int getRecordingChannel() {
        return recordingChannel;
    }

    private synchronized void updateMediaTask() {
        boolean active = false;
        for (AVChannel channel : channels.values()) active |= channel.showing || channel.listening;
        if (active && mediaTask == null) {
            mediaTask = media.scheduleAtFixedRate(this::mediaTick, 0, TICK_MS, TimeUnit.MILLISECONDS);
        } else if (!active && mediaTask != null) {
            mediaTask.cancel(false);
            mediaTask = null;
        }
    }

    private void mediaTick() {
        try {
            tick++;
            for (AVChannel channel : channels.values()) {
                if (channel.listening) channel.AudioFrameQueue.addLast(silence(channel));
                if (channel.showing && tick % FRAME_TICKS == 0) sendFrame(channel);
            }
        } catch (RuntimeException e) {
            com.tutk.utils.LogUtils.E("Camera", "stand-in media: " + e);
        }
    }

    /** 40 ms of G.711 A-law silence at 8000 Hz, mono, 16-bit output (flags 2). */
    private static AVFrame silence(AVChannel channel) {
        byte[] data = new byte[8000 * TICK_MS / 1000];
        Arrays.fill(data, (byte) 0xD5);
        return new AVFrame(AVFrame.MEDIA_CODEC_AUDIO_G711A, 2 | AVFrame.AUDIO_SAMPLE_8K << 2, data);
    }

    private void sendFrame(AVChannel channel) {
        StandInCamera dev = device;
        if (dev == null) return;
        int ch = channel.getChannel();
        int frameNo = ++channel.frameNo;
        StandInCamera.Playback playback = dev.playback(ch);
        long timestampSec = System.currentTimeMillis() / 1000;
        if (playback != null) {
            StandInCamera.Reply end = dev.advance(ch, (long) TICK_MS * FRAME_TICKS);
            if (end != null) {
                io.execute(() -> deliverIOCtrl(ch, end.type, end.data));
                return;
            }
            timestampSec = (playback.eventMillis + playback.positionMillis) / 1000;
        }
        int color = Color.HSVToColor(new float[] {((dev.uid.hashCode() & 0x7fffffff) + ch * 40) % 360, 0.6f, 0.8f});
        Bitmap bitmap = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(24);
        new Canvas(bitmap).drawText(String.valueOf(frameNo), 12, 36, paint);
        // The payload is just these four ints, not an encoded frame like the one the SDK hands on,
        // so a listener that decodes it gets no picture.
        byte[] payload = AVIOCTRLDEFs.ints(FRAME_WIDTH, FRAME_HEIGHT, color, frameNo);
        byte[] info = AVIOCTRLDEFs.ints(channel.videoCodecId, 1, frameNo, (int) timestampSec);
        lastFrames.put(ch, bitmap);
        Recorder recorder = recorders.get(ch);
        if (recorder != null) recorder.recordVideo(payload);
        for (VideoMonitor monitor : monitors) if (monitor.getAttachedChannel() == ch) monitor.showFrame(bitmap);
        for (IRegisterIOTCListener l : allIotcListeners()) l.receiveFrameData(this, ch, FRAME_WIDTH, FRAME_HEIGHT, false);
        for (InterfaceCtrl.SimpleIRegisterIOTCListener l : simpleIotcListeners) l.receiveFrameData(this, ch, bitmap);
        for (InterfaceCtrl.SimpleIRegisterVideoDataListener l : videoDataListeners) {
            l.onRecvVideoFrame(this, ch, frameNo, timestampSec, true, payload);
            l.onReceiveVideoData(this, ch, payload, info, timestampSec, playback != null);
        }
        int fps = 1000 / (TICK_MS * FRAME_TICKS);
        if (frameNo % fps == 0) {
            for (IRegisterIOTCListener l : allIotcListeners()) l.receiveFrameInfo(this, ch, payload.length * fps * 8 / 1000, fps, 1, frameNo, 0);
        }
    }

    // ---- audio ----

    @Override
    public void TK_startSoundToPhone(int av_channel, boolean custom_audio) {
        io.execute(() -> {
            AVChannel channel = channels.get(av_channel);
            if (channel == null) channelOrRequest(av_channel).listening = true;
            if (channel == null || channel.listening) return;
            channel.listening = true;
            DecodeAudioThread thread = new DecodeAudioThread(channel, this);
            channel.threadDecodeAudio = thread;
            thread.setTalkEnabled(channel.talking);
            thread.start();
            updateMediaTask();
        });
    }

    @Override
    public void TK_stopSoundToPhone(int av_channel) {
        io.execute(() -> {
            AVChannel channel = channels.get(av_channel);
            if (channel != null) stopListening(channel);
            else channelOrRequest(av_channel).listening = false;
            updateMediaTask();
        });
    }

    private void stopListening(AVChannel channel) {
        channel.listening = false;
        DecodeAudioThread thread = channel.threadDecodeAudio;
        channel.threadDecodeAudio = null;
        if (thread != null) thread.requestStop();
        channel.mThreadPlayAudio = null;
        channel.AudioFrameQueue.removeAll();
        Audio a = audio;
        if (a != null) {
            audio = null;
            a.stop();
            a.release();
        }
    }

    @Override
    public void TK_startSoundToDevice(int av_channel, boolean custom_audio) {
        io.execute(() -> {
            AVChannel channel = channels.get(av_channel);
            if (channel == null) channelOrRequest(av_channel).talking = true;
            if (channel == null) return;
            channel.talking = true;
            DecodeAudioThread thread = channel.threadDecodeAudio;
            if (thread != null) thread.setTalkEnabled(true);
            if (channel.talkThread == null) {
                channel.talkThread = daemon(() -> talk(channel), "StandIn-talk");
                channel.talkThread.start();
            }
        });
    }

    /** While the channel talks: reads the microphone, encodes it in the channel's codec and sends it to the camera. */
    private void talk(AVChannel channel) {
        int rate = 8000;
        int size = Math.max(android.media.AudioRecord.getMinBufferSize(rate, android.media.AudioFormat.CHANNEL_IN_MONO,
                android.media.AudioFormat.ENCODING_PCM_16BIT), 640);
        android.media.AudioRecord recorder = new android.media.AudioRecord(android.media.MediaRecorder.AudioSource.MIC, rate,
                android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT, size);
        audioRecorder = recorder;
        recorder.startRecording();
        byte[] pcm = new byte[rate * 2 * TICK_MS / 1000];
        long start = System.currentTimeMillis();
        long sent = 0;
        try {
            while (channel.talkThread == Thread.currentThread()) {
                int n = recorder.read(pcm, 0, pcm.length);
                if (n <= 0) break;
                StandInCamera dev = device;
                if (dev != null && channel.audioInputCodecId == AVFrame.MEDIA_CODEC_AUDIO_G711A) dev.receiveAudio(channel.getChannel(), channel.audioInputCodecId, alaw(pcm, n));
                sent += n;
                // The link carries the sound in real time.
                long ahead = start + sent * 1000 / (rate * 2) - System.currentTimeMillis();
                if (ahead > 0) Thread.sleep(ahead);
            }
        } catch (InterruptedException e) {
            // stop talking
        } finally {
            recorder.stop();
            recorder.release();
            if (audioRecorder == recorder) audioRecorder = null;
            if (channel.talkThread == Thread.currentThread()) channel.talkThread = null;
        }
    }

    /** 16-bit little-endian PCM to G.711 A-law. */
    private static byte[] alaw(byte[] pcm, int length) {
        byte[] out = new byte[length / 2];
        for (int i = 0; i < out.length; i++) {
            int s = ((short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8))) >> 3;
            int mask = 0xD5;
            if (s < 0) {
                mask = 0x55;
                s = -s - 1;
            }
            int seg = 0;
            while (seg < 8 && s >= (0x20 << seg)) seg++;
            int a = seg >= 8 ? 0x7F : (seg << 4) | ((s >> (seg < 2 ? 1 : seg)) & 0x0F);
            out[i] = (byte) (a ^ mask);
        }
        return out;
    }

    @Override
    public void TK_startSoundToDevice(int av_channel, boolean custom_audio, int queue_thresold) {
        TK_startSoundToDevice(av_channel, custom_audio);
    }

    public void TK_startSoundToDevice(int av_channel) {
        TK_startSoundToDevice(av_channel, false);
    }

    @Override
    public void TK_stopSoundToDevice(int av_channel) {
        io.execute(() -> {
            AVChannel channel = channelOrRequest(av_channel);
            channel.talking = false;
            channel.talkThread = null;
            DecodeAudioThread thread = channel.threadDecodeAudio;
            if (thread != null) thread.setTalkEnabled(false);
        });
    }

    @Override
    public void TK_startRecvAudio(int chIndex) {
        TK_startSoundToPhone(chIndex, false);
    }

    @Override
    public void TK_stopRecvAudio(int chIndex) {
        TK_stopSoundToPhone(chIndex);
    }

    @Override
    public void TK_startSendAudioChannel(int chIndex) {
        TK_startSoundToDevice(chIndex, false);
    }

    @Override
    public void TK_stopSendAudioChannel(int chIndex) {
        TK_stopSoundToDevice(chIndex);
    }

    @Override
    public void TK_startRecvFrame(int chIndex, boolean needSendIoCtrl) {
        TK_startShow(chIndex, false, false, false);
    }

    @Override
    public void TK_stopRecvFrame(int chIndex) {
        TK_stopShow(chIndex);
    }

    /**
     * Always G.711 A-law for any index, where the SDK reports the codec the device sends on that
     * channel.
     */
    @Override
    public int TK_getAudioOutputCodecId(int index) {
        return AVFrame.MEDIA_CODEC_AUDIO_G711A;
    }

    @Override
    public int TK_getAudioInputCodecId(int index) {
        AVChannel channel = channels.get(index);
        return channel == null ? -1 : channel.audioInputCodecId;
    }

    @Override
    public void TK_setAudioInputCodecId(int chIndex, int codecId) {
        io.execute(() -> {
            AVChannel channel = channels.get(chIndex);
            if (channel != null) channel.audioInputCodecId = codecId;
        });
    }

    public boolean isAudioDecoderInitialized() {
        return audioDecoderInitialized;
    }

    public void setAudioDecoderInitialized(boolean initialized) {
        audioDecoderInitialized = initialized;
    }

    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public AudioConfig getAudioConfig() {
        return audioConfig;
    }

    public AudioOutputListener getAudioOutputListener() {
        return audioOutputListener;
    }

    public void setAudioOutputListener(AudioOutputListener listener) {
        audioOutputListener = listener;
    }

    public AudioOutputListener getSecondaryAudioOutputListener() {
        return secondaryAudioOutputListener;
    }

    public AcousticEchoCanceler getAcousticEchoCanceler() {
        return acousticEchoCanceler;
    }

    public void setAcousticEchoCanceler(AcousticEchoCanceler canceler) {
        acousticEchoCanceler = canceler;
    }

    public boolean isEchoCancelEnabled() {
        return echoCancelEnabled;
    }

    public android.media.AudioRecord getAudioRecorder() {
        return audioRecorder;
    }

    @Override
    public void TK_startAcousticEchoCanceler() {
        echoCancelEnabled = true;
    }

    @Override
    public void TK_stopAcousticEchoCanceler() {
        echoCancelEnabled = false;
    }

    /**
     * Empty, so the delay settings are ignored, where the SDK applies them to its echo canceller.
     */
    @Override
    public void TK_setAcousticEchoCancelerDelaySize(int frameSize, int filterAdvancedMs) {
    }

    /**
     * Empty, so nothing is played, where the SDK plays the audio through its echo-cancelling path.
     */
    @Override
    public void TK_playAECAudio(byte[] data, int rawodeType, int samplingRate, boolean shot) {
    }

    /**
     * The listener is dropped and never called, where the SDK keeps it and passes audio to it.
     */
    @Override
    public void TK_registerAudioListener(InterfaceCtrl.SimpleOnAudioListener audioListener) {
    }

    @Override
    public void TK_unregisterAudioListener() {
    }

    /**
     * Empty, so no audio reaches the device, where the SDK sends it on the channel.
     */
    @Override
    public void TK_sendAecAudio(int channelId, byte[] audioData, int rawFrameTimestamp, boolean shot) {
    }

    // ---- snapshots and recording ----

    @Override
    public void TK_setSnapshot(int av_channel, String file_path) {
        media.execute(() -> {
            if (writeSnapshot(av_channel, file_path)) {
                CameraListener listener = cameraListener;
                if (listener != null) listener.OnSnapshotComplete();
            }
        });
    }

    @Override
    public boolean TK_setSnapshotByCurrentBitmap(int avChannel, String snapShotPath, long snapshotedFrameIndex) {
        return writeSnapshot(avChannel, snapShotPath);
    }

    private boolean writeSnapshot(int avChannel, String path) {
        Bitmap frame = lastFrames.get(avChannel);
        if (frame == null || path == null) return false;
        try (FileOutputStream out = new FileOutputStream(path)) {
            return frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean TK_startRecordingForChannel(String outputFile, boolean fast, int queueSize, long queueCount) {
        return startRecording(outputFile, true);
    }

    @Override
    public boolean TK_startRecordingWithoutAudio(String outputFile, boolean fast, int queueSize, long queueCount) {
        return startRecording(outputFile, false);
    }

    /** Records the shown channel (the SDK's call names none). */
    private boolean startRecording(String outputFile, boolean withAudio) {
        for (AVChannel channel : channels.values()) {
            if (!channel.showing) continue;
            try {
                recorders.put(channel.getChannel(), new Recorder(outputFile, withAudio));
                recordingChannel = channel.getChannel();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean TK_stopRecording(int av_channel) {
        Recorder recorder = recorders.remove(av_channel);
        if (av_channel == recordingChannel) recordingChannel = -1;
        return recorder != null && recorder.stop();
    }

    public Recorder getRecorder(int avChannel) {
        return recorders.get(avChannel);
    }

    // ---- the rest of the SDK surface: nothing in the app calls these ----

    @Override
    public void TK_connectRDT(int chIndex) {
    }

    @Override
    public boolean TK_registerDisplayYuvListener(InterfaceCtrl.OnDisplayYuvListener displayYuvListener) {
        // Keeps nothing and reports failure, where the SDK registers the listener; the register
        // and unregister calls down to the KY listeners behave the same way here.
        return false;
    }

    @Override
    public boolean TK_unRegisterDisplayYuvListener(InterfaceCtrl.OnDisplayYuvListener displayYuvListener) {
        return false;
    }

    @Override
    public boolean TK_registerRgbListener(InterfaceCtrl.OnDecoderRgbListener onDecoderRgbListener) {
        return false;
    }

    @Override
    public boolean TK_unRegisterRgbListener(InterfaceCtrl.OnDecoderRgbListener onDecoderRgbListener) {
        return false;
    }

    @Override
    public boolean TK_registerYuvListener(InterfaceCtrl.OnDecoderYuvListener onDecoderYuvListener) {
        return false;
    }

    @Override
    public boolean TK_unRegisterYuvListener(InterfaceCtrl.OnDecoderYuvListener onDecoderYuvListener) {
        return false;
    }

    @Override
    public boolean TK_registerKYSDKListeners(InterfaceCtrl.SimpleKYSDKListener simpleKYSDKListener) {
        return false;
    }

    @Override
    public boolean TK_unregisterKYSDKListeners(InterfaceCtrl.SimpleKYSDKListener simpleKYSDKListener) {
        return false;
    }

    /**
     * This and the RDT calls below (create, write, read, init, create-exit, destroy) do nothing
     * here, where the SDK runs RDT transfers with the device.
     */
    @Override
    public void TK_exitRDT() {
    }

    @Override
    public void TK_createRDT(int chIndex) {
    }

    @Override
    public void TK_writeRDT(byte[] buff) {
    }

    @Override
    public void TK_readRDT(String uri) {
    }

    @Override
    public void TK_initRDT() {
    }

    @Override
    public void TK_createExitRDT() {
    }

    @Override
    public void TK_destroyRDT() {
    }

    @Override
    public boolean TK_registerRDTListener(InterfaceCtrl.SimpleIRegisterRDTListener rdtListener) {
        // Reports failure and keeps no listener, where the SDK registers it.
        return false;
    }

    @Override
    public boolean TK_unRegisterRDTListener(InterfaceCtrl.SimpleIRegisterRDTListener rdtListener) {
        return false;
    }

    /**
     * Empty, as is the audio switch below, so the output switches are ignored, where the SDK turns
     * the raw frame or audio output on or off.
     */
    @Override
    public void TK_setOutputFrameData(int aVChIndex, boolean outputFrameData) {
    }

    @Override
    public void TK_setOutputAudioData(int aVChIndex, boolean outputAudioData) {
    }

    @Override
    public int TK_getFreeChannelCommand() {
        int ch = 0;
        while (channels.containsKey(ch)) ch++;
        return ch;
    }

    @Override
    public int TK_getAVChannelCount() {
        return channels.size();
    }

    @Override
    public long TK_getServiceTypeOfChannel(int chIndex) {
        // Always 0, where the SDK returns the service type the channel was started with.
        return 0L;
    }

    /**
     * The decode listener is dropped, where the SDK keeps it; the frame-info register and
     * unregister calls below likewise keep nothing.
     */
    @Override
    public void TK_setOnDecodeListener(InterfaceCtrl.SimpleOnDecodeListener onDecodeListener) {
    }

    @Override
    public void TK_registerFrameInfoListener(InterfaceCtrl.SimpleIRegisterFrameInfoListener simpleIRegisterFrameInfoListener) {
    }

    @Override
    public void TK_unRegisterFrameInfoListener() {
    }

    /**
     * Empty, so no download starts and no data arrives, where the SDK fetches the named file from
     * the device.
     */
    @Override
    public void TK_downloadData(String readFileName, int tarCode) {
    }
}
