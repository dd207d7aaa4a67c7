/*
 * Runs a prepared Room query against the database held by a ConfigHandler and turns its rows into
 * CachedDevice objects. With kind 0, call returns an ArrayList with one entry per row; any other
 * kind returns only the first row, or null when the query matches nothing. Both paths look up all
 * ten column indexes by name before reading any row, then read each row with the same null and
 * boolean rules. The cursor is closed and the query released in a finally block, so each instance
 * serves a single call.
 */
package app.data.queries;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;


import app.share.upload.ConfigHandler;

import com.pritabex.app.data.db.AppDatabase_Impl;
import com.pritabex.app.data.db.CachedDevice;


import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class DeviceListQuery implements Callable {
    // 0 reads all rows, anything else reads only the first matching row.
    public final int kind;
    /**
     * Supplies the database through its database field, which call casts to AppDatabase_Impl.
     */
    public final ConfigHandler source;
    /**
     * Released at the end of call on both paths, whether the read succeeds or throws.
     */
    public final RoomSQLiteQuery statement;

    public DeviceListQuery(ConfigHandler source, RoomSQLiteQuery statement, int kind) {
        this.kind = kind;
        this.source = source;
        this.statement = statement;
    }

    @Override
    public final Object call() {
        int deviceIdCol;
        int deviceNameCol;
        int platformCol;
        int lastSeenCol;
        int isRevokedCol;
        int isCurrentCol;
        int isOnlineCol;
        int clipboardEnabledCol;
        int e2eSupportedCol;
        int clipboardE2eCol;
        switch (kind) {
            case 0: {
                AppDatabase_Impl db = (AppDatabase_Impl) source.database;
                // The false argument asks Room not to copy the cursor into memory, and null passes
                // no cancellation signal.
                Cursor cursor = DBUtil.query(db, statement, false, null);
                try {
                    // Each index is looked up once and reused for every row; a column missing from
                    // the result throws here, before any row is read.
                    deviceIdCol = CursorUtil.getColumnIndexOrThrow(cursor, "deviceId");
                    deviceNameCol = CursorUtil.getColumnIndexOrThrow(cursor, "deviceName");
                    platformCol = CursorUtil.getColumnIndexOrThrow(cursor, "platform");
                    lastSeenCol = CursorUtil.getColumnIndexOrThrow(cursor, "lastSeenAtUtc");
                    isRevokedCol = CursorUtil.getColumnIndexOrThrow(cursor, "isRevoked");
                    isCurrentCol = CursorUtil.getColumnIndexOrThrow(cursor, "isCurrentDevice");
                    isOnlineCol = CursorUtil.getColumnIndexOrThrow(cursor, "isOnline");
                    clipboardEnabledCol = CursorUtil.getColumnIndexOrThrow(cursor, "clipboardEnabled");
                    e2eSupportedCol = CursorUtil.getColumnIndexOrThrow(cursor, "e2eSupported");
                    clipboardE2eCol = CursorUtil.getColumnIndexOrThrow(cursor, "clipboardE2eSupported");
                    // The row count only sizes the list up front; with zero rows the loop never
                    // runs and an empty list is returned rather than null.
                    ArrayList list = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // deviceId is read without a null check, while deviceName, platform and
                        // lastSeenAtUtc turn SQL NULL into Java null.
                        String deviceId = cursor.getString(deviceIdCol);
                        boolean isNull = cursor.isNull(deviceNameCol);
                        String deviceName = isNull ? null : cursor.getString(deviceNameCol);
                        String platform = cursor.isNull(platformCol) ? null : cursor.getString(platformCol);
                        String lastSeen = cursor.isNull(lastSeenCol) ? null : cursor.getString(lastSeenCol);
                        // Flags are stored as integers and any nonzero value counts as true, so 1
                        // and 2 both give true and only 0 gives false.
                        boolean isRevoked = cursor.getInt(isRevokedCol) != 0;
                        boolean isCurrent = cursor.getInt(isCurrentCol) != 0;
                        boolean isOnline = cursor.getInt(isOnlineCol) != 0;
                        boolean clipEnabled = cursor.getInt(clipboardEnabledCol) != 0;
                        boolean e2e = cursor.getInt(e2eSupportedCol) != 0;
                        boolean clipE2e = cursor.getInt(clipboardE2eCol) != 0;
                        list.add(new CachedDevice(deviceId, deviceName, platform, lastSeen, isRevoked, isCurrent, isOnline, clipEnabled, e2e, clipE2e));
                    }
                    return list;
                } finally {
                    // The cursor is closed before the query is released, and both steps run on
                    // success and on exceptions alike.
                    cursor.close();
                    statement.release();
                }
            }
            default: {
                AppDatabase_Impl db = (AppDatabase_Impl) source.database;
                // Uses the same database and query handling as the list path; only the row
                // handling differs.
                Cursor cursor = DBUtil.query(db, statement, false, null);
                try {
                    deviceIdCol = CursorUtil.getColumnIndexOrThrow(cursor, "deviceId");
                    deviceNameCol = CursorUtil.getColumnIndexOrThrow(cursor, "deviceName");
                    platformCol = CursorUtil.getColumnIndexOrThrow(cursor, "platform");
                    lastSeenCol = CursorUtil.getColumnIndexOrThrow(cursor, "lastSeenAtUtc");
                    isRevokedCol = CursorUtil.getColumnIndexOrThrow(cursor, "isRevoked");
                    isCurrentCol = CursorUtil.getColumnIndexOrThrow(cursor, "isCurrentDevice");
                    isOnlineCol = CursorUtil.getColumnIndexOrThrow(cursor, "isOnline");
                    clipboardEnabledCol = CursorUtil.getColumnIndexOrThrow(cursor, "clipboardEnabled");
                    e2eSupportedCol = CursorUtil.getColumnIndexOrThrow(cursor, "e2eSupported");
                    clipboardE2eCol = CursorUtil.getColumnIndexOrThrow(cursor, "clipboardE2eSupported");
                    // moveToFirst is false on an empty result, which gives null; any rows after
                    // the first are never read.
                    CachedDevice device = cursor.moveToFirst()
                            ? new CachedDevice(
                                    cursor.getString(deviceIdCol),
                                    cursor.isNull(deviceNameCol) ? null : cursor.getString(deviceNameCol),
                                    cursor.isNull(platformCol) ? null : cursor.getString(platformCol),
                                    cursor.isNull(lastSeenCol) ? null : cursor.getString(lastSeenCol),
                                    cursor.getInt(isRevokedCol) != 0,
                                    cursor.getInt(isCurrentCol) != 0,
                                    cursor.getInt(isOnlineCol) != 0,
                                    cursor.getInt(clipboardEnabledCol) != 0,
                                    cursor.getInt(e2eSupportedCol) != 0,
                                    cursor.getInt(clipboardE2eCol) != 0)
                            : null;
                    return device;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }
    }
}
