/*
 * Creates the SQLite schema for devices, their channels and push mappings, and performs every
 * write to it. Each write opens a writable handle through getDatabase(), runs one statement or a
 * pair, and closes the handle before returning, so no handle is held between calls; update() is
 * the shared path for single-statement updates. Some calls key device rows by _id and others by
 * dev_uid, and channel rows are tied to a device only through dev_uid.
 */
package com.tutk.kalay;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The app's database: the "device" table (one row per camera, columns in the order the home screen
 * reads them), the "channel" table (the channels of multi-channel devices) and the "mapping" table
 * (UIDs whose push mapping was registered after their first connection).
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "device.db";
    private static final int DB_VERSION = 1;

    /** 1 while the home screen is between onStart and onStop. */
    public static int visibleState = 0;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns with defaults (ask_format_sdcard, audioformat, debug_mode, notification_mode)
        // take those values because addDevice() leaves them out; dev_type and ota are always set
        // explicitly.
        db.execSQL("CREATE TABLE device (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_nickname TEXT, dev_uid TEXT, "
                + "dev_name TEXT, dev_pwd TEXT, view_acc TEXT, view_pwd TEXT, event_notification INTEGER, "
                + "camera_channel INTEGER, snapshot BLOB, ask_format_sdcard INTEGER DEFAULT 1, "
                + "audioformat INTEGER DEFAULT 0, dev_type INTEGER DEFAULT 0, debug_mode INTEGER DEFAULT 0, "
                + "notification_mode INTEGER DEFAULT 1, ota INTEGER DEFAULT 0)");
        // Channel rows refer to a device only by dev_uid text, with no foreign key, so
        // removeDevice() and deleteChannels() delete them by UID.
        db.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_uid TEXT, channel_name TEXT, "
                + "channel_index INTEGER, channel_monitor INTEGER)");
        // UNIQUE on dev_uid lets registerMapping() run repeatedly: a second insert for the same
        // UID conflicts and is ignored.
        db.execSQL("CREATE TABLE mapping (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_uid TEXT UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A fresh handle on each call; the caller closes it.
     */
    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    /**
     * Decodes the whole array; BitmapFactory returns null when the bytes are not an image, and a
     * null array throws at data.length.
     */
    public static Bitmap decodeBitmap(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public long addDevice(String nickname, String uid, String devName, String devPwd, String viewAcc, String viewPwd,
                          int eventNotification, int cameraChannel, int devType, int ota) {
        ContentValues values = new ContentValues();
        values.put("dev_nickname", nickname);
        values.put("dev_uid", uid);
        values.put("dev_name", devName);
        values.put("dev_pwd", devPwd);
        values.put("view_acc", viewAcc);
        values.put("view_pwd", viewPwd);
        values.put("event_notification", eventNotification);
        values.put("camera_channel", cameraChannel);
        values.put("dev_type", devType);
        values.put("ota", ota);
        SQLiteDatabase db = getDatabase();
        // insert() returns the new row's _id, or -1 when the insert fails, and the caller gets
        // that value unchanged.
        long id = db.insert("device", null, values);
        db.close();
        return id;
    }

    public void updateDevice(long dbId, String uid, String nickname, String devName, String devPwd, String viewAcc,
                             String viewPwd, int eventNotification, int cameraChannel) {
        ContentValues values = new ContentValues();
        values.put("dev_uid", uid);
        values.put("dev_nickname", nickname);
        values.put("dev_name", devName);
        values.put("dev_pwd", devPwd);
        values.put("view_acc", viewAcc);
        values.put("view_pwd", viewPwd);
        values.put("event_notification", eventNotification);
        values.put("camera_channel", cameraChannel);
        // Matches by _id, so this call can also change the row's UID.
        update("device", values, "_id = ?", String.valueOf(dbId));
    }

    public void updatePassword(String uid, String viewPwd) {
        ContentValues values = new ContentValues();
        values.put("view_pwd", viewPwd);
        // Keyed by UID, so every device row with this dev_uid gets the new value;
        // updateAudioFormat() works the same way.
        update("device", values, "dev_uid = ?", uid);
    }

    public void updateAudioFormat(String uid, int audioFormat) {
        ContentValues values = new ContentValues();
        values.put("audioformat", audioFormat);
        update("device", values, "dev_uid = ?", uid);
    }

    public void updateDeviceFlags(long dbId, String uid, int debugMode, int notificationMode) {
        ContentValues values = new ContentValues();
        values.put("debug_mode", debugMode);
        values.put("notification_mode", notificationMode);
        // Both the row id and the UID must match; a row whose UID has changed since is left
        // untouched.
        update("device", values, "_id = ? AND dev_uid = ?", String.valueOf(dbId), uid);
    }

    public void registerMapping(String uid) {
        ContentValues values = new ContentValues();
        values.put("dev_uid", uid);
        SQLiteDatabase db = getDatabase();
        // CONFLICT_IGNORE returns -1 on a duplicate instead of throwing, and the result is
        // discarded either way.
        db.insertWithOnConflict("mapping", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        db.close();
    }

    /**
     * Drops the device row and the channel rows of the UID.
     */
    public void removeDevice(String uid) {
        SQLiteDatabase db = getDatabase();
        // Both deletes share one handle; the mapping row is kept, unlike in
        // removeDeviceSettings().
        db.delete("device", "dev_uid = ?", new String[]{uid});
        db.delete("channel", "dev_uid = ?", new String[]{uid});
        db.close();
    }

    /**
     * Drops what is stored for the UID: its device row and its push mapping.
     */
    public void removeDeviceSettings(String uid) {
        SQLiteDatabase db = getDatabase();
        // Leaves the channel rows in place, unlike removeDevice().
        db.delete("device", "dev_uid = ?", new String[]{uid});
        db.delete("mapping", "dev_uid = ?", new String[]{uid});
        db.close();
    }

    public long addChannel(String uid, String channelName, int channelIndex, int channelMonitor) {
        ContentValues values = new ContentValues();
        values.put("dev_uid", uid);
        values.put("channel_name", channelName);
        values.put("channel_index", channelIndex);
        values.put("channel_monitor", channelMonitor);
        SQLiteDatabase db = getDatabase();
        // Duplicates are allowed: adding the same UID and index twice makes two rows, and
        // updateChannel() then changes both.
        long id = db.insert("channel", null, values);
        db.close();
        return id;
    }

    public void updateChannel(String uid, int channelIndex, int channelMonitor, String channelName) {
        ContentValues values = new ContentValues();
        values.put("channel_monitor", channelMonitor);
        values.put("channel_name", channelName);
        // Matches by UID and channel index; the index is bound as text, and SQLite's INTEGER
        // column affinity converts it for the comparison.
        update("channel", values, "dev_uid = ? AND channel_index = ?", uid, String.valueOf(channelIndex));
    }

    public void deleteChannels(String uid) {
        SQLiteDatabase db = getDatabase();
        // Removes every channel row of the UID and leaves its device row.
        db.delete("channel", "dev_uid = ?", new String[]{uid});
        db.close();
    }

    /**
     * Common body of the update methods: one handle per call, closed right after. The affected-row
     * count is discarded, so a WHERE that matches nothing passes silently.
     */
    private void update(String table, ContentValues values, String where, String... args) {
        SQLiteDatabase db = getDatabase();
        db.update(table, values, where, args);
        db.close();
    }
}
