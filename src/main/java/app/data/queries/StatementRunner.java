package app.data.queries;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;


import java.util.concurrent.Callable;


/**
 * Runs one of four OutboxDaoImpl statements chosen by mode, binding firstKey and then secondKey.
 * Each run gets its own transaction and returns the affected row count as an Integer. Any mode
 * other than 0 to 2 takes the default branch.
 */
public final class StatementRunner implements Callable {
    public final int mode;
    public final OutboxDaoImpl dao;
    public final String firstKey;
    public final String secondKey;

    public StatementRunner(int i, OutboxDaoImpl outboxDaoImpl, String firstKey, String secondKey) {
        this.mode = i;
        this.dao = outboxDaoImpl;
        this.firstKey = firstKey;
        this.secondKey = secondKey;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        switch (this.mode) {
            case 0: {
                OutboxDaoImpl outboxDaoImpl = this.dao;
                SharedSQLiteStatement statementProvider = outboxDaoImpl.renameBundleStatement;
                RoomDatabase database = outboxDaoImpl.database;
                SupportSQLiteStatement statement = statementProvider.acquire();
                // firstKey fills placeholder 1. With the bundleId rename SQL, that is the new
                // bundleId, and secondKey is the one being replaced.
                statement.bindString(1, this.firstKey);
                statement.bindString(2, this.secondKey);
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
                    // Released after endTransaction in the outer finally, so the statement is
                    // handed back on every path, including a throwing update.
                    statementProvider.release(statement);
                }
            }
            case 1: {
                OutboxDaoImpl outboxDaoImpl = this.dao;
                SharedSQLiteStatement statementProvider = outboxDaoImpl.bundleErrorStatement;
                RoomDatabase database = outboxDaoImpl.database;
                SupportSQLiteStatement statement = statementProvider.acquire();
                statement.bindString(1, this.firstKey);
                statement.bindString(2, this.secondKey);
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
            case 2: {
                OutboxDaoImpl outboxDaoImpl = this.dao;
                SharedSQLiteStatement statementProvider = outboxDaoImpl.mergeRelayOutcomeStatement;
                RoomDatabase database = outboxDaoImpl.database;
                SupportSQLiteStatement statement = statementProvider.acquire();
                // firstKey is the candidate outcome string. Under the ranked merge, a value
                // outside the known outcomes ranks 0 and never replaces the stored one.
                String firstKey = this.firstKey;
                // the first value is bound twice: once for comparison, once as the new value
                statement.bindString(1, firstKey);
                statement.bindString(2, firstKey);
                statement.bindString(3, this.secondKey);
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
            default: {
                OutboxDaoImpl outboxDaoImpl = this.dao;
                // Binds the outcome first and the row key second. The statement's own WHERE clause
                // decides which rows it may overwrite.
                SharedSQLiteStatement statementProvider = outboxDaoImpl.setRelayOutcomeStatement;
                RoomDatabase database = outboxDaoImpl.database;
                SupportSQLiteStatement statement = statementProvider.acquire();
                statement.bindString(1, this.firstKey);
                statement.bindString(2, this.secondKey);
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
    }
}
