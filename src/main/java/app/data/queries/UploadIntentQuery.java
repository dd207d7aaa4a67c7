/*
 * Runs a prepared Room query against the database of a ShareLinkUploadIntentDaoImpl and maps its
 * rows to ShareLinkUploadIntent objects. kind 0 returns the first row, or null when nothing
 * matches; any other kind returns an ArrayList of every row, empty when nothing matches, which is
 * the reverse of the kind mapping in DeviceListQuery. Both paths resolve all fifteen column
 * indexes by name first, then read each row with the same rules. The cursor is closed and the
 * query released in finally, so one instance serves one call.
 */
package app.data.queries;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;


import app.share.upload.ShareLinkUploadIntentDaoImpl;

import com.pritabex.app.data.db.AppDatabase_Impl;
import com.pritabex.app.data.db.ShareLinkUploadIntent;


import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class UploadIntentQuery implements Callable {
    // 0 reads the first matching row, anything else reads all rows.
    public final int kind;
    /**
     * Provides the database, which call casts to AppDatabase_Impl.
     */
    public final ShareLinkUploadIntentDaoImpl source;
    /**
     * Released in finally on both paths, whatever the outcome.
     */
    public final RoomSQLiteQuery statement;

    public UploadIntentQuery(ShareLinkUploadIntentDaoImpl source, RoomSQLiteQuery statement, int kind) {
        this.kind = kind;
        this.source = source;
        this.statement = statement;
    }

    @Override
    public final Object call() {
        // Holds the kind 0 result: one ShareLinkUploadIntent, or null.
        Object rows;
        int opIdCol;
        int ownerCol;
        int hashCol;
        int fileNameCol;
        int sizeCol;
        int expiresCol;
        int maxDlCol;
        int recipientCol;
        int uploadIdCol;
        int chunkSizeCol;
        int chunksCol;
        int statusCol;
        int createdCol;
        int updatedCol;
        int lastErrorCol;
        String opId;
        String owner;
        String hash;
        String fileName;
        long sizeBytes;
        int expires;
        Integer maxDl;
        // Reused for both the recipientEmail and lastError null checks.
        boolean isNull;
        String recipient;
        String uploadId;
        Long chunkSize;
        Integer totalChunks;
        String statusVal;
        String createdAt;
        String updatedAt;
        String lastError;
        // The locals above are shared by both branches, and each branch assigns them before use.
        switch (kind) {
            case 0: {
                AppDatabase_Impl db = (AppDatabase_Impl) source.database;
                // false skips copying the cursor into memory, and null passes no cancellation
                // signal.
                Cursor cursor = DBUtil.query(db, statement, false, null);
                try {
                    // Any of these names missing from the result throws here, before a row is
                    // read.
                    opIdCol = CursorUtil.getColumnIndexOrThrow(cursor, "operationId");
                    ownerCol = CursorUtil.getColumnIndexOrThrow(cursor, "ownerAccountId");
                    hashCol = CursorUtil.getColumnIndexOrThrow(cursor, "contentHash");
                    fileNameCol = CursorUtil.getColumnIndexOrThrow(cursor, "fileName");
                    sizeCol = CursorUtil.getColumnIndexOrThrow(cursor, "sizeBytes");
                    expiresCol = CursorUtil.getColumnIndexOrThrow(cursor, "expiresInHours");
                    maxDlCol = CursorUtil.getColumnIndexOrThrow(cursor, "maxDownloads");
                    recipientCol = CursorUtil.getColumnIndexOrThrow(cursor, "recipientEmail");
                    uploadIdCol = CursorUtil.getColumnIndexOrThrow(cursor, "uploadId");
                    chunkSizeCol = CursorUtil.getColumnIndexOrThrow(cursor, "chunkSizeBytes");
                    chunksCol = CursorUtil.getColumnIndexOrThrow(cursor, "totalChunks");
                    statusCol = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    createdCol = CursorUtil.getColumnIndexOrThrow(cursor, "createdAtUtc");
                    updatedCol = CursorUtil.getColumnIndexOrThrow(cursor, "updatedAtUtc");
                    lastErrorCol = CursorUtil.getColumnIndexOrThrow(cursor, "lastError");
                    // moveToFirst is false on an empty result; only the first row is read and
                    // later rows are ignored.
                    if (cursor.moveToFirst()) {
                        // operationId, ownerAccountId, contentHash, fileName, status, createdAtUtc
                        // and updatedAtUtc are read with no null check.
                        opId = cursor.getString(opIdCol);
                        owner = cursor.getString(ownerCol);
                        hash = cursor.getString(hashCol);
                        fileName = cursor.getString(fileNameCol);
                        // sizeBytes and expiresInHours are read as primitives, so no null value
                        // can reach the constructor for them.
                        sizeBytes = cursor.getLong(sizeCol);
                        expires = cursor.getInt(expiresCol);
                        // Boxing keeps SQL NULL apart from zero: NULL gives null, while a stored 0
                        // gives Integer 0.
                        maxDl = cursor.isNull(maxDlCol) ? null : Integer.valueOf(cursor.getInt(maxDlCol));
                        isNull = cursor.isNull(recipientCol);
                        recipient = isNull ? null : cursor.getString(recipientCol);
                        uploadId = cursor.isNull(uploadIdCol) ? null : cursor.getString(uploadIdCol);
                        // chunkSizeBytes is boxed as a Long in the same way, so NULL stays null
                        // rather than becoming 0L.
                        chunkSize = cursor.isNull(chunkSizeCol) ? null : Long.valueOf(cursor.getLong(chunkSizeCol));
                        totalChunks = cursor.isNull(chunksCol) ? null : Integer.valueOf(cursor.getInt(chunksCol));
                        statusVal = cursor.getString(statusCol);
                        createdAt = cursor.getString(createdCol);
                        updatedAt = cursor.getString(updatedCol);
                        isNull = cursor.isNull(lastErrorCol);
                        lastError = isNull ? null : cursor.getString(lastErrorCol);
                        // The arguments follow the same order as the column lookups above.
                        rows = new ShareLinkUploadIntent(opId, owner, hash, fileName, sizeBytes, expires, maxDl, recipient, uploadId, chunkSize, totalChunks, statusVal, createdAt, updatedAt, lastError);
                    } else {
                        // No row matched, so kind 0 yields null instead of throwing.
                        rows = null;
                    }
                    return rows;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
            default: {
                // Uses the same database and query handling as kind 0; only the row loop differs.
                AppDatabase_Impl db = (AppDatabase_Impl) source.database;
                Cursor cursor = DBUtil.query(db, statement, false, null);
                try {
                    opIdCol = CursorUtil.getColumnIndexOrThrow(cursor, "operationId");
                    ownerCol = CursorUtil.getColumnIndexOrThrow(cursor, "ownerAccountId");
                    hashCol = CursorUtil.getColumnIndexOrThrow(cursor, "contentHash");
                    fileNameCol = CursorUtil.getColumnIndexOrThrow(cursor, "fileName");
                    sizeCol = CursorUtil.getColumnIndexOrThrow(cursor, "sizeBytes");
                    expiresCol = CursorUtil.getColumnIndexOrThrow(cursor, "expiresInHours");
                    maxDlCol = CursorUtil.getColumnIndexOrThrow(cursor, "maxDownloads");
                    recipientCol = CursorUtil.getColumnIndexOrThrow(cursor, "recipientEmail");
                    uploadIdCol = CursorUtil.getColumnIndexOrThrow(cursor, "uploadId");
                    chunkSizeCol = CursorUtil.getColumnIndexOrThrow(cursor, "chunkSizeBytes");
                    chunksCol = CursorUtil.getColumnIndexOrThrow(cursor, "totalChunks");
                    statusCol = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    createdCol = CursorUtil.getColumnIndexOrThrow(cursor, "createdAtUtc");
                    updatedCol = CursorUtil.getColumnIndexOrThrow(cursor, "updatedAtUtc");
                    lastErrorCol = CursorUtil.getColumnIndexOrThrow(cursor, "lastError");
                    // getCount only sizes the list; with zero rows the loop never runs and the
                    // empty list is returned.
                    ArrayList list = new ArrayList(cursor.getCount());
                    // Each row is mapped with exactly the same rules as the single-row path.
                    while (cursor.moveToNext()) {
                        opId = cursor.getString(opIdCol);
                        owner = cursor.getString(ownerCol);
                        hash = cursor.getString(hashCol);
                        fileName = cursor.getString(fileNameCol);
                        sizeBytes = cursor.getLong(sizeCol);
                        expires = cursor.getInt(expiresCol);
                        maxDl = cursor.isNull(maxDlCol) ? null : Integer.valueOf(cursor.getInt(maxDlCol));
                        isNull = cursor.isNull(recipientCol);
                        recipient = isNull ? null : cursor.getString(recipientCol);
                        uploadId = cursor.isNull(uploadIdCol) ? null : cursor.getString(uploadIdCol);
                        chunkSize = cursor.isNull(chunkSizeCol) ? null : Long.valueOf(cursor.getLong(chunkSizeCol));
                        totalChunks = cursor.isNull(chunksCol) ? null : Integer.valueOf(cursor.getInt(chunksCol));
                        statusVal = cursor.getString(statusCol);
                        createdAt = cursor.getString(createdCol);
                        updatedAt = cursor.getString(updatedCol);
                        isNull = cursor.isNull(lastErrorCol);
                        lastError = isNull ? null : cursor.getString(lastErrorCol);
                        list.add(new ShareLinkUploadIntent(opId, owner, hash, fileName, sizeBytes, expires, maxDl, recipient, uploadId, chunkSize, totalChunks, statusVal, createdAt, updatedAt, lastError));
                    }
                    return list;
                } finally {
                    // Closes the cursor, then releases the query; both steps run on success and on
                    // exceptions.
                    cursor.close();
                    statement.release();
                }
            }
        }
    }
}
