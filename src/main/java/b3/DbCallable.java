package b3;

import app.share.upload.ConfigHandler;
import app.share.upload.ShareLinkUploadIntentDaoImpl;

import app.clipboard.CustodyStore;

import android.database.Cursor;

import androidx.room.e0;
import androidx.room.x;
import androidx.work.impl.WorkDatabase_Impl;

import app.data.queries.CacheDaoImpl;
import app.data.queries.OutboxDaoImpl;
import app.data.queries.StatementSqlProvider;

import c2.SqliteStatement;

import com.google.firebase.messaging.z;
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

import app.ui.files.OutboxHelper;

import kotlin.Unit;

/**
 * Runs one of several database operations, chosen by {@code kind}, on the given target and argument.
 */
public final class DbCallable implements Callable {
    /**
     * Selects the branch in call(); target and argument are cast to the types that branch expects,
     * so a mismatched pair fails with ClassCastException.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    public DbCallable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Every write branch marks its transaction successful only after the write returns, and ends
     * it in finally whether or not the write threw.
     */
    public final Object call() {
        switch (this.kind) {
            case 0: {
                io.sentry.internal.debugmeta.c_2 adapter = (io.sentry.internal.debugmeta.c_2) this.target;
                e0 query = (e0) this.argument;
                // The query argument is not passed to o() here as in kinds 7 and 9; finalize does
                // that for kind 0.
                Cursor queryResult = OutboxHelper.copyWindowedCursor((WorkDatabase_Impl) adapter.c, query, false);
                try {
                    // Yields null both for an empty result and for a NULL first column, so callers
                    // cannot tell the two apart; only the first row is read.
                    Long value = (!queryResult.moveToFirst() || queryResult.isNull(0)) ? null : Long.valueOf(queryResult.getLong(0));
                    return value;
                } finally {
                    queryResult.close();
                }
            }
            case 1: {
                ConfigHandler configHandler = (ConfigHandler) this.target;
                x database = (AppDatabase_Impl) configHandler.database;
                database.beginTransaction();
                try {
                    ((io.sentry.internal.debugmeta.c_2) configHandler.adapter).X((List) this.argument);
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
            case 2: {
                CacheDaoImpl cacheDao = (CacheDaoImpl) this.target;
                x database2 = (AppDatabase_Impl) cacheDao.database;
                DecryptedBundle statement = (DecryptedBundle) cacheDao.metaAdapter;
                // The statement is acquired and bound before the transaction opens; the outer
                // finally then hands it back through l after the transaction has ended.
                SqliteStatement acquire = statement.a();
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
                    statement.l(acquire);
                }
            }
            // Kinds 3 and 4 share snapshotWriter: 3 writes a single CachedFile with Y, 4 a List
            // with X.
            case 3: {
                CacheDaoImpl cacheDao2 = (CacheDaoImpl) this.target;
                x database3 = (AppDatabase_Impl) cacheDao2.database;
                database3.beginTransaction();
                try {
                    ((io.sentry.internal.debugmeta.c_2) cacheDao2.snapshotWriter).Y((CachedFile) this.argument);
                    database3.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database3.endTransaction();
                }
            }
            case 4: {
                CacheDaoImpl cacheDao3 = (CacheDaoImpl) this.target;
                x database4 = (AppDatabase_Impl) cacheDao3.database;
                database4.beginTransaction();
                try {
                    ((io.sentry.internal.debugmeta.c_2) cacheDao3.snapshotWriter).X((List) this.argument);
                    database4.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database4.endTransaction();
                }
            }
            case 5: {
                z dao = (z) this.target;
                x database5 = (AppDatabase_Impl) dao.a_3;
                database5.beginTransaction();
                try {
                    ClipEditorState adapter = (ClipEditorState) dao.b;
                    ContactClipboardApplyJournalEntity contactClipboardApplyJournalEntity = (ContactClipboardApplyJournalEntity) this.argument;
                    SqliteStatement acquire2 = adapter.a();
                    long executeInsert;
                    try {
                        // Binding and insert run inside the transaction, but the statement is
                        // handed back through l before the transaction is marked successful.
                        adapter.p(acquire2, contactClipboardApplyJournalEntity);
                        executeInsert = acquire2.executeInsert();
                    } finally {
                        adapter.l(acquire2);
                    }
                    // The row id returned by executeInsert becomes the result of call().
                    Long rowId = Long.valueOf(executeInsert);
                    database5.setTransactionSuccessful();
                    return rowId;
                } finally {
                    database5.endTransaction();
                }
            }
            case 6: {
                z dao2 = (z) this.target;
                x database6 = (AppDatabase_Impl) dao2.a_3;
                DecryptedBundle statement2 = (DecryptedBundle) dao2.d;
                SqliteStatement acquire3 = statement2.a();
                String value2 = (String) this.argument;
                acquire3.bindString(1, value2);
                try {
                    database6.beginTransaction();
                    try {
                        // Returns the int from execute boxed as Integer, unlike kind 2, which
                        // discards it and returns Unit.
                        Integer rowCount = Integer.valueOf(acquire3.execute());
                        database6.setTransactionSuccessful();
                        return rowCount;
                    } finally {
                        database6.endTransaction();
                    }
                } finally {
                    statement2.l(acquire3);
                }
            }
            case 7: {
                z dao3 = (z) this.target;
                AppDatabase_Impl database7 = (AppDatabase_Impl) dao3.a_3;
                e0 query2 = (e0) this.argument;
                Cursor queryResult2 = OutboxHelper.copyWindowedCursor(database7, query2, false);
                Object entity = null;
                try {
                    // Column indices are resolved by name once, before moving the cursor; their
                    // order matches the constructor's parameter order below.
                    int columnIndex = io.sentry.config.a_2.y(queryResult2, "operationId");
                    int columnIndex2 = io.sentry.config.a_2.y(queryResult2, "payload");
                    int columnIndex3 = io.sentry.config.a_2.y(queryResult2, "revision");
                    int columnIndex4 = io.sentry.config.a_2.y(queryResult2, "mac");
                    // Only the first row is read; an empty result returns null instead of
                    // throwing.
                    if (queryResult2.moveToFirst()) {
                        entity = new ContactClipboardApplyJournalEntity(queryResult2.getString(columnIndex), queryResult2.getString(columnIndex2), queryResult2.getLong(columnIndex3), queryResult2.getString(columnIndex4));
                    }
                    return entity;
                } finally {
                    // The cursor closes first, then the query argument's o() runs, even if reading
                    // a column throws.
                    queryResult2.close();
                    query2.o();
                }
            }
            case 8: {
                ConfigHandler configHandler2 = (ConfigHandler) this.target;
                x database8 = (AppDatabase_Impl) configHandler2.database;
                database8.beginTransaction();
                try {
                    // Same insert-and-return-row-id pattern as kind 5, using the journal adapter
                    // for a trust entity.
                    ClipEditorState adapter2 = (ClipEditorState) configHandler2.journal;
                    ContactClipboardTrustEntity contactClipboardTrustEntity = (ContactClipboardTrustEntity) this.argument;
                    SqliteStatement acquire4 = adapter2.a();
                    long executeInsert2;
                    try {
                        adapter2.p(acquire4, contactClipboardTrustEntity);
                        executeInsert2 = acquire4.executeInsert();
                    } finally {
                        adapter2.l(acquire4);
                    }
                    Long rowId2 = Long.valueOf(executeInsert2);
                    database8.setTransactionSuccessful();
                    return rowId2;
                } finally {
                    database8.endTransaction();
                }
            }
            case 9: {
                ConfigHandler configHandler3 = (ConfigHandler) this.target;
                AppDatabase_Impl database9 = (AppDatabase_Impl) configHandler3.database;
                e0 query3 = (e0) this.argument;
                Cursor queryResult3 = OutboxHelper.copyWindowedCursor(database9, query3, false);
                Object entity2 = null;
                try {
                    // Same shape as kind 7 with five columns: scopeId, markerHash, payload,
                    // revision and mac map to the constructor in that order.
                    int columnIndex5 = io.sentry.config.a_2.y(queryResult3, "scopeId");
                    int columnIndex6 = io.sentry.config.a_2.y(queryResult3, "markerHash");
                    int columnIndex7 = io.sentry.config.a_2.y(queryResult3, "payload");
                    int columnIndex8 = io.sentry.config.a_2.y(queryResult3, "revision");
                    int columnIndex9 = io.sentry.config.a_2.y(queryResult3, "mac");
                    // A missing row yields null; extra rows are ignored.
                    if (queryResult3.moveToFirst()) {
                        entity2 = new ContactClipboardTrustEntity(queryResult3.getString(columnIndex5), queryResult3.getString(columnIndex6), queryResult3.getString(columnIndex7), queryResult3.getLong(columnIndex8), queryResult3.getString(columnIndex9));
                    }
                    return entity2;
                } finally {
                    queryResult3.close();
                    query3.o();
                }
            }
            case 10: {
                CacheDaoImpl cacheDao4 = (CacheDaoImpl) this.target;
                x database10 = (AppDatabase_Impl) cacheDao4.database;
                database10.beginTransaction();
                try {
                    ((io.sentry.internal.debugmeta.c_2) cacheDao4.contactQueryAdapter).Y((ContactSnapshotMeta) this.argument);
                    database10.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database10.endTransaction();
                }
            }
            case 11: {
                OutboxDaoImpl outboxDao = (OutboxDaoImpl) this.target;
                // Unlike the other branches, the database is taken from OutboxDaoImpl without a
                // cast to AppDatabase_Impl.
                x database11 = outboxDao.database;
                database11.beginTransaction();
                try {
                    outboxDao.sessionExitHelper.Y((OutboxItem) this.argument);
                    database11.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database11.endTransaction();
                }
            }
            case 12: {
                CustodyStore custodyStore = (CustodyStore) this.target;
                x database12 = (AppDatabase_Impl) custodyStore.database;
                // Same acquire, bind and release pattern as kinds 2 and 6, with the statement
                // taken from keyState.
                StatementSqlProvider statement3 = (StatementSqlProvider) custodyStore.keyState;
                SqliteStatement acquire5 = statement3.a();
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
                    statement3.l(acquire5);
                }
            }
            case 13: {
                CustodyStore custodyStore2 = (CustodyStore) this.target;
                x database13 = (AppDatabase_Impl) custodyStore2.database;
                database13.beginTransaction();
                try {
                    ((io.sentry.internal.debugmeta.c_2) custodyStore2.gson).Y((SavedClip) this.argument);
                    database13.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database13.endTransaction();
                }
            }
            // Catches every kind outside 0 to 13, including negative values, and treats it as a
            // share link upload intent write.
            default: {
                ShareLinkUploadIntentDaoImpl uploadIntentDao = (ShareLinkUploadIntentDaoImpl) this.target;
                x database14 = (AppDatabase_Impl) uploadIntentDao.source;
                database14.beginTransaction();
                try {
                    ((io.sentry.internal.debugmeta.c_2) uploadIntentDao.state).Y((ShareLinkUploadIntent) this.argument);
                    database14.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database14.endTransaction();
                }
            }
        }
    }

    /**
     * Only kind 0 calls o() on its query argument at collection time; every other kind defers to
     * Object.finalize.
     */
    public void finalize() throws Throwable {
        switch (this.kind) {
            case 0:
                ((e0) this.argument).o();
                return;
            default:
                super.finalize();
                return;
        }
    }
}
