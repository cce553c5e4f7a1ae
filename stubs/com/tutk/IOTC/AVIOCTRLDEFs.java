// Stand-in for the camera SDK's IO-control definitions (com.tutk.IOTC.AVIOCTRLDEFs): the request and
// reply types the app and the stand-in cameras exchange, and the payload structures they use.
package com.tutk.IOTC;

import java.util.Calendar;
import java.util.TimeZone;

public class AVIOCTRLDEFs {
    // Playback commands (SMsgAVIoctrlPlayRecord.command), echoed at offset 0 of the 795 reply.
    public static final int AVIOCTRL_RECORD_PLAY_PAUSE = 0;
    public static final int AVIOCTRL_RECORD_PLAY_STOP = 1;
    public static final int AVIOCTRL_RECORD_PLAY_END = 7;
    public static final int AVIOCTRL_RECORD_PLAY_START = 16;
    /** Event type of IOTYPE_USER_IPCAM_EVENT_REPORT: motion (on a doorbell: its ring). */
    public static final int AVIOCTRL_EVENT_MOTIONDECT = 1;

    // Request/reply types. The replies are the numbers the app's handlers switch on; each request
    // is its reply minus one. Layouts: little-endian ints; "ch" is the camera channel (int).
    public static final int IOTYPE_USER_IPCAM_SETRECORD_REQ = 784;          // ch, mode(int: 0 off, 1 full time, 2 alarm)
    public static final int IOTYPE_USER_IPCAM_SETRECORD_RESP = 785;         // ch, result(int)
    public static final int IOTYPE_USER_IPCAM_GETRECORD_REQ = 786;          // ch
    public static final int IOTYPE_USER_IPCAM_GETRECORD_RESP = 787;         // ch, mode(int)
    public static final int IOTYPE_USER_IPCAM_LISTEVENT_REQ = 792;          // SMsgAVIoctrlListEventReq
    public static final int IOTYPE_USER_IPCAM_LISTEVENT_RESP = 793;         // SMsgAVIoctrlListEventResp
    public static final int IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL = 794;     // SMsgAVIoctrlPlayRecord
    public static final int IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP = 795; // command(int), playChannel(int; <0 refused)
    public static final int IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ = 800;      // ch, quality(byte) + 3 reserved
    public static final int IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP = 801;     // result(int)
    public static final int IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ = 802;      // ch
    public static final int IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP = 803;     // ch, quality(byte)
    public static final int IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ = 804;    // ch, sensitivity(int 0-100)
    public static final int IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP = 805;   // ch, result(int)
    public static final int IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ = 806;    // ch
    public static final int IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP = 807;   // ch, sensitivity(int)
    public static final int IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ = 808;   // (empty, 4 bytes)
    public static final int IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP = 809;  // count(int), count x {index(short), ch(short)}
    public static final int IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ = 810;  // ch (sent by Camera when a channel starts)
    public static final int IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP = 811; // ch, codecId(int), 4 zero bytes (no key), sampleRate(int)
    public static final int IOTYPE_USER_IPCAM_DEVINFO_REQ = 816;            // (empty, 4 bytes)
    public static final int IOTYPE_USER_IPCAM_DEVINFO_RESP = 817;           // model[16], vendor[16], version, channels, totalMB(@40; -1 no card), freeMB(@44), 8 reserved
    public static final int IOTYPE_USER_IPCAM_SETPASSWORD_REQ = 818;        // oldPassword[32], newPassword[32]
    public static final int IOTYPE_USER_IPCAM_SETPASSWORD_RESP = 819;       // result(int; 0 ok)
    public static final int IOTYPE_USER_IPCAM_RECORD_TOTAL_TIME_RESP = 827; // totalSeconds(int), videoSize(int); sent after a START
    public static final int IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_REQ = 828; // ch, STimeDay(8), offsetSeconds(int)
    public static final int IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_RESP = 829; // result(byte; 0 ok)
    public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_REQ = 832;         // (empty, 4 bytes)
    public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_RESP = 833;        // count(int), count x SWifiAp(36)
    public static final int IOTYPE_USER_IPCAM_SETWIFI_REQ = 834;            // ssid[32], password[32], mode, enctype, 2 reserved
    public static final int IOTYPE_USER_IPCAM_SETWIFI_RESP = 835;           // result(int)
    public static final int IOTYPE_USER_IPCAM_SET_VIDEOMODE_REQ = 880;      // ch, mode(byte: 0 normal, 1 flip, 2 mirror, 3 both)
    public static final int IOTYPE_USER_IPCAM_SET_VIDEOMODE_RESP = 881;     // ch, result(byte)
    public static final int IOTYPE_USER_IPCAM_GET_VIDEOMODE_REQ = 882;      // ch
    public static final int IOTYPE_USER_IPCAM_GET_VIDEOMODE_RESP = 883;     // ch, mode(byte)
    public static final int IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ = 896;   // storage(int)
    public static final int IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP = 897;  // storage(int), result(byte)
    public static final int IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ = 928;       // (empty, 4 bytes)
    public static final int IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP = 929;      // cbSize(int), isSupported(int), gmtDiffMinutes(int), name[256]
    public static final int IOTYPE_USER_IPCAM_GET_EVENTCONFIG_REQ = 1056;   // ch
    public static final int IOTYPE_USER_IPCAM_GET_EVENTCONFIG_RESP = 1057;  // ch, flags[4] (mail, ftp, push, alarm), value(int)
    public static final int IOTYPE_USER_IPCAM_SET_EVENTCONFIG_REQ = 1058;   // ch, flags[4], value(int)
    public static final int IOTYPE_USER_IPCAM_SET_EVENTCONFIG_RESP = 1059;  // ch, result(int)
    public static final int IOTYPE_USER_IPCAM_GET_CHANNELNAME_REQ = 1456;   // (empty, 4 bytes)
    public static final int IOTYPE_USER_IPCAM_GET_CHANNELNAME_RESP = 1457;  // count(int), count x {index(byte), 3 reserved, name[24]}
    public static final int IOTYPE_USER_IPCAM_SET_TIME_REQ = 2070;          // year, month, day, hour, minute, second, flag, gmtOffsetSeconds (ints)
    public static final int IOTYPE_USER_IPCAM_SET_TIME_RESP = 2071;         // result(int)
    public static final int IOTYPE_USER_IPCAM_PTZ_COMMAND = 4097;           // SMsgAVIoctrlPtzCmd; no reply
    public static final int IOTYPE_USER_IPCAM_EVENT_REPORT = 8191;          // device push: ch, STimeDay(@4), 4 reserved, event(int @16; 1 motion/ring), 4 reserved
    public static final int IOTYPE_USER_IPCAM_GET_IRLED_REQ = 20481;        // ch
    public static final int IOTYPE_USER_IPCAM_GET_IRLED_RESP = 20482;       // value(int)
    public static final int IOTYPE_USER_IPCAM_SET_IRLED_REQ = 20483;        // ch, value(int)
    public static final int IOTYPE_USER_IPCAM_SET_IRLED_RESP = 20484;       // result(int)
    public static final int IOTYPE_USER_IPCAM_GET_STATUSLED_REQ = 20489;    // ch
    public static final int IOTYPE_USER_IPCAM_GET_STATUSLED_RESP = 20490;   // value(int), battery(byte @4; 0-100)
    public static final int IOTYPE_USER_IPCAM_SET_STATUSLED_REQ = 20491;    // ch, value(int)
    public static final int IOTYPE_USER_IPCAM_SET_STATUSLED_RESP = 20492;   // result(int)
    public static final int IOTYPE_USER_IPCAM_SET_DISPLAYMODE_REQ = 20493;  // ch, mode(int)
    public static final int IOTYPE_USER_IPCAM_SET_DISPLAYMODE_RESP = 20494; // ch, result(int)
    public static final int IOTYPE_USER_IPCAM_RESET_REQ = 24577;            // (empty, 4 bytes)
    public static final int IOTYPE_USER_IPCAM_RESET_RESP = 24578;           // result(byte)
    public static final int IOTYPE_USER_IPCAM_OTA_SUPPORT_REQ = 32778;      // (empty, 4 bytes)
    public static final int IOTYPE_USER_IPCAM_OTA_SUPPORT_RESP = 32779;     // supported(byte)

