/*
 * Each branch acquires its owner's shared statement, binds first, second and third to parameters 1
 * to 3, executes the statement inside a transaction and releases it in a finally block. The return
 * type depends on kind: kind 1 returns the boxed count of changed rows, while kind 0 and every
 * other value return Unit and drop the count. Only kind 1 accepts a null first, which it binds as
 * SQL NULL.
 */
package app.data.queries;

import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.RoomDatabase;


import b3.DaoStatementAdapter;

import com.pritabex.app.data.db.AppDatabase_Impl;


import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Binds three strings into one owner's shared statement and runs it in a transaction. kind 0 uses
 * a CacheDaoImpl, 1 an OutboxDaoImpl, and any other value a SavedClipDaoImpl.
 */
public final class UpdateByStrings implements Callable {
    // Selects which owner and shared statement are executed.
    public final int kind;
    /**
     * Cast to the owner type that kind selects; a mismatched object throws ClassCastException when
     * call runs, not at construction.
     */
    public final Object source;
    public final String first;
    public final String second;
    public final String third;

    /**
     * The parameter order differs from the field order: the strings come first, then kind, then
     * source.
     */
    public UpdateByStrings(String first, String second, String third, int kind, Object source) {
        this.kind = kind;
        this.source = source;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object call() {
        Object result;
        switch (this.kind) {
            case 0:
                {
                    CacheDaoImpl owner = (CacheDaoImpl) this.source;
                    // contactAdapter is cast to DaoStatementAdapter and used as a
                    // SharedSQLiteStatement.
                    SharedSQLiteStatement adapter = (DaoStatementAdapter) owner.contactAdapter;
                    RoomDatabase db = (AppDatabase_Impl) owner.database;
                    SupportSQLiteStatement stmt = adapter.acquire();
                    stmt.bindString(1, first);
                    stmt.bindString(2, second);
                    stmt.bindString(3, third);
                    SupportSQLiteStatement sqliteStatement = stmt;
                    try {
                        db.beginTransaction();
                        try {
                            // The count is discarded; if the update throws,
                            // setTransactionSuccessful is skipped and endTransaction rolls back.
                            sqliteStatement.executeUpdateDelete();
                            db.setTransactionSuccessful();
                            result = Unit.INSTANCE;
                        } finally {
                            db.endTransaction();
                        }
                        return result;
                    } finally {
                        adapter.release(sqliteStatement);
                    }
                }
            case 1:
                {
                    OutboxDaoImpl owner = (OutboxDaoImpl) this.source;
                    // OutboxDaoImpl exposes queryAdapter and database without the casts the other
                    // owners need.
                    SharedSQLiteStatement adapter2 = owner.queryAdapter;
                    RoomDatabase db = owner.database;
                    SupportSQLiteStatement stmt = adapter2.acquire();
                    // A null first becomes SQL NULL: first = null binds NULL to parameter 1, while
                    // second and third still bind as strings.
                    if (first == null) {
                        stmt.bindNull(1);
                    } else {
                        stmt.bindString(1, first);
                    }
                    // second and third go straight to bindString with no null check, unlike first.
                    stmt.bindString(2, second);
                    stmt.bindString(3, third);
                    SupportSQLiteStatement sqliteStatement = stmt;
                    try {
                        db.beginTransaction();
                        try {
                            // Returns the number of rows changed.
                            result = sqliteStatement.executeUpdateDelete();
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                        return result;
                    } finally {
                        // Runs even if the transaction fails to start, so adapter2.release always
                        // receives the statement.
                        adapter2.release(sqliteStatement);
                    }
                }
            default:
                {
                    SavedClipDaoImpl owner = (SavedClipDaoImpl) this.source;
                    // markUsedStatement is cast to SharedSQLiteStatement before acquire.
                    SharedSQLiteStatement adapter3 = (SharedSQLiteStatement) owner.markUsedStatement;
                    RoomDatabase db = (AppDatabase_Impl) owner.database;
                    SupportSQLiteStatement stmt = adapter3.acquire();
                    stmt.bindString(1, first);
                    stmt.bindString(2, second);
                    stmt.bindString(3, third);
                    SupportSQLiteStatement sqliteStatement = stmt;
                    try {
                        db.beginTransaction();
                        try {
                            // The count is dropped here as in kind 0, and the caller receives
                            // Unit.
                            sqliteStatement.executeUpdateDelete();
                            db.setTransactionSuccessful();
                            result = Unit.INSTANCE;
                        } finally {
                            db.endTransaction();
                        }
                        return result;
                    } finally {
                        // Released on success and on any exception from the transaction.
                        adapter3.release(sqliteStatement);
                    }
                }
        }
    }
}
