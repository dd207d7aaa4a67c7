package app.data.queries

import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.EntityUpsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.room.withTransaction
import b3.DbCallable
import b3.RowBinderSource
import b3.RowMapperSource
import com.pritabex.app.data.db.AppDatabase_Impl
import com.pritabex.app.data.db.OutboxDao
import com.pritabex.app.data.db.OutboxItem

/**
 * The generated OutboxDao: one shared statement per write, built once per database; writes run in
 * a transaction, reads with a fresh CancellationSignal per call.
 */
@Suppress("UNCHECKED_CAST")
class OutboxDaoImpl(@JvmField val __db: AppDatabase_Impl) : OutboxDao {
    @JvmField val database: RoomDatabase = __db
    @JvmField val itemUpsertAdapter = EntityUpsertionAdapter<Any>(RowMapperSource(__db, 17), RowBinderSource(__db, 9))
    @JvmField val localPathAdapter: SharedSQLiteStatement = StatementSqlProvider(__db, 5)
    @JvmField val transferAdapter: SharedSQLiteStatement = StatementSqlProvider(__db, 6)
    @JvmField val deletionAdapter: SharedSQLiteStatement = StatementSqlProvider(__db, 7)
    @JvmField val deleteAllStatement: SharedSQLiteStatement = StatementSqlProvider(__db, 8)
    @JvmField val deleteWithoutLocalPathStatement: SharedSQLiteStatement = StatementSqlProvider(__db, 9)
    @JvmField val dismissTerminalStatement: SharedSQLiteStatement = StatementSqlProvider(__db, 10)
    @JvmField val renameBundleStatement: SharedSQLiteStatement = StatementSqlProvider(__db, 11)
    @JvmField val batchAdapter: SharedSQLiteStatement = StatementSqlProvider(__db, 12)
    @JvmField val updateAdapter: SharedSQLiteStatement = StatementSqlProvider(__db, 13)
    @JvmField val upsertAdapter: SharedSQLiteStatement = StatementSqlProvider(__db, 14)
    @JvmField val queryAdapter: SharedSQLiteStatement = StatementSqlProvider(__db, 15)
    @JvmField val bundleErrorStatement: SharedSQLiteStatement = StatementSqlProvider(__db, 16)
    @JvmField val mergeRelayOutcomeStatement: SharedSQLiteStatement = StatementSqlProvider(__db, 17)
    @JvmField val setRelayOutcomeStatement: SharedSQLiteStatement = StatementSqlProvider(__db, 18)
    @JvmField val historyAdapter: SharedSQLiteStatement = StatementSqlProvider(__db, 19)

    private suspend fun read(sql: String, kind: Int, vararg args: String): Any? {
        val query = RoomSQLiteQuery.acquire(sql, args.size)
        args.forEachIndexed { index, value -> query.bindString(index + 1, value) }
        return CoroutinesRoom.execute(__db, false, CancellationSignal(), OutboxQueryCallable(this, query, kind))
    }

    override suspend fun getAll(): List<OutboxItem> =
        read("SELECT * FROM outbox_items WHERE locallyDismissed = 0 ORDER BY uploadedAtUtc DESC", 0) as List<OutboxItem>

    override suspend fun getAllIncludingDismissed(): List<OutboxItem> =
        read("SELECT * FROM outbox_items ORDER BY uploadedAtUtc DESC", 5) as List<OutboxItem>

    override suspend fun getById(fileRecordId: String): OutboxItem? =
        read("SELECT * FROM outbox_items WHERE fileRecordId = ? LIMIT 1", 2, fileRecordId) as OutboxItem?

    override suspend fun getByBundleId(bundleId: String): List<OutboxItem> =
        read("SELECT * FROM outbox_items WHERE bundleId = ?", 3, bundleId) as List<OutboxItem>

