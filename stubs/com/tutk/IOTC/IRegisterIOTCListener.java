// Stand-in for the camera SDK's listener interface (com.tutk.IOTC.IRegisterIOTCListener): session,
// channel, IO-control and frame callbacks that Camera hands to its registered listeners.
package com.tutk.IOTC;

public interface IRegisterIOTCListener {
    void retStartListen(Camera camera, int avChannel, Boolean listenRet);

    void retStartChannel(Camera camera, int avChannel, int ret);

    void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

    void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);

    void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean isUpdateExtraInfo);

    void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int frameNo, byte[] frameInfo, boolean isIFrame, int codecId);

    void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNumber, int frameCount, int incompleteFrameCount);

    void receiveSessionInfo(Camera camera, int resultCode);

    void onSessionReady();

    void debugChannelInfo(Camera camera, int avChannel, int resultId);

    void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int resultId, byte[] data);

    void debugSessionInfo(Camera camera, int resultId);

    void receiveJsonIOCtrlData(Camera camera, int avChannel, String type, String[] key, int value, int resultId);
}
