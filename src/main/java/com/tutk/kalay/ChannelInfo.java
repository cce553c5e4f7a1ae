/*
 * Plain holder for one channel row: database id, device UID, name, AV channel index and grid
 * position.
 */
package com.tutk.kalay;

/**
 * One channel of a multi-channel device. channelMonitor is its place in the grid, -1 when it is
 * not shown.
 */
public class ChannelInfo {
    public long id;
    public String uid;
    public String channelName;
    public int channelIndex;
    public int channelMonitor;
    public boolean enabled;

    public ChannelInfo(long id, String uid, String name, int index, int monitor) {
        this.id = id;
        this.uid = uid;
        this.channelName = name;
        this.channelIndex = index;
        this.channelMonitor = monitor;
        // enabled is fixed at construction from the starting monitor, true for 0 or more;
        // setChannelMonitor() does not change it.
        this.enabled = monitor >= 0;
    }

    public String getUid() {
        return uid;
    }

    public String getChannelName() {
        return channelName;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public int getChannelMonitor() {
        return channelMonitor;
    }

    public void setChannelMonitor(int monitor) {
        this.channelMonitor = monitor;
    }
}
