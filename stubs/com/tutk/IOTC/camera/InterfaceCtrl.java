// Stand-in for the camera SDK's listener holder (com.tutk.IOTC.camera.InterfaceCtrl): the listener
// interfaces and the Simple* adapters (empty defaults) that the app and CameraMethod name.
package com.tutk.IOTC.camera;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CameraListener;
import com.tutk.IOTC.IRegisterIOTCListener;

/**
 * Nests each callback type as a static member; SimpleMonitorListener and
 * SimpleIRegisterVideoDataListener are plain classes implementing no interface, so callers
 * subclass them directly, and the last eight types declare no members at all.
 */
public class InterfaceCtrl {

    public static class SimpleIRegisterIOTCListener implements IRegisterIOTCListener {
        public void retStartListen(Camera camera, int avChannel, Boolean listenRet) {}
        public void retStartChannel(Camera camera, int avChannel, int ret) {}
        public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {}
        public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {}
        public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean isUpdateExtraInfo) {}
        /** Each decoded frame as a Bitmap (simple listeners only). */
        public void receiveFrameData(Camera camera, int avChannel, android.graphics.Bitmap bitmap) {}
        public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int frameNo, byte[] frameInfo, boolean isIFrame, int codecId) {}
        public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNumber, int frameCount, int incompleteFrameCount) {}
        public void receiveSessionInfo(Camera camera, int resultCode) {}
        public void onSessionReady() {}
        public void debugChannelInfo(Camera camera, int avChannel, int resultId) {}
        public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int resultId, byte[] data) {}
        public void debugSessionInfo(Camera camera, int resultId) {}
        public void receiveJsonIOCtrlData(Camera camera, int avChannel, String type, String[] key, int value, int resultId) {}
    }

    public static class SimpleCameraListener implements CameraListener {
        public void OnSnapshotComplete() {}
    }

    public static class SimpleMonitorListener {
        public void OnClick() {}
        public void returnScaleLevel(float level) {}
        public void monitorIsReady(int sessionChannel, boolean isReady) {}
    }

    public static class SimpleIRegisterVideoDataListener {
        public void onReceiveVideoData(Camera camera, int sessionChannel, byte[] data, byte[] info, long timestamp, boolean isFromRecord) {}
        public void onRecvAudioData(Camera camera, int sessionChannel, int frameNo, long timestamp, byte[] pcm) {}
        public void onRecvVideoFrame(Camera camera, int sessionChannel, int frameNo, long timestamp, boolean keyFrame, byte[] data) {}
    }

    // Named by CameraMethod only; nothing in the app calls into them.
    public static class SimpleOnAudioListener {}

    public static class SimpleOnDecodeListener {}

    public static class SimpleIRegisterFrameInfoListener {}

    public static class SimpleIRegisterRDTListener {}

    public static class SimpleKYSDKListener {}

    public interface OnDisplayYuvListener {}

    public interface OnDecoderRgbListener {}

    public interface OnDecoderYuvListener {}
}
