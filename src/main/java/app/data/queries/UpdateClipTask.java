/*
 * Sets a saved clip's favorite flag through the DAO's favoriteStatement. It binds the boolean as 1
 * or 0 followed by two strings, executes in a transaction, and releases the statement in finally.
 * It returns Unit, discarding the row count.
 */
package app.data.queries;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import com.pritabex.app.data.db.AppDatabase_Impl;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class UpdateClipTask implements Callable {

    public final String firstArg;
    public final String secondArg;
    public final boolean flag;
    public final SavedClipDaoImpl owner;

    /**
     * The DAO, boolean and two strings are stored in argument order as owner, flag, firstArg and
     * secondArg.
     */
    public UpdateClipTask(SavedClipDaoImpl kind, boolean owner, String flag, String firstArg) {
        this.owner = kind;
        this.flag = owner;
        this.firstArg = flag;
        this.secondArg = firstArg;
    }

    @Override
    public final Object call() {
        SavedClipDaoImpl store = this.owner;
        SharedSQLiteStatement statement = (SharedSQLiteStatement) store.favoriteStatement;
        RoomDatabase database = (AppDatabase_Impl) store.database;
        SupportSQLiteStatement stmt = statement.acquire();
        // SQLite has no boolean type, so true binds as 1 and false as 0 into placeholder 1, ahead
        // of the two strings in slots 2 and 3.
        stmt.bindLong(1, (long) (flag ? 1 : 0));
        stmt.bindString(2, firstArg);
        stmt.bindString(3, this.secondArg);
        Unit unit;
        try {
            database.beginTransaction();
            try {
                stmt.executeUpdateDelete();
                database.setTransactionSuccessful();
                unit = Unit.INSTANCE;
            } finally {
                database.endTransaction();
            }
        } finally {
            statement.release(stmt);
        }
        return unit;
    }
}
