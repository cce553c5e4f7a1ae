/*
 * In-memory model of one device row. The constructor copies the stored values and derives
 * hasSnapshot, while the fields after it start at fixed defaults for other code to change during a
 * session.
 */
package com.tutk.kalay;

import android.graphics.Bitmap;

/**
 * One camera row of the home list: the values of its database row plus the state the screens keep
 * while it is shown.
 */
public class DeviceInfo {
    public long dbId;
    /** The same value as the camera object's getUuid(). */
    public String uuid;
    public String nickname;
    public String uid;
    public String viewAccount;
    public String viewPassword;
    public String connStatus;
    public int eventNotification;
    public int channelIndex;
    public Bitmap snapshot;
    public int audioFormat;
    /** 0 IPC, 1 doorbell, 2 DVR/NVR, 3 fisheye. */
    public int deviceType;
    public int debugMode;
    /** 1 when push notifications are on for this device. */
    public int pushEnabled;
    public int ota;

    /**
     * Session-only fields, outside the constructor; each new DeviceInfo starts again from these
     * defaults.
     */
    public boolean online = false;
    public int failCount = 0;
    /** Set until the first connection of this row has registered its push mapping. */
    public boolean needMapping = true;
    public int sessionMode = -1;
    public boolean hasSnapshot = false;
    public int talkMode = 0;
    public int echoCancelMode = 0;
    public int displayMode = 0;

    /**
     * uuid and connStatus are not device table columns; the caller supplies them with the stored
     * values.
     */
    public DeviceInfo(long dbId, String uuid, String nickname, String uid, String viewAccount, String viewPassword,
                      String connStatus, int eventNotification, int channelIndex, Bitmap snapshot, int audioFormat,
                      int deviceType, int debugMode, int pushEnabled, int ota) {
        this.dbId = dbId;
        this.uuid = uuid;
        this.nickname = nickname;
        this.uid = uid;
        this.viewAccount = viewAccount;
        this.viewPassword = viewPassword;
        this.connStatus = connStatus;
        this.eventNotification = eventNotification;
        this.channelIndex = channelIndex;
        this.snapshot = snapshot;
        this.audioFormat = audioFormat;
        this.deviceType = deviceType;
        this.debugMode = debugMode;
        this.pushEnabled = pushEnabled;
        this.ota = ota;
        // Derived once; assigning snapshot later does not update hasSnapshot.
        this.hasSnapshot = snapshot != null;
    }
}
