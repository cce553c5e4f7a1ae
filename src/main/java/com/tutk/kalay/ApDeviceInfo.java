/*
 * Holds the channels of one device UID; channels starts empty and callers add to it.
 */
package com.tutk.kalay;

import java.util.ArrayList;

/**
 * The channel list of a multi-channel (DVR/NVR) device, filled from its stream-list reply.
 */
public class ApDeviceInfo {
    public String uid;
    public ArrayList<ChannelInfo> channels = new ArrayList<>();

    public ApDeviceInfo(String uid) {
        this.uid = uid;
    }
}
