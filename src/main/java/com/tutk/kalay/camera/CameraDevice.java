/*
 * Wraps the IOTC Camera for one saved device, keeping the UID, a per-instance UUID, the nickname
 * and the login. Each screen action becomes an IO-control packet on channel 0 or on a given
 * channel. Payloads are either fixed-size zero-filled byte arrays with fields at set offsets, or
 * int lists built by AVIOCTRLDEFs.ints. The only reply handled here is the stream list, which is
 * parsed into channel numbers for streamListReceiver. prepareSession brings up the session the
 * requests go over.
 */
package com.tutk.kalay.camera;

import android.content.Context;
import android.graphics.Bitmap;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * The app's camera: one device of the list with its nickname and login, plus the IO-control
 * requests the screens send. Each request goes out through TK_sendIOCtrlToChannel; its reply
 * reaches the registered IOTC listeners under the reply type the screens switch on.
 */
public class CameraDevice extends Camera {

    /** Receives the channel list of a stream reply (809) before the listeners see the reply. */
    public interface StreamListReceiver {
        void onStreamList(CameraDevice camera, int[] channels);
    }

    /** Set by the app to store a DVR's channels when its stream reply arrives. */
    public static StreamListReceiver streamListReceiver;

    public final String uid;
    /**
     * A new random value per object, so it is not stable across app runs; lookups pair it with the
     * UID.
     */
    private final String uuid = UUID.randomUUID().toString();
    private String nickname;
    private String viewAccount;
    private String viewPassword;
    /** True while a live view shows this camera (push notifications for it stay quiet). */
    public boolean isInLive;
    /** True while a call screen is open for this camera. */
    public boolean isInCall;
    /** Audio mode the live view leaves behind: 0 off, 1 listening, 2 talking. */
    public int audioMode;
    public ThumbnailCallback thumbnailCallback;
    /**
     * Set only by setDeviceTime; no reply handled here updates it.
     */
    private int timeZoneGmtDiff;

    public CameraDevice(String nickname, String uid, String viewAccount, String viewPassword) {
        this.nickname = nickname;
        this.uid = uid;
        this.viewAccount = viewAccount;
        this.viewPassword = viewPassword;
    }

    public String getUid() {
        return uid;
    }

    public String getUuid() {
        return uuid;
    }

    public String getNickname() {
        return nickname;
    }

    /** Keeps the new password for the next connect. */
    public void setPassword(String password) {
        // The camera itself is changed by changePassword, not here.
        this.viewPassword = password;
    }

    /** Brings the session and channel 0 up with the stored login, unless they are up already. */
    public void prepareSession() {
        // Returns early only when both the session and channel 0 are up; if either is down, both
        // connect and start run again.
        if (TK_isSessionConnected() && TK_isChannelConnected(0)) {
            return;
        }
        TK_connect(uid, viewAccount, viewPassword);
        TK_start(0, getLastAuthMode());
    }

