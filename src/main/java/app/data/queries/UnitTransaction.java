package app.data.queries;

import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.RoomDatabase;

import app.share.upload.ConfigHandler;

import b3.DaoStatementAdapter;

import com.pritabex.app.data.db.AppDatabase_Impl;


import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Runs a parameterless shared update inside a transaction and returns Unit, discarding the
 * affected row count. kind 0 expects a ConfigHandler, 1 a CacheDaoImpl, and any other value a
 * SavedClipDaoImpl. A mismatched source fails the cast.
 */
public final class UnitTransaction implements Callable {
    // Selects which owner and shared statement are executed.
    public final int kind;
    public final Object source;

    public UnitTransaction(Object source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Object call() {
        Object result;
        switch (this.kind) {
            case 0:
                {
                    ConfigHandler owner = (ConfigHandler) this.source;
                    SharedSQLiteStatement adapter = (DaoStatementAdapter) owner.statementAdapter;
                    RoomDatabase db = (AppDatabase_Impl) owner.database;
                    // No values are bound, so the statement runs exactly as prepared.
                    SupportSQLiteStatement stmt = adapter.acquire();
                    SupportSQLiteStatement sqliteStatement = stmt;
                    try {
                        db.beginTransaction();
                        try {
                            sqliteStatement.executeUpdateDelete();
                            // Reached only if the update did not throw. Otherwise endTransaction
                            // rolls back.
                            db.setTransactionSuccessful();
                            result = Unit.INSTANCE;
                        } finally {
                            db.endTransaction();
                        }
                        return result;
                    } finally {
                        // Runs even if opening the transaction fails, so the statement is always
                        // handed to adapter.release.
                        adapter.release(sqliteStatement);
                    }
                }
            case 1:
                {
                    CacheDaoImpl owner = (CacheDaoImpl) this.source;
                    SharedSQLiteStatement adapter2 = (DaoStatementAdapter) owner.contactQueryAdapter;
                    RoomDatabase db = (AppDatabase_Impl) owner.database;
                    SupportSQLiteStatement stmt = adapter2.acquire();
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
                        // The statement goes back to adapter2.release on every path, including
                        // exceptions.
                        adapter2.release(sqliteStatement);
                    }
                }
            default:
                {
                    SavedClipDaoImpl owner = (SavedClipDaoImpl) this.source;
                    SharedSQLiteStatement adapter3 = (SharedSQLiteStatement) owner.deleteAllStatement;
                    RoomDatabase db = (AppDatabase_Impl) owner.database;
                    SupportSQLiteStatement stmt = adapter3.acquire();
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
                        // The statement goes back to adapter3.release on every path, including
                        // exceptions.
                        adapter3.release(sqliteStatement);
                    }
                }
        }
    }
}
