/*
 * Binds two strings into one of four shared Room statements owned by a CacheDaoImpl, runs it as an
 * update or delete inside a transaction and returns Kotlin's Unit. kind chooses the statement: 0
 * uses folderAdapter, 1 inviteAdapter, 2 fileAdapter and any other value fileQueryAdapter. Every
 * branch follows the same order: acquire, bind first to parameter 1 and second to parameter 2,
 * begin the transaction, execute, mark it successful, end it, then release the statement. The
 * number of changed rows is discarded.
 */
package app.data.queries;

import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.RoomDatabase;

import com.pritabex.app.data.db.AppDatabase_Impl;

import b3.DaoStatementAdapter;


import java.util.concurrent.Callable;

import kotlin.Unit;

public final class StringPairWriter implements Callable {
    // Selects which shared statement of the owner is executed.
    public final int kind;
    /**
     * Owns the four shared statements and the database used for the transaction.
     */
    public final CacheDaoImpl source;
    /**
     * Bound to parameter 1 of the chosen statement; second goes to parameter 2.
     */
    public final String first;
    public final String second;

    public StringPairWriter(CacheDaoImpl source, String first, String second, int kind) {
        this.kind = kind;
        this.source = source;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object call() {
        Object result;
        switch (this.kind) {
            case 0: {
                // Assigning the DaoStatementAdapter to a SharedSQLiteStatement variable means
                // acquire and release below are the shared-statement pair.
                SharedSQLiteStatement adapter = (DaoStatementAdapter) source.folderAdapter;
                RoomDatabase db = (AppDatabase_Impl) source.database;
                SupportSQLiteStatement stmt = adapter.acquire();
                stmt.bindString(1, first);
                stmt.bindString(2, second);
                SupportSQLiteStatement sqliteStatement = stmt;
                try {
                    db.beginTransaction();
                    try {
                        // The affected row count is ignored; only success or an exception reaches
                        // the caller.
                        sqliteStatement.executeUpdateDelete();
                        // Marking success before endTransaction commits the change; if the update
                        // throws, this line is skipped and endTransaction rolls the change back.
                        db.setTransactionSuccessful();
                        // Returns Unit.INSTANCE rather than a count, so callers get no row
                        // information.
                        result = Unit.INSTANCE;
                    } finally {
                        db.endTransaction();
                    }
                    return result;
                } finally {
                    // The outer finally runs even if beginTransaction throws, so the statement
                    // always goes back to adapter.release.
                    adapter.release(sqliteStatement);
                }
            }
            case 1: {
                // Follows the same sequence as case 0, applied to inviteAdapter.
                SharedSQLiteStatement adapter2 = (DaoStatementAdapter) source.inviteAdapter;
                RoomDatabase db = (AppDatabase_Impl) source.database;
                SupportSQLiteStatement stmt = adapter2.acquire();
                stmt.bindString(1, first);
                stmt.bindString(2, second);
                SupportSQLiteStatement sqliteStatement = stmt;
                try {
                    db.beginTransaction();
                    try {
                        sqliteStatement.executeUpdateDelete();
                        db.setTransactionSuccessful();
                        result = Unit.INSTANCE;
                    } finally {
                        db.endTransaction();
                    }
                    return result;
                } finally {
                    adapter2.release(sqliteStatement);
                }
            }
            case 2: {
                // Follows the same sequence, applied to fileAdapter.
                SharedSQLiteStatement adapter3 = (DaoStatementAdapter) source.fileAdapter;
                RoomDatabase db = (AppDatabase_Impl) source.database;
                SupportSQLiteStatement stmt = adapter3.acquire();
                stmt.bindString(1, first);
                stmt.bindString(2, second);
                SupportSQLiteStatement sqliteStatement = stmt;
                try {
                    db.beginTransaction();
                    try {
                        sqliteStatement.executeUpdateDelete();
                        db.setTransactionSuccessful();
                        result = Unit.INSTANCE;
                    } finally {
                        db.endTransaction();
                    }
                    return result;
                } finally {
                    adapter3.release(sqliteStatement);
                }
            }
            default: {
                // Every kind other than 0, 1 and 2 lands here and uses fileQueryAdapter.
                SharedSQLiteStatement adapter4 = (DaoStatementAdapter) source.fileQueryAdapter;
                RoomDatabase db = (AppDatabase_Impl) source.database;
                SupportSQLiteStatement stmt = adapter4.acquire();
                stmt.bindString(1, first);
                stmt.bindString(2, second);
                SupportSQLiteStatement sqliteStatement = stmt;
                try {
                    db.beginTransaction();
                    try {
                        sqliteStatement.executeUpdateDelete();
                        db.setTransactionSuccessful();
                        result = Unit.INSTANCE;
                    } finally {
                        db.endTransaction();
                    }
                    return result;
                } finally {
                    // Released on every path, as in the other branches.
                    adapter4.release(sqliteStatement);
                }
            }
        }
    }
}
