/*
 * Runs a Room query and maps cursor rows into SavedClip objects. Kind 0 returns every row as an
 * ArrayList, and any other kind returns only the first row, or null when the result is empty. Both
 * branches resolve all ten column indexes by name before reading, so a result missing any of those
 * columns throws before any row is mapped. The cursor is closed and the RoomSQLiteQuery released
 * in finally, so after call() the query has been handed back to Room.
 */
package app.data.queries;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import com.pritabex.app.data.db.AppDatabase_Impl;
import com.pritabex.app.data.db.SavedClip;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class SavedClipQuery implements Callable {

    public final int kind;
    public final SavedClipDaoImpl owner;

    public final RoomSQLiteQuery query;

    /**
     * The DAO argument becomes owner, the RoomSQLiteQuery becomes query, and the int argument
     * selects kind.
     */
    public SavedClipQuery(SavedClipDaoImpl kind, RoomSQLiteQuery owner, int query) {
        this.kind = query;
        this.owner = kind;
        this.query = owner;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                {
                    AppDatabase_Impl database = (AppDatabase_Impl) owner.database;
                    RoomSQLiteQuery query = this.query;
                    // Passing false asks DBUtil not to copy the cursor into memory, and no
                    // cancellation signal is supplied, so the query runs to completion on the
                    // calling thread.
                    Cursor cursor = DBUtil.query(database, query, false, null);
                    ArrayList<SavedClip> list;
                    try {
                        // Indexes are looked up once before the loop; getColumnIndexOrThrow throws
                        // IllegalArgumentException if a named column is absent from the result.
                        int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                        int titleColumn = CursorUtil.getColumnIndexOrThrow(cursor, "title");
                        int plainBodyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "plainBody");
                        int encryptedBodyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "encryptedBody");
                        int isProtectedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isProtected");
                        int isFavoriteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isFavorite");
                        int createdAtUtcColumn = CursorUtil.getColumnIndexOrThrow(cursor, "createdAtUtc");
                        int lastUsedAtUtcColumn = CursorUtil.getColumnIndexOrThrow(cursor, "lastUsedAtUtc");
                        int useCountColumn = CursorUtil.getColumnIndexOrThrow(cursor, "useCount");
                        int userIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "userId");
                        // Presizing to getCount avoids regrowth while adding; an empty result
                        // yields an empty list rather than null.
                        list = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            String id = cursor.getString(idColumn);
                            String title = cursor.getString(titleColumn);
                            // Only plainBody, encryptedBody and lastUsedAtUtc are checked for SQL
                            // NULL and mapped to Java null; the other string columns are read
                            // directly.
                            String plainBody = cursor.isNull(plainBodyColumn) ? null : cursor.getString(plainBodyColumn);
                            String encryptedBody = cursor.isNull(encryptedBodyColumn) ? null : cursor.getString(encryptedBodyColumn);
                            // Booleans are stored as integers: any nonzero value, for example 1 or
                            // 2, reads as true, and only 0 reads as false.
                            boolean isProtected = cursor.getInt(isProtectedColumn) != 0;
                            boolean isFavorite = cursor.getInt(isFavoriteColumn) != 0;
                            String createdAtUtc = cursor.getString(createdAtUtcColumn);
                            String lastUsedAtUtc = cursor.isNull(lastUsedAtUtcColumn) ? null : cursor.getString(lastUsedAtUtcColumn);
                            int useCount = cursor.getInt(useCountColumn);
                            String userId = cursor.getString(userIdColumn);
                            list.add(new SavedClip(id, title, plainBody, encryptedBody, isProtected, isFavorite, createdAtUtc, lastUsedAtUtc, useCount, userId));
                        }
                    } finally {
                        // Runs even when a column lookup or row read throws, so the cursor is
                        // closed and the query released on every path.
                        cursor.close();
                        query.release();
                    }
                    return list;
                }
            default:
                {
                    AppDatabase_Impl database = (AppDatabase_Impl) owner.database;
                    RoomSQLiteQuery query = this.query;
                    Cursor cursor = DBUtil.query(database, query, false, null);
                    // Starts as null so an empty result returns null instead of throwing.
                    SavedClip clip = null;
                    try {
                        int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                        int titleColumn = CursorUtil.getColumnIndexOrThrow(cursor, "title");
                        int plainBodyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "plainBody");
                        int encryptedBodyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "encryptedBody");
                        int isProtectedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isProtected");
                        int isFavoriteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isFavorite");
                        int createdAtUtcColumn = CursorUtil.getColumnIndexOrThrow(cursor, "createdAtUtc");
                        int lastUsedAtUtcColumn = CursorUtil.getColumnIndexOrThrow(cursor, "lastUsedAtUtc");
                        int useCountColumn = CursorUtil.getColumnIndexOrThrow(cursor, "useCount");
                        int userIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "userId");
                        // Only the first row is mapped; if the query yields three clips, the first
                        // in cursor order is returned and the other two are ignored.
                        if (cursor.moveToFirst()) {
                            String id = cursor.getString(idColumn);
                            String title = cursor.getString(titleColumn);
                            String plainBody = cursor.isNull(plainBodyColumn) ? null : cursor.getString(plainBodyColumn);
                            String encryptedBody = cursor.isNull(encryptedBodyColumn) ? null : cursor.getString(encryptedBodyColumn);
                            boolean isProtected = cursor.getInt(isProtectedColumn) != 0;
                            boolean isFavorite = cursor.getInt(isFavoriteColumn) != 0;
                            String createdAtUtc = cursor.getString(createdAtUtcColumn);
                            String lastUsedAtUtc = cursor.isNull(lastUsedAtUtcColumn) ? null : cursor.getString(lastUsedAtUtcColumn);
                            int useCount = cursor.getInt(useCountColumn);
                            String userId = cursor.getString(userIdColumn);
                            clip = new SavedClip(id, title, plainBody, encryptedBody, isProtected, isFavorite, createdAtUtc, lastUsedAtUtc, useCount, userId);
                        }
                    } finally {
                        cursor.close();
                        query.release();
                    }
                    return clip;
                }
        }
    }
}
