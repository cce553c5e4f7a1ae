// Stand-in for the camera SDK's LAN search result (com.tutk.IOTC.st_LanSearchInfo): one found
// stand-in camera, its UID padded with NULs as the SDK gives it.
package com.tutk.IOTC;

public class st_LanSearchInfo {
    public byte[] UID = new byte[20];
    public byte[] IP = new byte[16];
    public int port;
}