    override suspend fun getPending(): List<OutboxItem> =
        read("SELECT * FROM outbox_items WHERE locallyDismissed = 0 AND status IN ('queued', 'uploading') ORDER BY uploadedAtUtc ASC", 6) as List<OutboxItem>

    override suspend fun getLocalPaths(): List<String> =
        read("SELECT localPath FROM outbox_items WHERE localPath IS NOT NULL", 13) as List<String>

    override suspend fun getAllBatchItems(): List<OutboxItem> =
        read("SELECT * FROM outbox_items WHERE bundleId LIKE 'batch:%'", 4) as List<OutboxItem>

    override suspend fun getVisibleBatchNamespaceItems(): List<OutboxItem> =
        read("SELECT * FROM outbox_items WHERE bundleId LIKE 'batch:%' AND locallyDismissed = 0", 9) as List<OutboxItem>

    override suspend fun getPendingBatchItems(): List<String> =
        read("SELECT DISTINCT bundleId FROM outbox_items WHERE bundleId LIKE 'batch:%' AND locallyDismissed = 0 AND status IN ('queued', 'uploading')", 11) as List<String>

    override suspend fun getSentManualTransferIds(): List<String> =
        read("SELECT fileRecordId FROM outbox_items WHERE status = 'sent'", 8) as List<String>

    override suspend fun getByIdForSessionExit(fileRecordId: String): OutboxItem? =
        read("SELECT * FROM outbox_items WHERE fileRecordId = ?", 2, fileRecordId) as OutboxItem?

    override suspend fun getAllForSessionExit(): List<OutboxItem> =
        read("SELECT * FROM outbox_items WHERE locallyDismissed = 0 AND status IN ('queued', 'uploading')", 6) as List<OutboxItem>

    override suspend fun quarantineForSessionExit(fileRecordId: String, localPath: String?, message: String): Int =
        CoroutinesRoom.execute(__db, true, UpdateByStrings(localPath, message, fileRecordId, 1, this)) as Int

    override suspend fun upsert(item: OutboxItem) {
        CoroutinesRoom.execute(__db, true, DbCallable(11, this, item))
    }

    override suspend fun delete(fileRecordId: String): Int =
        CoroutinesRoom.execute(__db, true, KeyedCountTask(this, fileRecordId, 0)) as Int

    override suspend fun deleteBundle(bundleId: String): Int =
        CoroutinesRoom.execute(__db, true, KeyedCountTask(this, bundleId, 1)) as Int

    override suspend fun clearLocalPath(fileRecordId: String): Int =
        CoroutinesRoom.execute(__db, true, KeyedCountTask(this, fileRecordId, 2)) as Int

    override suspend fun markExpiredByExpiry(now: String) {
        CoroutinesRoom.execute(__db, true, KeyedCountTask(this, now, 3))
    }

    override suspend fun deleteAll() {
        CoroutinesRoom.execute(__db, true, TransactionTask(this, 0))
    }

    override suspend fun deleteWithoutLocalPath() {
        CoroutinesRoom.execute(__db, true, TransactionTask(this, 1))
    }

    override suspend fun dismissTerminal(): Int =
        CoroutinesRoom.execute(__db, true, TransactionTask(this, 2)) as Int

    override suspend fun replaceBundleId(oldBundleId: String, newBundleId: String): Int =
        CoroutinesRoom.execute(__db, true, StatementRunner(0, this, newBundleId, oldBundleId)) as Int

    override suspend fun updateBatchHoldMessage(bundleId: String, message: String): Int =
        CoroutinesRoom.execute(__db, true, StatementRunner(1, this, message, bundleId)) as Int

    override suspend fun mergeRelayOutcome(fileRecordId: String, outcome: String): Int =
        CoroutinesRoom.execute(__db, true, StatementRunner(2, this, outcome, fileRecordId)) as Int

    override suspend fun resolveInFlightRelayOutcome(fileRecordId: String, outcome: String): Int =
        CoroutinesRoom.execute(__db, true, StatementRunner(3, this, outcome, fileRecordId)) as Int