    /** Little-endian ints, in order. */
    public static byte[] ints(int... values) {
        byte[] b = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) System.arraycopy(Packet.intToByteArray_Little(values[i]), 0, b, i * 4, 4);
        return b;
    }

    /** 8 bytes: year (2, little-endian), month, day, weekday, hour, minute, second; UTC. */
    public static class STimeDay {
        public int year;
        public int month;
        public int day;
        public int wday;
        public int hour;
        public int minute;
        public int second;

        public STimeDay(byte[] data) {
            if (data == null || data.length < 8) return;
            year = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
            month = data[2];
            day = data[3];
            wday = data[4];
            hour = data[5];
            minute = data[6];
            second = data[7];
        }

        public static byte[] parseContent(long millis) {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(millis);
            int year = c.get(Calendar.YEAR);
            return new byte[] {(byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
                    (byte) (c.get(Calendar.DAY_OF_WEEK) - 1), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
        }

        public byte[] toByteArray() {
            return new byte[] {(byte) year, (byte) (year >> 8), (byte) month, (byte) day, (byte) wday, (byte) hour, (byte) minute, (byte) second};
        }

        public long getTimeInMillis() {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.clear();
            c.set(year, month - 1, day, hour, minute, second);
            return c.getTimeInMillis();
        }

        public String getLocalTime() {
            return format("yyyy/MM/dd HH:mm:ss");
        }

        /** The same time without '/' or ':', for file names. */
        public String getLocalTime2() {
            return format("yyyyMMdd_HHmmss");
        }

        private String format(String pattern) {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern, java.util.Locale.US);
            f.setTimeZone(TimeZone.getDefault());
            return f.format(new java.util.Date(getTimeInMillis()));
        }
    }

    /** One access point of the Wi-Fi list reply: 32-byte SSID, mode, encryption, signal, status. */
    public static class SWifiAp {
        public byte[] ssid = new byte[32];
        public byte mode;
        public byte enctype;
        public byte signal;
        public byte status;

        public SWifiAp(byte[] ssid, byte mode, byte enctype, byte signal, byte status) {
            System.arraycopy(ssid, 0, this.ssid, 0, Math.min(ssid.length, 32));
            this.mode = mode;
            this.enctype = enctype;
            this.signal = signal;
            this.status = status;
        }

        public static int getTotalSize() {
            return 36;
        }
    }

    /** PTZ request: control, speed, point, limit, aux, channel (8 bytes with 2 reserved). */
    public static class SMsgAVIoctrlPtzCmd {
        public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) {
            return new byte[] {control, speed, point, limit, aux, channel, 0, 0};
        }
    }

    /** Playback control (24 bytes): ch, command, param, STimeDay(8), 4 reserved. */
    public static class SMsgAVIoctrlPlayRecord {
        public static byte[] parseContent(int channel, int command, int param, byte[] stTimeDay) {
            byte[] b = new byte[24];
            System.arraycopy(ints(channel, command, param), 0, b, 0, 12);
            System.arraycopy(stTimeDay, 0, b, 12, 8);
            return b;
        }
    }

    /**
     * Event-list search (24 bytes): ch, start STimeDay(8), end STimeDay(8), event type (byte; 0 all),
     * status (byte), 2 reserved.
     */
    public static class SMsgAVIoctrlListEventReq {
        public static byte[] parseContent(int channel, byte[] startTimeDay, byte[] endTimeDay, byte event, byte status) {
            byte[] b = new byte[24];
            System.arraycopy(ints(channel), 0, b, 0, 4);
            System.arraycopy(startTimeDay, 0, b, 4, 8);
            System.arraycopy(endTimeDay, 0, b, 12, 8);
            b[20] = event;
            b[21] = status;
            return b;
        }
    }

    /**
     * Event-list reply: ch(int), total(int), index(byte), endflag(byte; 1 on the last reply),
     * count(byte), 1 reserved, then count x SAvEvent(12).
     */
    public static class SMsgAVIoctrlListEventResp {
        public static final int HEADER_SIZE = 12;
        public int channel;
        public int total;
        public byte index;
        public byte endflag;
        public SAvEvent[] events;

        public SMsgAVIoctrlListEventResp(byte[] data) {
            channel = Packet.byteArrayToInt_Little(data, 0);
            total = Packet.byteArrayToInt_Little(data, 4);
            index = data[8];
            endflag = data[9];
            int count = Math.min(data[10] & 0xFF, (data.length - HEADER_SIZE) / SAvEvent.SIZE);
            events = new SAvEvent[count];
            for (int i = 0; i < count; i++) events[i] = new SAvEvent(data, HEADER_SIZE + i * SAvEvent.SIZE);
        }

        static byte[] build(int channel, java.util.List<Long> utcMillis) {
            byte[] b = new byte[HEADER_SIZE + utcMillis.size() * SAvEvent.SIZE];
            System.arraycopy(ints(channel, utcMillis.size()), 0, b, 0, 8);
            b[9] = 1;
            b[10] = (byte) utcMillis.size();
            for (int i = 0; i < utcMillis.size(); i++) {
                int o = HEADER_SIZE + i * SAvEvent.SIZE;
                System.arraycopy(STimeDay.parseContent(utcMillis.get(i)), 0, b, o, 8);
                b[o + 8] = 1;
            }
            return b;
        }
    }

    /** One recorded event (12 bytes): STimeDay(8), event type(byte; 1 motion), status(byte), 2 reserved. */
    public static class SAvEvent {
        public static final int SIZE = 12;
        public final byte[] utctime = new byte[8];
        public final byte event;
        public final byte status;

        public SAvEvent(byte[] data, int offset) {
            System.arraycopy(data, offset, utctime, 0, 8);
            event = data[offset + 8];
            status = data[offset + 9];
        }
    }
}
