/*
 * Binds six values to the owner's markUploadingStatement, runs the update inside a transaction and
 * returns the boxed number of changed rows. The parameters follow constructor order: operationId
 * as 1, updatedAtUtc as 2, status as 3, then lastError, detail and reason as 4 to 6.
 */
package app.data.queries;

import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.RoomDatabase;

import app.share.upload.ShareLinkUploadIntentDaoImpl;

import com.pritabex.app.data.db.AppDatabase_Impl;


import java.util.concurrent.Callable;

public final class UploadStatusUpdate implements Callable {
    public final ShareLinkUploadIntentDaoImpl source;
    public final String operationId;
    public final long updatedAtUtc;
    public final int status;
    public final String lastError;
    public final String detail;
    public final String reason;

    public UploadStatusUpdate(ShareLinkUploadIntentDaoImpl source, String operationId, long updatedAtUtc, int status, String lastError, String detail, String reason) {
        this.source = source;
        this.operationId = operationId;
        this.updatedAtUtc = updatedAtUtc;
        this.status = status;
        this.lastError = lastError;
        this.detail = detail;
        this.reason = reason;
    }

    @Override
    public final Object call() {
        ShareLinkUploadIntentDaoImpl owner = source;
        SharedSQLiteStatement sharedStmt = owner.markUploadingStatement;
        RoomDatabase db = owner.database;
        SupportSQLiteStatement stmt = sharedStmt.acquire();
        stmt.bindString(1, operationId);
        // updatedAtUtc is already a long and is bound as an integer value.
        stmt.bindLong(2, updatedAtUtc);
        // bindLong widens the int status to long; for example, status 2 binds as 2L.
        stmt.bindLong(3, status);
        // All three trailing strings go to bindString with no null handling.
        stmt.bindString(4, lastError);
        stmt.bindString(5, detail);
        stmt.bindString(6, reason);
        try {
            db.beginTransaction();
            try {
                // Number of rows changed by the update.
                Integer affected = stmt.executeUpdateDelete();
                // If the update throws, this line is skipped and endTransaction rolls the update
                // back.
                db.setTransactionSuccessful();
                return affected;
            } finally {
                db.endTransaction();
            }
        } finally {
            // The outer finally runs even when beginTransaction or the update throws, so the
            // statement always goes back to sharedStmt.release.
            sharedStmt.release(stmt);
        }
    }
}
