/*
 * Binds four strings, in constructor order, to parameters 1 to 4 of the owner's
 * recordErrorStatement, runs the update inside a transaction and returns the boxed number of
 * changed rows.
 */
package app.data.queries;

import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.RoomDatabase;

import app.share.upload.ShareLinkUploadIntentDaoImpl;

import com.pritabex.app.data.db.AppDatabase_Impl;


import java.util.concurrent.Callable;

public final class UpdateFourStrings implements Callable {
    public final ShareLinkUploadIntentDaoImpl source;
    /**
     * Holds a string value that is bound to parameter 1; it is not a SQL statement object.
     */
    public final String statement;
    public final String contentHash;
    public final String fileName;
    public final String status;

    public UpdateFourStrings(ShareLinkUploadIntentDaoImpl source, String statement, String contentHash, String fileName, String status) {
        this.source = source;
        this.statement = statement;
        this.contentHash = contentHash;
        this.fileName = fileName;
        this.status = status;
    }

    @Override
    public final Object call() {
        ShareLinkUploadIntentDaoImpl owner = source;
        SharedSQLiteStatement sharedStmt = owner.recordErrorStatement;
        RoomDatabase db = owner.database;
        SupportSQLiteStatement stmt = sharedStmt.acquire();
        stmt.bindString(1, statement);
        stmt.bindString(2, contentHash);
        stmt.bindString(3, fileName);
        stmt.bindString(4, status);
        try {
            db.beginTransaction();
            try {
                // Number of rows changed by the update.
                Integer affected = stmt.executeUpdateDelete();
                // If executeUpdateDelete throws, this line is skipped and endTransaction rolls the
                // update back.
                db.setTransactionSuccessful();
                // The return happens before endTransaction and release run; both finally blocks
                // still execute on the way out.
                return affected;
            } finally {
                db.endTransaction();
            }
        } finally {
            // Runs even if beginTransaction throws, so the statement always reaches sharedStmt.release.
            sharedStmt.release(stmt);
        }
    }
}
