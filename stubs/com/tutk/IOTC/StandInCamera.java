// Part of the camera SDK stand-in: one stand-in camera (the device). It keeps its own state and
// answers each IO-control request by changing and reporting that state; it also holds its recorded
// events and the playbacks running on it, and the talk audio it has received. Types: 0 plain,
// 1 doorbell, 2 DVR, 3 fisheye. An offline camera does not answer: a connect to it times out.
package com.tutk.IOTC;

import static com.tutk.IOTC.AVIOCTRLDEFs.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests reach handle, which holds the object lock and reads the channel from the payload's
 * first four bytes little-endian (0 when the payload is null or shorter) before building its
 * replies; PTZ commands change pan or tilt without replying. Recorded events are minute-aligned
 * start times per channel. A START whose time falls inside one creates a Playback stored under
 * PLAYBACK_BASE plus the channel, or resumes a paused one. A progress request seeks it, and
 * advance adds the given milliseconds, removing the playback and returning the END reply once
 * EVENT_SECONDS are reached.
 */
public class StandInCamera {
    /** Each recorded event lasts this long; playback channels are PLAYBACK_BASE + camera channel. */
    public static final int EVENT_SECONDS = 30 * 60;
    public static final int PLAYBACK_BASE = 16;
    private static final String[] WIFI = {"Home-2.4G", "Office", "Guest"};

    public final String uid;
    public final int type;
    public final int channels;
    public final String name;
    public volatile boolean online;
    private String password;
    private String wifiSsid = WIFI[0];
    private int sdTotalMb = 30436;
    private int sdFreeMb = 12010;
    private int recordMode = 1;
    private int motionSensitivity = 50;
    private final byte[] eventFlags = {0, 0, 1, 0};
    private int eventValue = 30;
    private int gmtDiffMinutes;
    private long clockOffsetMillis;
    private final Map<Integer, Integer> quality = new HashMap<>();
    private final Map<Integer, Integer> videoMode = new HashMap<>();
    private final Map<Integer, Integer> irLed = new HashMap<>();
    private int statusLed = 1;
    private int battery = 80;
    private int displayMode;
    private int ptzPan;
    private int ptzTilt;
    private final Map<Integer, List<Long>> events = new HashMap<>();
    private final Map<Integer, Playback> playbacks = new HashMap<>();
    private long talkBytes;

    StandInCamera(String uid, String password, int type, int channels, boolean online, String name) {
        this.uid = uid;
        this.password = password;
        this.type = type;
        this.channels = Math.max(1, channels);
        this.online = online;
        this.name = name;
        // Three events per channel, one hour apart, the last one an hour ago.
        long hour = 3600_000L;
        long now = System.currentTimeMillis() / 60_000 * 60_000;
        for (int ch = 0; ch < this.channels; ch++) {
            List<Long> list = new ArrayList<>();
            for (int i = 3; i >= 1; i--) list.add(now - i * hour - ch * 60_000L);
            events.put(ch, list);
        }
    }

    static int typeOf(String word) {
        switch (word.toLowerCase()) {
            case "doorbell": return 1;
            case "dvr": return 2;
            case "fisheye": return 3;
            default: return 0;
        }
    }

    synchronized boolean checkPassword(String account, String pwd) {
        return password.equals(pwd);
    }

    /**
     * The device's own action: reports an event to every app session connected to it
     * (IOTYPE_USER_IPCAM_EVENT_REPORT; AVIOCTRL_EVENT_MOTIONDECT is a motion, and on a doorbell its ring).
     */
    public void raiseEvent(int event) {
        byte[] b = new byte[24];
        System.arraycopy(STimeDay.parseContent(System.currentTimeMillis()), 0, b, 4, 8);
        System.arraycopy(ints(event), 0, b, 16, 4);
        Camera.deviceReport(this, 0, IOTYPE_USER_IPCAM_EVENT_REPORT, b);
    }

    /** The device's own action: unplugged (false) it leaves the network, plugged back in (true) it is found and answers again. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    /** Talk audio from the app: the camera takes what comes in the codec it announced (G.711 A-law). */
    synchronized void receiveAudio(int avChannel, int codec, byte[] data) {
        if (codec == AVFrame.MEDIA_CODEC_AUDIO_G711A) talkBytes += data.length;
    }

    /** Bytes of talk audio the camera has received. */
    public synchronized long getTalkBytes() {
        return talkBytes;
    }

    public synchronized int getPtzPan() {
        return ptzPan;
    }

    public synchronized int getPtzTilt() {
        return ptzTilt;
    }

    /** A reply: type and payload. */
    static final class Reply {
        final int type;
        final byte[] data;

