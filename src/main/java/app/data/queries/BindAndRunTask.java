/*
 * Runs one of two prepared delete statements as a Callable, binding the same two strings to both.
 * Kind 0 uses the saved-clip DAO's delete statement, and any other kind uses the share-link upload
 * intent DAO's delete statement. Each branch acquires the shared statement, binds placeholders 1
 * and 2, and executes inside a database transaction. An outer finally releases the statement even
 * when the transaction throws. Kind 0 returns Unit, while the other branch returns the affected
 * row count.
 */
package app.data.queries;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import app.share.upload.ShareLinkUploadIntentDaoImpl;
import com.pritabex.app.data.db.AppDatabase_Impl;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class BindAndRunTask implements Callable {

    public final Object owner;

    public final int kind;
    public final String firstArg;
    public final String secondArg;

    /**
     * The first two string arguments become firstArg and secondArg, the int argument selects kind,
     * and the last argument becomes owner.
     */
    public BindAndRunTask(String kind, String owner, int firstArg, Object secondArg) {
        this.kind = firstArg;
        this.owner = secondArg;
        this.firstArg = kind;
        this.secondArg = owner;
    }

    @Override
    public final Object call() {
        // Kind 0 casts owner to SavedClipDaoImpl and any other kind to
        // ShareLinkUploadIntentDaoImpl, so a mismatched owner throws ClassCastException.
        switch (this.kind) {
            case 0:
                {
                    SavedClipDaoImpl store = (SavedClipDaoImpl) this.owner;
                    SharedSQLiteStatement statement = (SharedSQLiteStatement) store.deleteStatement;
                    RoomDatabase database = (AppDatabase_Impl) store.database;
                    SupportSQLiteStatement stmt = statement.acquire();
                    // Placeholders are positional, so firstArg always fills slot 1 and secondArg
                    // slot 2 in both branches.
                    stmt.bindString(1, firstArg);
                    stmt.bindString(2, secondArg);
                    Unit unit;
                    try {
                        database.beginTransaction();
                        try {
                            // setTransactionSuccessful is reached only if the delete returns
                            // normally; if it throws, endTransaction runs without the success mark
                            // and the change is rolled back.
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
                    ShareLinkUploadIntentDaoImpl dao = (ShareLinkUploadIntentDaoImpl) this.owner;
                    SharedSQLiteStatement statement = dao.deleteStatement;
                    RoomDatabase database = (AppDatabase_Impl) dao.database;
                    SupportSQLiteStatement stmt = statement.acquire();
                    stmt.bindString(1, firstArg);
                    stmt.bindString(2, secondArg);
                    Integer updated;
                    try {
                        database.beginTransaction();
                        try {
                            // executeUpdateDelete gives the number of rows removed, boxed as the
                            // Callable result; 0 means no row matched the two bound values.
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
