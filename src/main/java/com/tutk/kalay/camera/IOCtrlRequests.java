/*
 * Builds request bodies that CameraDevice has no method for.
 */
package com.tutk.kalay.camera;

import com.tutk.IOTC.AVIOCTRLDEFs;

/**
 * Payloads of IO-control requests the playback screens send themselves.
 */
public class IOCtrlRequests {

    /** Seek request (type 828): channel, the event's STimeDay, the offset in seconds. */
    public static byte[] buildSeek(int channel, byte[] stTimeDay, int offsetSeconds) {
        // 16 bytes: the channel in 0-3, the eight time-day bytes in 4-11 and the offset in 12-15.
        // stTimeDay must hold at least eight bytes.
        byte[] data = new byte[16];
        System.arraycopy(AVIOCTRLDEFs.ints(channel), 0, data, 0, 4);
        System.arraycopy(stTimeDay, 0, data, 4, 8);
        System.arraycopy(AVIOCTRLDEFs.ints(offsetSeconds), 0, data, 12, 4);
        return data;
    }
}
