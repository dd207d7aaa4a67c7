/*
 * Wraps one Room database operation as a Callable. call() picks the operation by the integer kind,
 * casts target to the DAO or handler that operation needs and argument to its input, and returns
 * Unit.INSTANCE, a boxed row id, a boxed row count or one read entity. Each write runs between
 * beginTransaction and endTransaction and reaches setTransactionSuccessful only when the write
 * returns normally, so an exception rolls it back. Prepared statements are taken from the DAO's
 * shared statement or adapter and handed back through release in a finally block. Reads go through
 * DBUtil.query and then close the cursor and release the query.
 */
package b3;

import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.share.upload.ConfigHandler;
import app.share.upload.ShareLinkUploadIntentDaoImpl;


import android.database.Cursor;


import app.data.queries.CacheDaoImpl;
import app.data.queries.OutboxDaoImpl;
import app.data.queries.StatementSqlProvider;


import app.data.queries.ContactClipboardApplyJournalDaoImpl;
import app.data.queries.SavedClipDaoImpl;
import com.pritabex.app.data.db.AppDatabase_Impl;
import com.pritabex.app.data.db.CachedFile;
import com.pritabex.app.data.db.ContactClipboardApplyJournalEntity;
import com.pritabex.app.data.db.ContactClipboardTrustEntity;
import com.pritabex.app.data.db.ContactSnapshotMeta;
import com.pritabex.app.data.db.OutboxItem;
import com.pritabex.app.data.db.SavedClip;
import com.pritabex.app.data.db.ShareLinkUploadIntent;

import java.util.List;
import java.util.concurrent.Callable;


import kotlin.Unit;

/**
 * Runs one of several database operations, chosen by {@code kind}, on the given target and argument.
 */
public final class DbCallable implements Callable {
    /**
     * Selects the operation: 1 to 13 each have their own case, and every other value, including 0
     * and negatives, runs the default share-link upload intent upsert. For example, new
     * DbCallable(6, dao, "k") runs dao.deleteStatement with "k" bound to parameter 1 and returns
     * Integer 2 when two rows were affected.
     */
    public final int kind;
    /**
     * The DAO or handler that supplies the database and statement objects; its required class
     * depends on kind, and a mismatch only throws ClassCastException once call() runs.
     */
    public final Object target;
    /**
     * The operation's input, cast without checks according to kind: a List, a single entity, a
     * String bound to parameter 1, or a RoomSQLiteQuery.
     */
    public final Object argument;

