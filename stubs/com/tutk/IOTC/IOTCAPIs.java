// Stand-in for the camera SDK's session API (com.tutk.IOTC.IOTCAPIs): version, session settings and
// the session check, answered for the in-process stand-in cameras.
package com.tutk.IOTC;

public class IOTCAPIs {
    /** Version reported by the stand-in: 1.0.0.0. */
    public static final int VERSION = 0x01000000;
    static int sessionAliveTimeout = 20;
    static int autoWakeUp;

    public static int IOTC_Get_Version(int[] version) {
        version[0] = VERSION;
        return 0;
    }

    public static int IOTC_Setup_Session_Alive_Timeout(int seconds) {
        sessionAliveTimeout = seconds;
        return 0;
    }

    public static int IOTC_WakeUp_Setup_Auto_WakeUp(int enable) {
        autoWakeUp = enable;
        return 0;
    }

    /** The stand-in cameras are in-process, so every session is a LAN session (mode 2), NAT type 0. */
    public static int IOTC_Session_Check(int sessionId, St_SInfo info) {
        if (sessionId < 0) return -1;
        info.Mode = 2;
        info.NatType = 0;
        return 0;
    }

    public static int IOTC_Get_Nat_Type() {
        return 0;
    }
}
