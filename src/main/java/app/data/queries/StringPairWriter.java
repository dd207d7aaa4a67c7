package app.data.queries;

import androidx.room.RoomDatabase;
import androidx.room.j0_2;

import com.pritabex.app.data.db.AppDatabase_Impl;

import b3.DaoStatementAdapter;

import sqlite.SqliteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Runs one of four two-parameter shared updates of a CacheDaoImpl inside a transaction and returns
 * Unit. kind 0 uses folderAdapter, 1 inviteAdapter, 2 fileAdapter, and any other value
 * fileQueryAdapter.
 */
public final class StringPairWriter implements Callable {
    // Selects which shared statement of the owner is executed.
    public final int kind;
    public final CacheDaoImpl source;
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
                j0_2 adapter = (DaoStatementAdapter) source.folderAdapter;
                RoomDatabase db = (AppDatabase_Impl) source.database;
                SqliteStatement stmt = adapter.a();
                // first goes to position 1 and second to position 2. This must follow the
                // placeholder order of the adapter's SQL.
                stmt.bindString(1, first);
                stmt.bindString(2, second);
                SqliteStatement sqliteStatement = stmt;
                try {
                    db.beginTransaction();
                    try {
                        sqliteStatement.executeUpdateDelete();
                        // Marked successful only after the update returns. If the update throws,
                        // this is skipped and endTransaction rolls back.
                        db.setTransactionSuccessful();
                        // The affected row count is discarded, so callers cannot tell whether any
                        // row changed.
                        result = Unit.INSTANCE;
                    } finally {
                        db.endTransaction();
                    }
                    return result;
                } finally {
                    // The outer finally runs even if beginTransaction throws, so the statement
                    // always goes back to adapter.l.
                    adapter.l(sqliteStatement);
                }
            }
            case 1: {
                j0_2 adapter2 = (DaoStatementAdapter) source.inviteAdapter;
                RoomDatabase db = (AppDatabase_Impl) source.database;
                SqliteStatement stmt = adapter2.a();
                stmt.bindString(1, first);
                stmt.bindString(2, second);
                SqliteStatement sqliteStatement = stmt;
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
                    adapter2.l(sqliteStatement);
                }
            }
            case 2: {
                j0_2 adapter3 = (DaoStatementAdapter) source.fileAdapter;
                RoomDatabase db = (AppDatabase_Impl) source.database;
                SqliteStatement stmt = adapter3.a();
                stmt.bindString(1, first);
                stmt.bindString(2, second);
                SqliteStatement sqliteStatement = stmt;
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
                    adapter3.l(sqliteStatement);
                }
            }
            // Any kind other than 0, 1 or 2 lands here, including negative values.
            default: {
                j0_2 adapter4 = (DaoStatementAdapter) source.fileQueryAdapter;
                RoomDatabase db = (AppDatabase_Impl) source.database;
                SqliteStatement stmt = adapter4.a();
                stmt.bindString(1, first);
                stmt.bindString(2, second);
                SqliteStatement sqliteStatement = stmt;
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
                    adapter4.l(sqliteStatement);
                }
            }
        }
    }
}