    public DbCallable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Every case returns from inside its own block, so no case falls through to the next.
     */
    public final Object call() {
        switch (this.kind) {
            // Upserts a whole List through the handler's upsert adapter in one transaction, so the
            // batch commits together or not at all.
            case 1: {
                ConfigHandler configHandler = (ConfigHandler) this.target;
                RoomDatabase database = (AppDatabase_Impl) configHandler.database;
                database.beginTransaction();
                try {
                    ((EntityUpsertionAdapter) configHandler.upsertAdapter).upsert((List) this.argument);
                    // Reached only if upsert returned normally; the finally's endTransaction then
                    // commits, or rolls back when this line was skipped.
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
            // Runs the cache DAO's shared meta statement with the String argument bound to
            // parameter 1 and returns Unit.
            case 2: {
                CacheDaoImpl cacheDao = (CacheDaoImpl) this.target;
                RoomDatabase database2 = (AppDatabase_Impl) cacheDao.database;
                SharedSQLiteStatement statement = (SharedSQLiteStatement) cacheDao.metaAdapter;
                // The statement is acquired and bound before the transaction opens; the outer
                // finally then hands it back through release after the transaction has ended.
                SupportSQLiteStatement acquire = statement.acquire();
                String value = (String) this.argument;
                acquire.bindString(1, value);
                try {
                    database2.beginTransaction();
                    try {
                        acquire.execute();
                        database2.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        database2.endTransaction();
                    }
                } finally {
                    statement.release(acquire);
                }
            }
            // Upserts one CachedFile through snapshotWriter; case 4 uses the same adapter with a
            // List instead.
            case 3: {
                CacheDaoImpl cacheDao2 = (CacheDaoImpl) this.target;
                RoomDatabase database3 = (AppDatabase_Impl) cacheDao2.database;
                database3.beginTransaction();
                try {
                    ((EntityUpsertionAdapter) cacheDao2.snapshotWriter).upsert((CachedFile) this.argument);
                    database3.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database3.endTransaction();
                }
            }
            case 4: {
                CacheDaoImpl cacheDao3 = (CacheDaoImpl) this.target;
                RoomDatabase database4 = (AppDatabase_Impl) cacheDao3.database;
                database4.beginTransaction();
                try {
                    ((EntityUpsertionAdapter) cacheDao3.snapshotWriter).upsert((List) this.argument);
                    database4.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database4.endTransaction();
                }
            }
            // Inserts one journal entity and returns its new row id; the adapter is cast to
            // DaoStatementAdapter, which supplies acquire, bind and release.
            case 5: {
                ContactClipboardApplyJournalDaoImpl dao = (ContactClipboardApplyJournalDaoImpl) this.target;
                RoomDatabase database5 = (AppDatabase_Impl) dao.database;
                database5.beginTransaction();
                try {
                    DaoStatementAdapter adapter = (DaoStatementAdapter) dao.insertAdapter;
                    ContactClipboardApplyJournalEntity contactClipboardApplyJournalEntity = (ContactClipboardApplyJournalEntity) this.argument;
                    SupportSQLiteStatement acquire2 = adapter.acquire();
                    long executeInsert;
                    try {
                        // Binding and insert run inside the transaction, but the statement is
                        // handed back through release before the transaction is marked successful.
                        adapter.bind(acquire2, contactClipboardApplyJournalEntity);
                        executeInsert = acquire2.executeInsert();
                    } finally {
                        adapter.release(acquire2);
                    }
                    // The primitive row id is boxed so it can leave call() as an Object; if
                    // release in the finally above throws, this line is skipped and the
                    // transaction rolls back.
                    Long rowId = Long.valueOf(executeInsert);
                    database5.setTransactionSuccessful();
                    return rowId;
                } finally {
                    database5.endTransaction();
                }
            }
            // Runs the journal DAO's delete statement with the String bound to parameter 1 and
            // returns how many rows executeUpdateDelete affected, so 0 means nothing matched.
            case 6: {
                ContactClipboardApplyJournalDaoImpl dao2 = (ContactClipboardApplyJournalDaoImpl) this.target;
                RoomDatabase database6 = (AppDatabase_Impl) dao2.database;
                SharedSQLiteStatement statement2 = (SharedSQLiteStatement) dao2.deleteStatement;
                // As in case 2, acquiring and binding happen outside the transaction and release
                // runs only after endTransaction.
                SupportSQLiteStatement acquire3 = statement2.acquire();
                String value2 = (String) this.argument;
                acquire3.bindString(1, value2);
                try {
                    database6.beginTransaction();
                    try {
                        Integer rowCount = Integer.valueOf(acquire3.executeUpdateDelete());
                        database6.setTransactionSuccessful();
                        return rowCount;
                    } finally {
                        database6.endTransaction();
                    }
                } finally {
                    statement2.release(acquire3);
                }
            }
            // Reads at most one ContactClipboardApplyJournalEntity from the caller-built query,
            // returning null when the cursor has no rows.
            case 7: {
                ContactClipboardApplyJournalDaoImpl dao3 = (ContactClipboardApplyJournalDaoImpl) this.target;
                AppDatabase_Impl database7 = (AppDatabase_Impl) dao3.database;
                RoomSQLiteQuery query2 = (RoomSQLiteQuery) this.argument;
                // The false argument is DBUtil.query's maybeCopy flag and null is its cancellation
                // signal, so no cancellation can be requested.
                Cursor queryResult2 = DBUtil.query(database7, query2, false, null);
                Object entity = null;
                try {
                    // All four column indices are resolved before the cursor moves, so a result
                    // set lacking any of these columns throws even when it holds no rows.
                    int columnIndex = CursorUtil.getColumnIndexOrThrow(queryResult2, "operationId");
                    int columnIndex2 = CursorUtil.getColumnIndexOrThrow(queryResult2, "payload");
                    int columnIndex3 = CursorUtil.getColumnIndexOrThrow(queryResult2, "revision");
                    int columnIndex4 = CursorUtil.getColumnIndexOrThrow(queryResult2, "mac");
                    if (queryResult2.moveToFirst()) {
                        // Constructor order is operationId, payload, revision, mac; revision is
                        // read as a long and the others as strings. Any rows after the first are
                        // ignored.
                        entity = new ContactClipboardApplyJournalEntity(queryResult2.getString(columnIndex), queryResult2.getString(columnIndex2), queryResult2.getLong(columnIndex3), queryResult2.getString(columnIndex4));
                    }
                    return entity;
                } finally {
                    // The cursor closes first, then the query argument's release() runs, even if reading
                    // a column throws.
                    queryResult2.close();
                    query2.release();
                }
            }
            // Same insert-and-return-row-id pattern as case 5, for a ContactClipboardTrustEntity
            // through the handler's insertAdapter.
            case 8: {
                ConfigHandler configHandler2 = (ConfigHandler) this.target;
                RoomDatabase database8 = (AppDatabase_Impl) configHandler2.database;
                database8.beginTransaction();
                try {
                    DaoStatementAdapter adapter2 = (DaoStatementAdapter) configHandler2.insertAdapter;
                    ContactClipboardTrustEntity contactClipboardTrustEntity = (ContactClipboardTrustEntity) this.argument;
                    SupportSQLiteStatement acquire4 = adapter2.acquire();
                    long executeInsert2;
                    try {
                        adapter2.bind(acquire4, contactClipboardTrustEntity);
                        executeInsert2 = acquire4.executeInsert();
                    } finally {
                        adapter2.release(acquire4);
                    }
                    Long rowId2 = Long.valueOf(executeInsert2);
                    database8.setTransactionSuccessful();
                    return rowId2;
                } finally {
                    database8.endTransaction();
                }
            }
            // Same single-row read as case 7, building a ContactClipboardTrustEntity from five
            // columns; null when there is no first row.
            case 9: {
                ConfigHandler configHandler3 = (ConfigHandler) this.target;
                AppDatabase_Impl database9 = (AppDatabase_Impl) configHandler3.database;
                RoomSQLiteQuery query3 = (RoomSQLiteQuery) this.argument;
                Cursor queryResult3 = DBUtil.query(database9, query3, false, null);
                Object entity2 = null;
                try {
                    // Missing any of the five columns throws here, before moveToFirst is tried.
                    int columnIndex5 = CursorUtil.getColumnIndexOrThrow(queryResult3, "scopeId");
                    int columnIndex6 = CursorUtil.getColumnIndexOrThrow(queryResult3, "markerHash");
                    int columnIndex7 = CursorUtil.getColumnIndexOrThrow(queryResult3, "payload");
                    int columnIndex8 = CursorUtil.getColumnIndexOrThrow(queryResult3, "revision");
                    int columnIndex9 = CursorUtil.getColumnIndexOrThrow(queryResult3, "mac");
                    if (queryResult3.moveToFirst()) {
                        // Constructor order is scopeId, markerHash, payload, revision, mac, with
                        // revision as long and the rest as strings.
                        entity2 = new ContactClipboardTrustEntity(queryResult3.getString(columnIndex5), queryResult3.getString(columnIndex6), queryResult3.getString(columnIndex7), queryResult3.getLong(columnIndex8), queryResult3.getString(columnIndex9));
                    }
                    return entity2;
                } finally {
                    // Same close-then-release order as case 7, run on success and on exceptions
                    // alike.
                    queryResult3.close();
                    query3.release();
                }
            }
            // Upserts one ContactSnapshotMeta through the cache DAO's contactQueryAdapter inside
            // its own transaction.
            case 10: {
                CacheDaoImpl cacheDao4 = (CacheDaoImpl) this.target;
                RoomDatabase database10 = (AppDatabase_Impl) cacheDao4.database;
                database10.beginTransaction();
                try {
                    ((EntityUpsertionAdapter) cacheDao4.contactQueryAdapter).upsert((ContactSnapshotMeta) this.argument);
                    database10.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database10.endTransaction();
                }
            }
            // Upserts one OutboxItem; this branch uses the DAO's database and itemUpsertAdapter
            // without casts, so their declared types already fit these calls.
            case 11: {
                OutboxDaoImpl outboxDao = (OutboxDaoImpl) this.target;
                RoomDatabase database11 = outboxDao.database;
                database11.beginTransaction();
                try {
                    outboxDao.itemUpsertAdapter.upsert((OutboxItem) this.argument);
                    database11.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database11.endTransaction();
                }
            }
            // Follows case 2's order: acquire, bind the String to parameter 1, execute in a
            // transaction, then release; here the statement is SavedClipDaoImpl's
            // deleteForOwnerStatement, typed as StatementSqlProvider.
            case 12: {
                SavedClipDaoImpl custodyStore = (SavedClipDaoImpl) this.target;
                RoomDatabase database12 = (AppDatabase_Impl) custodyStore.database;
                StatementSqlProvider statement3 = (StatementSqlProvider) custodyStore.deleteForOwnerStatement;
                SupportSQLiteStatement acquire5 = statement3.acquire();
                String value3 = (String) this.argument;
                acquire5.bindString(1, value3);
                try {
                    database12.beginTransaction();
                    try {
                        acquire5.execute();
                        database12.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        database12.endTransaction();
                    }
                } finally {
                    statement3.release(acquire5);
                }
            }
            // Upserts one SavedClip through the DAO's upsert adapter and returns Unit.
            case 13: {
                SavedClipDaoImpl custodyStore2 = (SavedClipDaoImpl) this.target;
                RoomDatabase database13 = (AppDatabase_Impl) custodyStore2.database;
                database13.beginTransaction();
                try {
                    ((EntityUpsertionAdapter) custodyStore2.upsertAdapter).upsert((SavedClip) this.argument);
                    database13.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database13.endTransaction();
                }
            }
            // Any kind other than 1 to 13 lands here; the target must then be a
            // ShareLinkUploadIntentDaoImpl and the argument a ShareLinkUploadIntent, or a cast
            // throws.
            default: {
                ShareLinkUploadIntentDaoImpl uploadIntentDao = (ShareLinkUploadIntentDaoImpl) this.target;
                RoomDatabase database14 = (AppDatabase_Impl) uploadIntentDao.database;
                database14.beginTransaction();
                try {
                    ((EntityUpsertionAdapter) uploadIntentDao.upsertAdapter).upsert((ShareLinkUploadIntent) this.argument);
                    database14.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database14.endTransaction();
                }
            }
        }
    }
}
