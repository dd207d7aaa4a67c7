/*
 * Runs one of three prepared statements held by the outbox DAO, binding no arguments. Kind 0 uses
 * deleteAllStatement, kind 1 uses deleteWithoutLocalPathStatement, and any other kind uses
 * dismissTerminalStatement. Every branch acquires the shared statement, executes it in its own
 * transaction, and releases it in an outer finally. The first two kinds return Unit and discard
 * the row count, while the default branch returns the number of rows affected.
 */
package app.data.queries;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class TransactionTask implements Callable {

    public final int kind;
    public final OutboxDaoImpl owner;

    /**
     * The DAO argument becomes owner and the int argument selects kind.
     */
    public TransactionTask(OutboxDaoImpl kind, int owner) {
        this.kind = owner;
        this.owner = kind;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                {
                    OutboxDaoImpl dao = this.owner;
                    SharedSQLiteStatement statement = dao.deleteAllStatement;
                    RoomDatabase database = dao.database;
                    // acquire hands out the DAO's shared compiled statement; it must go back
                    // through release, which the outer finally does even if beginTransaction
                    // throws.
                    SupportSQLiteStatement stmt = statement.acquire();
                    Unit unit;
                    try {
                        database.beginTransaction();
                        try {
                            stmt.executeUpdateDelete();
                            // Marks the transaction for commit only after the statement ran
                            // without throwing; otherwise endTransaction rolls it back.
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
            case 1:
                {
                    OutboxDaoImpl dao = this.owner;
                    SharedSQLiteStatement statement = dao.deleteWithoutLocalPathStatement;
                    RoomDatabase database = dao.database;
                    SupportSQLiteStatement stmt = statement.acquire();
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
            default:
                {
                    OutboxDaoImpl dao = this.owner;
                    SharedSQLiteStatement statement = dao.dismissTerminalStatement;
                    RoomDatabase database = dao.database;
                    SupportSQLiteStatement stmt = statement.acquire();
                    Integer updated;
                    try {
                        database.beginTransaction();
                        try {
                            // The row count from executeUpdateDelete is boxed as the result, for
                            // example 3 when three rows matched.
                            updated = stmt.executeUpdateDelete();
                            database.setTransactionSuccessful();
                        } finally {
                            database.endTransaction();
                        }
                    } finally {
                        statement.release(stmt);
                    }
                    return updated;
                }
        }
    }
}
