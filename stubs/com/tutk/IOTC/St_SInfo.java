// Stand-in for the camera SDK's session info (com.tutk.IOTC.St_SInfo), filled by
// IOTCAPIs.IOTC_Session_Check: connection mode (0 P2P, 1 relay, 2 LAN) and the device's NAT type.
package com.tutk.IOTC;

public class St_SInfo {
    public byte Mode;
    public byte NatType;
}