        Reply(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    synchronized Playback playback(int avChannel) {
        return playbacks.get(avChannel);
    }

    /** Answers one request; an unknown type gets no reply. */
    synchronized List<Reply> handle(int avChannel, int type, byte[] d) {
        List<Reply> out = new ArrayList<>();
        int ch = d != null && d.length >= 4 ? Packet.byteArrayToInt_Little(d, 0) : 0;
        switch (type) {
            case IOTYPE_USER_IPCAM_SETPASSWORD_REQ: {
                String old = text(d, 0, 32);
                boolean ok = old.equals(password);
                if (ok) password = text(d, 32, 32);
                out.add(new Reply(IOTYPE_USER_IPCAM_SETPASSWORD_RESP, ints(ok ? 0 : -1)));
                break;
            }
            case IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ: {
                byte[] b = new byte[4 + channels * 4];
                System.arraycopy(ints(channels), 0, b, 0, 4);
                for (int i = 0; i < channels; i++) {
                    b[4 + i * 4] = (byte) i;
                    b[4 + i * 4 + 2] = (byte) i;
                }
                out.add(new Reply(IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP, b));
                break;
            }
            case IOTYPE_USER_IPCAM_GET_CHANNELNAME_REQ: {
                byte[] b = new byte[4 + channels * 28];
                System.arraycopy(ints(channels), 0, b, 0, 4);
                for (int i = 0; i < channels; i++) {
                    b[4 + i * 28] = (byte) i;
                    byte[] n = ("CH" + (i + 1)).getBytes();
                    System.arraycopy(n, 0, b, 8 + i * 28, n.length);
                }
                out.add(new Reply(IOTYPE_USER_IPCAM_GET_CHANNELNAME_RESP, b));
                break;
            }
            case IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ: {
                // Format only: bytes 8-11 stay zero, no vendor key.
                out.add(new Reply(IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP, ints(ch, AVFrame.MEDIA_CODEC_AUDIO_G711A, 0, 8000)));
                break;
            }
            case IOTYPE_USER_IPCAM_DEVINFO_REQ: {
                byte[] b = new byte[56];
                put(b, 0, "STANDIN-" + this.type, 16);
                put(b, 16, "stand-in", 16);
                System.arraycopy(ints(0x01000000, channels, sdTotalMb, sdFreeMb), 0, b, 32, 16);
                out.add(new Reply(IOTYPE_USER_IPCAM_DEVINFO_RESP, b));
                break;
            }
            case IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ: {
                boolean ok = sdTotalMb > 0;
                if (ok) {
                    sdFreeMb = sdTotalMb;
                    for (List<Long> list : events.values()) list.clear();
                }
                byte[] b = new byte[8];
                b[4] = (byte) (ok ? 0 : 1);
                out.add(new Reply(IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP, b));
                break;
            }
            case IOTYPE_USER_IPCAM_GETRECORD_REQ:
                out.add(new Reply(IOTYPE_USER_IPCAM_GETRECORD_RESP, ints(ch, recordMode)));
                break;
            case IOTYPE_USER_IPCAM_SETRECORD_REQ:
                recordMode = Packet.byteArrayToInt_Little(d, 4);
                out.add(new Reply(IOTYPE_USER_IPCAM_SETRECORD_RESP, ints(ch, 0)));
                break;
            case IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ:
                out.add(new Reply(IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP, ints(ch, motionSensitivity)));
                break;
            case IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ:
                motionSensitivity = Packet.byteArrayToInt_Little(d, 4);
                out.add(new Reply(IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP, ints(ch, 0)));
                break;
            case IOTYPE_USER_IPCAM_GET_EVENTCONFIG_REQ: {
                byte[] b = ints(ch, 0, eventValue);
                System.arraycopy(eventFlags, 0, b, 4, 4);
                out.add(new Reply(IOTYPE_USER_IPCAM_GET_EVENTCONFIG_RESP, b));
                break;
            }
            case IOTYPE_USER_IPCAM_SET_EVENTCONFIG_REQ:
                System.arraycopy(d, 4, eventFlags, 0, 4);
                eventValue = Packet.byteArrayToInt_Little(d, 8);
                out.add(new Reply(IOTYPE_USER_IPCAM_SET_EVENTCONFIG_RESP, ints(ch, 0)));
                break;
            case IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ: {
                byte[] b = new byte[268];
                System.arraycopy(ints(268, 1, gmtDiffMinutes), 0, b, 0, 12);
                put(b, 12, "GMT" + (gmtDiffMinutes >= 0 ? "+" : "-") + Math.abs(gmtDiffMinutes / 60), 256);
                out.add(new Reply(IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP, b));
                break;
            }
            case IOTYPE_USER_IPCAM_SET_TIME_REQ: {
                java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
                c.clear();
                c.set(ch, Packet.byteArrayToInt_Little(d, 4) - 1, Packet.byteArrayToInt_Little(d, 8), Packet.byteArrayToInt_Little(d, 12),
                        Packet.byteArrayToInt_Little(d, 16), Packet.byteArrayToInt_Little(d, 20));
                gmtDiffMinutes = Packet.byteArrayToInt_Little(d, 28) / 60;
                clockOffsetMillis = c.getTimeInMillis() - gmtDiffMinutes * 60_000L - System.currentTimeMillis();
                out.add(new Reply(IOTYPE_USER_IPCAM_SET_TIME_RESP, ints(0)));
                break;
            }
            case IOTYPE_USER_IPCAM_RESET_REQ:
                recordMode = 1;
                motionSensitivity = 50;
                statusLed = 1;
                quality.clear();
                videoMode.clear();
                irLed.clear();
                out.add(new Reply(IOTYPE_USER_IPCAM_RESET_RESP, new byte[4]));
                break;
            case IOTYPE_USER_IPCAM_LISTWIFIAP_REQ: {
                byte[] b = new byte[4 + WIFI.length * 36];
                System.arraycopy(ints(WIFI.length), 0, b, 0, 4);
                for (int i = 0; i < WIFI.length; i++) {
                    int o = 4 + i * 36;
                    put(b, o, WIFI[i], 32);
                    b[o + 32] = 1;
                    b[o + 33] = 4;
                    b[o + 34] = (byte) (90 - i * 20);
                    b[o + 35] = (byte) (WIFI[i].equals(wifiSsid) ? 1 : 0);
                }
                out.add(new Reply(IOTYPE_USER_IPCAM_LISTWIFIAP_RESP, b));
                break;
            }
            case IOTYPE_USER_IPCAM_SETWIFI_REQ:
                wifiSsid = text(d, 0, 32);
                out.add(new Reply(IOTYPE_USER_IPCAM_SETWIFI_RESP, ints(0)));
                break;
            case IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ:
                quality.put(ch, (int) d[4]);
                out.add(new Reply(IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP, ints(0)));
                break;
            case IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ: {
                byte[] b = ints(ch, 0);
                b[4] = (byte) (int) quality.getOrDefault(ch, 1);
                out.add(new Reply(IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP, b));
                break;
            }
            case IOTYPE_USER_IPCAM_SET_VIDEOMODE_REQ: {
                // 1 turns the picture upside down, or back; any other value is the mode itself
                videoMode.put(ch, d[4] == 1 ? videoMode.getOrDefault(ch, 0) ^ 1 : d[4]);
                out.add(new Reply(IOTYPE_USER_IPCAM_SET_VIDEOMODE_RESP, ints(ch, 0)));
                break;
            }
            case IOTYPE_USER_IPCAM_GET_VIDEOMODE_REQ: {
                byte[] b = ints(ch, 0);
                b[4] = (byte) (int) videoMode.getOrDefault(ch, 0);
                out.add(new Reply(IOTYPE_USER_IPCAM_GET_VIDEOMODE_RESP, b));
                break;
            }
            case IOTYPE_USER_IPCAM_GET_IRLED_REQ:
                out.add(new Reply(IOTYPE_USER_IPCAM_GET_IRLED_RESP, ints(irLed.getOrDefault(ch, 0))));
                break;
            case IOTYPE_USER_IPCAM_SET_IRLED_REQ:
                irLed.put(ch, Packet.byteArrayToInt_Little(d, 4));
                out.add(new Reply(IOTYPE_USER_IPCAM_SET_IRLED_RESP, ints(0)));
                break;
            case IOTYPE_USER_IPCAM_GET_STATUSLED_REQ: {
                byte[] b = ints(statusLed, 0);
                b[4] = (byte) battery;
                out.add(new Reply(IOTYPE_USER_IPCAM_GET_STATUSLED_RESP, b));
                break;
            }
            case IOTYPE_USER_IPCAM_SET_STATUSLED_REQ:
                statusLed = Packet.byteArrayToInt_Little(d, 4);
                out.add(new Reply(IOTYPE_USER_IPCAM_SET_STATUSLED_RESP, ints(0)));
                break;
            case IOTYPE_USER_IPCAM_SET_DISPLAYMODE_REQ:
                displayMode = Packet.byteArrayToInt_Little(d, 4);
                out.add(new Reply(IOTYPE_USER_IPCAM_SET_DISPLAYMODE_RESP, ints(ch, 0)));
                break;
            case IOTYPE_USER_IPCAM_OTA_SUPPORT_REQ:
                out.add(new Reply(IOTYPE_USER_IPCAM_OTA_SUPPORT_RESP, new byte[] {1, 0, 0, 0}));
                break;
            case IOTYPE_USER_IPCAM_PTZ_COMMAND: {
                // control 1 up, 2 down, 3 left, 6 right; 0 stop
                int step = Math.max(1, d[1] / 8);
                if (d[0] == 1) ptzTilt += step;
                else if (d[0] == 2) ptzTilt -= step;
                else if (d[0] == 3) ptzPan -= step;
                else if (d[0] == 6) ptzPan += step;
                break;
            }
            case IOTYPE_USER_IPCAM_LISTEVENT_REQ:
                listEvents(ch, new AVIOCTRLDEFs.STimeDay(java.util.Arrays.copyOfRange(d, 4, 12)).getTimeInMillis(),
                        new AVIOCTRLDEFs.STimeDay(java.util.Arrays.copyOfRange(d, 12, 20)).getTimeInMillis(), out);
                break;
            case IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL:
                playControl(ch, Packet.byteArrayToInt_Little(d, 4), new AVIOCTRLDEFs.STimeDay(java.util.Arrays.copyOfRange(d, 12, 20)), out);
                break;
            case IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_REQ: {
                Playback p = playbacks.get(PLAYBACK_BASE + ch);
                int offset = Packet.byteArrayToInt_Little(d, 12);
                boolean ok = p != null && offset >= 0 && offset < EVENT_SECONDS;
                if (ok) p.positionMillis = offset * 1000L;
                out.add(new Reply(IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_RESP, new byte[] {(byte) (ok ? 0 : 1), 0, 0, 0}));
                break;
            }
            default:
                break;
        }
        return out;
    }

    private void listEvents(int ch, long start, long end, List<Reply> out) {
        List<Long> found = new ArrayList<>();
        for (long t : events.getOrDefault(ch, new ArrayList<>())) if (t >= start && t <= end) found.add(t);
        out.add(new Reply(IOTYPE_USER_IPCAM_LISTEVENT_RESP, SMsgAVIoctrlListEventResp.build(ch, found)));
    }

    private void playControl(int ch, int command, STimeDay time, List<Reply> out) {
        int playChannel = PLAYBACK_BASE + ch;
        Playback p = playbacks.get(playChannel);
        switch (command) {
            case AVIOCTRL_RECORD_PLAY_START:
                Long start = recordingAt(ch, time.getTimeInMillis());
                if (p != null && p.paused) {
                    p.paused = false;
                } else if (start != null) {
                    // A START inside a recording plays it from that time on.
                    p = new Playback(start);
                    p.positionMillis = time.getTimeInMillis() - start;
                    playbacks.put(playChannel, p);
                } else {
                    playChannel = -1;
                }
                out.add(new Reply(IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP, ints(command, playChannel)));
                if (playChannel >= 0) out.add(new Reply(IOTYPE_USER_IPCAM_RECORD_TOTAL_TIME_RESP, ints(EVENT_SECONDS, EVENT_SECONDS * 25_000)));
                break;
            case AVIOCTRL_RECORD_PLAY_PAUSE:
                if (p != null) p.paused = !p.paused;
                out.add(new Reply(IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP, ints(command, p != null ? playChannel : -1)));
                break;
            case AVIOCTRL_RECORD_PLAY_STOP:
                playbacks.remove(playChannel);
                out.add(new Reply(IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP, ints(command, playChannel)));
                break;
            default:
                out.add(new Reply(IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP, ints(command, p != null ? playChannel : -1)));
                break;
        }
    }

    /** Start of the channel's recording that covers the time (the latest one), or null. */
    private Long recordingAt(int ch, long millis) {
        Long found = null;
        for (long t : events.getOrDefault(ch, new ArrayList<>())) if (t <= millis && millis - t < EVENT_SECONDS * 1000L && (found == null || t > found)) found = t;
        return found;
    }

    /** Advances a playback by one frame; returns the end reply once it has run through its event. */
    synchronized Reply advance(int avChannel, long millis) {
        Playback p = playbacks.get(avChannel);
        if (p == null || p.paused) return null;
        p.positionMillis += millis;
        if (p.positionMillis < EVENT_SECONDS * 1000L) return null;
        playbacks.remove(avChannel);
        return new Reply(IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP, ints(AVIOCTRL_RECORD_PLAY_END, avChannel));
    }

    /** A running playback of one recorded event. */
    static final class Playback {
        final long eventMillis;
        long positionMillis;
        boolean paused;

        Playback(long eventMillis) {
            this.eventMillis = eventMillis;
        }
    }

    private static String text(byte[] d, int offset, int max) {
        int end = offset;
        while (end < offset + max && end < d.length && d[end] != 0) end++;
        return new String(d, offset, end - offset);
    }

    private static void put(byte[] b, int offset, String s, int max) {
        byte[] t = s.getBytes();
        System.arraycopy(t, 0, b, offset, Math.min(t.length, max));
    }
}
