package app.data.queries;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;


import com.pritabex.app.data.db.AppDatabase_Impl;
import app.share.upload.ConfigHandler;

import java.util.concurrent.Callable;


public final class UploadIntentStatementCallable implements Callable<Object> {
    public final ConfigHandler handler;
    public final String markerHash;
    public final String payload;
    public final long revision;
    public final String mac;
    public final String scopeId;
    public final long expectedRevision;

    public UploadIntentStatementCallable(ConfigHandler configHandler, String markerHash, String payload, long revision, String mac, String scopeId, long expectedRevision) {
        this.handler = configHandler;
        this.markerHash = markerHash;
        this.payload = payload;
        this.revision = revision;
        this.mac = mac;
        this.scopeId = scopeId;
        this.expectedRevision = expectedRevision;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        ConfigHandler configHandler = this.handler;
        SharedSQLiteStatement statementProvider = (StatementSqlProvider) configHandler.updateStatement;
        RoomDatabase database = (AppDatabase_Impl) configHandler.database;
        SupportSQLiteStatement statement = statementProvider.acquire();
        statement.bindString(1, this.markerHash);
        statement.bindString(2, this.payload);
        statement.bindLong(3, this.revision);
        statement.bindString(4, this.mac);
        statement.bindString(5, this.scopeId);
        // scopeId and expectedRevision are bound last. With the contact_clipboard_trust UPDATE in
        // StatementSqlProvider they fill the WHERE clause. The row is then written only if its
        // stored revision still equals expectedRevision, and a count of 0 means it was not.
        statement.bindLong(6, this.expectedRevision);
        // The statement is released in the outer finally even when the update throws.
        // setTransactionSuccessful runs only after a normal return.
        try {
            database.beginTransaction();
            try {
                Integer updatedRows = statement.executeUpdateDelete();
                database.setTransactionSuccessful();
                return updatedRows;
            } finally {
                database.endTransaction();
            }
        } finally {
            statementProvider.release(statement);
        }
    }
}
