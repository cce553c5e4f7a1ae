/*
 * Checks DatabaseHelper's device and channel tables by writing through its methods and reading
 * back with the same columns and ordering the screens query with. Each loader opens the database,
 * turns every row into a string and closes it, so tests compare plain lists.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The database rules the screens rest on, read back with the queries the screens use. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseHelper helper = new DatabaseHelper(context);

    /** InitCamActivity's query: all columns in its order, "_id LIMIT 16". */
    private List<String> loadDevices(int column) {
        SQLiteDatabase db = helper.getDatabase();
        Cursor c = db.query("device", new String[]{"_id", "dev_nickname", "dev_uid", "dev_name", "dev_pwd", "view_acc", "view_pwd",
                "event_notification", "camera_channel", "snapshot", "ask_format_sdcard", "audioformat", "dev_type", "debug_mode",
                "notification_mode", "ota"}, null, null, null, null, "_id LIMIT 16");
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) values.add(c.getString(column));
        c.close();
        db.close();
        return values;
    }

    /** ChannelViewActivity's query by uid: "index:name:monitor" per row. */
    private List<String> loadChannels(String uid) {
        SQLiteDatabase db = helper.getDatabase();
        Cursor c = db.query("channel", new String[]{"_id", "dev_uid", "channel_name", "channel_index", "channel_monitor"},
                "dev_uid = ?", new String[]{uid}, null, null, null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) rows.add(c.getInt(3) + ":" + c.getString(2) + ":" + c.getInt(4));
        c.close();
        db.close();
        return rows;
    }

    @Test
    public void devicesLoadInIdOrderAtMostSixteen() {
        for (int i = 0; i < 18; i++)
            helper.addDevice("cam" + i, "UID" + i, "", "", "admin", "pwd", 3, 0, i % 4, 1);
        // UID0 is removed and added again, so it gets a later _id than UID17.
        helper.removeDeviceSettings("UID0");
        helper.addDevice("again", "UID0", "", "", "admin", "pwd", 3, 0, 0, 0);

        List<String> uids = loadDevices(2);
        // Ordered by _id and capped at 16, the list runs from UID1 to UID16, and UID17 and the
        // re-added UID0 fall past the cap.
        assertEquals(16, uids.size());
        assertEquals("UID1", uids.get(0));
        assertEquals("UID16", uids.get(15));
        // Row 1 is UID2, whose dev_type is 2 % 4 = 2; row 0's column 14 reads back the 1 passed
        // when it was added.
        assertEquals("2", loadDevices(12).get(1));
        assertEquals("1", loadDevices(14).get(0));
    }

    @Test
    public void passwordUpdateIsReadBackByUid() {
        helper.addDevice("a", "UIDA", "", "", "admin", "old", 3, 0, 0, 0);
        helper.addDevice("b", "UIDB", "", "", "admin", "old", 3, 0, 0, 0);
        // Only UIDB's view_pwd changes; in _id order UIDA keeps old.
        helper.updatePassword("UIDB", "new123");

        assertEquals("[old, new123]", loadDevices(6).toString());
    }

    @Test
    public void channelsAreKeptAndReplacedPerUid() {
        helper.addChannel("DVR1", "CH1", 0, 0);
        helper.addChannel("DVR1", "CH2", 1, -1);
        helper.addChannel("DVR2", "CH1", 0, 0);

        // Rewrites DVR1's row at index 1 with name Door and monitor 1, replacing CH2 and -1.
        helper.updateChannel("DVR1", 1, 1, "Door");
        assertEquals("[0:CH1:0, 1:Door:1]", loadChannels("DVR1").toString());

        // deleteChannels clears only DVR1's rows, so DVR2's CH1 survives.
        helper.deleteChannels("DVR1");
        helper.addChannel("DVR1", "CH3", 2, 0);
        assertEquals("[2:CH3:0]", loadChannels("DVR1").toString());
        assertEquals("[0:CH1:0]", loadChannels("DVR2").toString());
    }
}