    override suspend fun updateTransferState(fileRecordId: String, status: String, progressPercent: Int, errorMessage: String?) {
        CoroutinesRoom.execute(__db, true, UpdateOutboxTask(this, status, progressPercent, errorMessage, fileRecordId, 0))
    }

    override suspend fun updateBundleTransferState(bundleId: String, status: String, progressPercent: Int, errorMessage: String?): Int =
        CoroutinesRoom.execute(__db, true, UpdateOutboxTask(this, status, progressPercent, errorMessage, bundleId, 1)) as Int

    override suspend fun quarantineBatchItem(fileRecordId: String, localPath: String?, message: String): Int =
        CoroutinesRoom.execute(__db, true, UpdateByStrings(localPath, message, fileRecordId, 1, this)) as Int

    override suspend fun clearBatchHoldMessages(scope: String, batchId: String, version: Int, messages: List<String>): Int =
        CoroutinesRoom.execute(__db, true, UpdateOutboxTask(this, messages, scope, batchId, version)) as Int

    override suspend fun dismissCompletedHistory(): List<OutboxItem> =
        __db.withTransaction { super.dismissCompletedHistory() }

    override suspend fun upsertAll(items: List<OutboxItem>) {
        __db.withTransaction { super.upsertAll(items) }
    }

    override suspend fun replaceQueuedSingleTransfer(fileRecordId: String, targetBundleId: String, replacementItem: OutboxItem): Boolean =
        __db.withTransaction { super.replaceQueuedSingleTransfer(fileRecordId, targetBundleId, replacementItem) }

    override suspend fun replaceItemIfBundleMatches(fileRecordId: String, targetBundleId: String, replacementItem: OutboxItem): Boolean =
        __db.withTransaction { super.replaceItemIfBundleMatches(fileRecordId, targetBundleId, replacementItem) }

    override suspend fun mergeBatchRelayOutcomes(currentRows: List<OutboxItem>, recipientUserId: String, isCancelled: () -> Boolean) {
        __db.withTransaction { super.mergeBatchRelayOutcomes(currentRows, recipientUserId, isCancelled) }
    }

    override suspend fun requestBatchCancellation(clientBundleId: String, replacementBundleId: String, expectedRows: List<OutboxItem>, isCancelled: () -> Boolean): Boolean =
        __db.withTransaction { super.requestBatchCancellation(clientBundleId, replacementBundleId, expectedRows, isCancelled) }

    override suspend fun restartRejectedBatch(bundleId: String, rows: List<OutboxItem>, replacements: List<OutboxItem>, isCurrent: () -> Boolean) {
        __db.withTransaction { super.restartRejectedBatch(bundleId, rows, replacements, isCurrent) }
    }

    override suspend fun transitionBundleState(clientBundleId: String, planId: String, totalCount: Int, status: String, progress: Int, errorMessage: String?) {
        __db.withTransaction { super.transitionBundleState(clientBundleId, planId, totalCount, status, progress, errorMessage) }
    }

    override suspend fun updateBatchHoldIfCurrent(clientBundleId: String, planId: String, isCancelled: () -> Boolean): Int =
        __db.withTransaction { super.updateBatchHoldIfCurrent(clientBundleId, planId, isCancelled) }

    override suspend fun clearBatchHoldIfCurrent(clientBundleId: String, expectedCurrentMessage: String, expectedRowCount: Int, clearedRows: List<String>, isCancelled: () -> Boolean): Int =
        __db.withTransaction { super.clearBatchHoldIfCurrent(clientBundleId, expectedCurrentMessage, expectedRowCount, clearedRows, isCancelled) }

    override suspend fun deleteFreshCanceledBatch(clientBundleId: String, expectedRows: List<OutboxItem>, isCancelled: () -> Boolean) {
        __db.withTransaction { super.deleteFreshCanceledBatch(clientBundleId, expectedRows, isCancelled) }
    }
}