    public void changePassword(String oldPassword, String newPassword) {
        // 64 zero-filled bytes: the old password in bytes 0-31 and the new one in 32-63. Longer
        // passwords are cut to 32 bytes, and shorter ones are followed by zeros.
        byte[] data = new byte[64];
        copy(oldPassword, data, 0, 32);
        copy(newPassword, data, 32, 32);
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ, data);
    }

    public void requestSupportStream() {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ, new byte[4]);
    }

    /** Asks a DVR for its channel names (reply 1457). */
    public void selectChannel(int channel) {
        // Unlike most requests here, this one goes to the given channel rather than to channel 0.
        TK_sendIOCtrlToChannel(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_CHANNELNAME_REQ, new byte[4]);
    }

    public void requestOtaSupport() {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_OTA_SUPPORT_REQ, new byte[4]);
    }

    public void requestSdCardInfo() {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, new byte[4]);
    }

    public void formatSdCard() {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ, AVIOCTRLDEFs.ints(0));
    }

    public void requestEventSettings() {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ, AVIOCTRLDEFs.ints(0));
    }

    /** Motion sensitivity of channel 0, 0 off to 100 (reply 805). */
    public void setMotionDetection(int sensitivity) {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ, AVIOCTRLDEFs.ints(0, sensitivity));
    }

    /** Recording mode of channel 0: 0 off, 1 full time, 2 on alarm (reply 785). */
    public void setRecordMode(int mode) {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETRECORD_REQ, AVIOCTRLDEFs.ints(0, mode));
    }

    public void requestRecordMode() {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_REQ, AVIOCTRLDEFs.ints(0));
    }

    public void requestTimeZone(int channel) {
        TK_sendIOCtrlToChannel(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ, new byte[4]);
    }

    /** The GMT offset of the last time set on the camera, as text. */
    public String getTimeZoneInfo(int channel) {
        // Shows the stored offset in whole hours, with a plus sign for zero and above. For
        // example, 28800 seconds gives "GMT+8" and -18000 gives "GMT-5". Before any setDeviceTime
        // call it reads "GMT+0".
        return "GMT" + (timeZoneGmtDiff >= 0 ? "+" : "") + timeZoneGmtDiff / 3600;
    }

    public void setDeviceTime(int year, int month, int day, int hour, int minute, int second, int flag, int gmtOffsetSeconds) {
        // Stored before sending, so getTimeZoneInfo reflects this offset even if the camera never
        // replies.
        timeZoneGmtDiff = gmtOffsetSeconds;
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_TIME_REQ,
                AVIOCTRLDEFs.ints(year, month, day, hour, minute, second, flag, gmtOffsetSeconds));
    }

    public void resetDevice() {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RESET_REQ, new byte[4]);
    }

    public void requestWifiList() {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ, new byte[4]);
    }

    public void sendWifiSettings(byte[] ssid, byte[] password, byte mode, byte enctype) {
        // 68 bytes: the SSID in 0-31 and the password in 32-63, each cut to 32 bytes, then the
        // mode at 64 and the encryption type at 65; bytes 66-67 stay zero.
        byte[] data = new byte[68];
        System.arraycopy(ssid, 0, data, 0, Math.min(ssid.length, 32));
        System.arraycopy(password, 0, data, 32, Math.min(password.length, 32));
        data[64] = mode;
        data[65] = enctype;
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ, data);
    }

    public void setStreamControl(int channel, byte quality) {
        // The quality byte overwrites byte 4, the first byte after the channel, inside the zeroed
        // second field.
        byte[] data = AVIOCTRLDEFs.ints(channel, 0);
        data[4] = quality;
        TK_sendIOCtrlToChannel(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ, data);
    }

    public void requestVideoMode(int channel) {
        TK_sendIOCtrlToChannel(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_VIDEOMODE_REQ, AVIOCTRLDEFs.ints(channel));
    }

    /** Sets the picture flip/mirror mode (reply 881). */
    public void setPtzUpDown(int channel, byte mode) {
        // Same layout as setStreamControl, with the flip/mirror mode in byte 4.
        byte[] data = AVIOCTRLDEFs.ints(channel, 0);
        data[4] = mode;
        TK_sendIOCtrlToChannel(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_VIDEOMODE_REQ, data);
    }

    public void requestIrLed(int channel) {
        TK_sendIOCtrlToChannel(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_IRLED_REQ, AVIOCTRLDEFs.ints(channel));
    }

    public void setIrLed(int channel, byte value) {
        TK_sendIOCtrlToChannel(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_IRLED_REQ, AVIOCTRLDEFs.ints(channel, value));
    }

    /** Asks for the status LED and the battery level (reply 20490). */
    public void requestStatusLed(int channel) {
        TK_sendIOCtrlToChannel(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_STATUSLED_REQ, AVIOCTRLDEFs.ints(channel));
    }

    public void setStatusLed(int channel, byte value) {
        TK_sendIOCtrlToChannel(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_STATUSLED_REQ, AVIOCTRLDEFs.ints(channel, value));
    }

    public void sendDisplayMode(int mode) {
        TK_sendIOCtrlToChannel(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_DISPLAYMODE_REQ, AVIOCTRLDEFs.ints(0, mode));
    }

    /** Playback control (reply 795): START answers with the playback channel, then 827 with the total time. */
    public void sendRecordPlayControl(int channel, int command, int param, byte[] stTimeDay) {
        TK_sendIOCtrlToChannel(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL,
                AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(channel, command, param, stTimeDay));
    }

    /** Saves the shown frame of the recording as its thumbnail, beside it with ".jpg". */
    public void setThumbnailPath(String recordingPath, Context context) {
        Bitmap frame = getCurrentFrame(getRecordingChannel());
        if (frame == null) {
            return;
        }
        // Replaces only the last extension. "clip.mp4" becomes "clip.jpg", and a name without a
        // dot gets ".jpg" added. A dot in a folder name is left alone because the pattern cannot
        // cross a slash.
        String path = recordingPath.replaceAll("\\.[^./]*$", "") + ".jpg";
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            // Writes a JPEG at quality 90; try-with-resources closes the stream even when compress
            // or the write fails.
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // no thumbnail for this recording
        }
    }

    @Override
    protected void onIOCtrlReply(int avChannel, int type, byte[] data) {
        // Only the stream-list reply is handled here, and only while a receiver is set.
        if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP && streamListReceiver != null) {
            // The first four bytes hold the entry count, little-endian; a reply shorter than that
            // counts as empty.
            int count = data.length >= 4 ? com.tutk.IOTC.Packet.byteArrayToInt_Little(data, 0) : 0;
            // Caps the count at the entries the data actually holds, and Math.max keeps it at 0
            // for short replies. For example, 12 bytes claiming 5 entries give 2 channels, and 0
            // bytes give (0 - 4) / 4 = -1, which is raised to 0.
            int[] channels = new int[Math.max(0, Math.min(count, (data.length - 4) / 4))];
            for (int i = 0; i < channels.length; i++) {
                // Each 4-byte entry carries the channel number in its last two bytes,
                // little-endian; bytes of 0x03 and 0x00 there give channel 3.
                channels[i] = (data[4 + i * 4 + 2] & 0xFF) | (data[4 + i * 4 + 3] & 0xFF) << 8;
            }
            streamListReceiver.onStreamList(this, channels);
        }
    }

    private static void copy(String text, byte[] dest, int offset, int max) {
        // A null text copies nothing and leaves the field zero; getBytes uses the platform default
        // charset.
        byte[] b = text == null ? new byte[0] : text.getBytes();
        System.arraycopy(b, 0, dest, offset, Math.min(b.length, max));
    }
}
