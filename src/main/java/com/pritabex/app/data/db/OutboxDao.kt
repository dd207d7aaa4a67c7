package com.pritabex.app.data.db

import androidx.room.Dao
import androidx.room.Transaction

/** Files this device sent or is sending, one row per file record. */
@Dao
interface OutboxDao {
    /** Rows not dismissed by the user, newest upload first. */
    suspend fun getAll(): List<OutboxItem>

    suspend fun getAllIncludingDismissed(): List<OutboxItem>

    suspend fun getById(fileRecordId: String): OutboxItem?

    suspend fun getByBundleId(bundleId: String): List<OutboxItem>

    /** Queued or uploading rows not dismissed by the user. */
    suspend fun getPending(): List<OutboxItem>

    suspend fun getLocalPaths(): List<String>

    /** Rows of multi-file batches (bundleId "batch:..."), dismissed ones included. */
    suspend fun getAllBatchItems(): List<OutboxItem>

    /** Batch rows not dismissed by the user. */
    suspend fun getVisibleBatchNamespaceItems(): List<OutboxItem>

    /** The distinct bundle ids of batches with queued or uploading rows. */
    suspend fun getPendingBatchItems(): List<String>

    /** Ids of rows the server reported as sent. */
    suspend fun getSentManualTransferIds(): List<String>

    suspend fun getByIdForSessionExit(fileRecordId: String): OutboxItem?

    /** Queued or uploading rows, which a session exit must pause. */
    suspend fun getAllForSessionExit(): List<OutboxItem>

    /** Pauses the row after a session exit: moves its file, fails and hides it. */
    suspend fun quarantineForSessionExit(fileRecordId: String, localPath: String?, message: String): Int

    suspend fun upsert(item: OutboxItem)

    /** Returns the number of rows deleted. */
    suspend fun delete(fileRecordId: String): Int

    suspend fun deleteBundle(bundleId: String): Int

    suspend fun deleteAll()

    suspend fun deleteWithoutLocalPath()

    suspend fun clearLocalPath(fileRecordId: String): Int

    /** Sent rows whose expiresAtUtc is at or before now become 'expired'. */
    suspend fun markExpiredByExpiry(now: String)

    /** Moves every row of oldBundleId to newBundleId; returns the rows moved. */
    suspend fun replaceBundleId(oldBundleId: String, newBundleId: String): Int

    suspend fun updateTransferState(fileRecordId: String, status: String, progressPercent: Int, errorMessage: String?)

    suspend fun updateBundleTransferState(bundleId: String, status: String, progressPercent: Int, errorMessage: String?): Int

    /** Sets the message shown on the queued or uploading rows of the bundle. */
    suspend fun updateBatchHoldMessage(bundleId: String, message: String): Int

    /** Moves the file to localPath, fails the row with message and hides it. */
    suspend fun quarantineBatchItem(fileRecordId: String, localPath: String?, message: String): Int

    /** Keeps the stronger of the stored and the given relay outcome; returns the rows matched. */
    suspend fun mergeRelayOutcome(fileRecordId: String, outcome: String): Int

    /** Sets the outcome unless the relay already accepted the row. */
    suspend fun resolveInFlightRelayOutcome(fileRecordId: String, outcome: String): Int

    /** Hides delivered, failed, canceled and expired rows; returns the rows hidden. */
    suspend fun dismissTerminal(): Int

    /**
     * Clears a hold message (one of messages) from the queued or uploading rows of the batch
     * scope/batchId/version; returns the rows changed.
     */
    suspend fun clearBatchHoldMessages(scope: String, batchId: String, version: Int, messages: List<String>): Int

    @Transaction
    suspend fun dismissCompletedHistory(): List<OutboxItem> {
        val terminal = getAll().filter { it.status in listOf("delivered", "canceled", "expired") }
        for (item in terminal) {
            upsert(item.copy(localPath = null, locallyDismissed = true))
        }
        return terminal
    }

    @Transaction
    suspend fun upsertAll(
        items: List<OutboxItem>,
    ) {
        for (item in items) {
            upsert(item)
        }
    }

    /** Same as replaceItemIfBundleMatches, for a single transfer still queued. */
    @Transaction
    suspend fun replaceQueuedSingleTransfer(
        fileRecordId: String,
        targetBundleId: String,
        replacementItem: OutboxItem,
    ): Boolean = replaceItemIfBundleMatches(fileRecordId, targetBundleId, replacementItem)

    @Transaction
    suspend fun replaceItemIfBundleMatches(
        fileRecordId: String,
        targetBundleId: String,
        replacementItem: OutboxItem,
    ): Boolean {
        val current = getById(fileRecordId) ?: return false
        if (current.bundleId != targetBundleId) return false
        delete(fileRecordId)
        // Merge relay outcome from old row
        val merged =
            replacementItem.copy(
                relayOutcome = OutboxItem.mergeRelayOutcomes(current.relayOutcome, replacementItem.relayOutcome),
            )
        upsert(merged)
        return true
    }

    @Transaction
    suspend fun mergeBatchRelayOutcomes(
        currentRows: List<OutboxItem>,
        recipientUserId: String,
        isCancelled: () -> Boolean,
    ) {
        check(isCancelled()) { "Check failed." }
        for (current in currentRows) {
            check(isCancelled()) { "Check failed." }
            val merged = mergeRelayOutcome(current.fileRecordId, recipientUserId)
            check(merged == 1) { "Check failed." }
        }
        check(isCancelled()) { "Check failed." }
    }

    @Transaction
    suspend fun requestBatchCancellation(
        clientBundleId: String,
        replacementBundleId: String,
        expectedRows: List<OutboxItem>,
        isCancelled: () -> Boolean,
    ): Boolean {
        check(isCancelled()) { "Check failed." }
        val current = getByBundleId(clientBundleId)
        if (current.isEmpty() || current.size != expectedRows.size) return false
        if (current.associateBy { it.fileRecordId } != expectedRows.associateBy { it.fileRecordId }) return false
        check(isCancelled()) { "Check failed." }
        val replaced = replaceBundleId(clientBundleId, replacementBundleId)
        check(replaced == current.size) { "Check failed." }
        check(isCancelled()) { "Check failed." }
        return true
    }

    @Transaction
    suspend fun restartRejectedBatch(
        bundleId: String,
        rows: List<OutboxItem>,
        replacements: List<OutboxItem>,
        isCurrent: () -> Boolean,
    ) {
        check(isCurrent()) { "Check failed." }

        // Verify current rows match expectations
        val current = getByBundleId(bundleId)
        check(
            current.associateBy { it.fileRecordId } ==
                rows.associateBy { it.fileRecordId },
        ) { "Check failed." }
        check(current.size == rows.size && current.size == replacements.size) { "Check failed." }
        check(replacements.map { it.fileRecordId }.toSet().size == current.size) { "Check failed." }
        for (replacement in replacements) {
            check(isCurrent()) { "Check failed." }
            check(getById(replacement.fileRecordId) == null) { "Check failed." }
        }
        check(isCurrent()) { "Check failed." }

        // Delete old rows and insert replacements
        val deleted = deleteBundle(bundleId)
        check(deleted == current.size) { "Check failed." }
        for (replacement in replacements) {
            check(isCurrent()) { "Check failed." }
            upsert(replacement)
        }
        check(isCurrent()) { "Check failed." }
    }

    @Transaction
    suspend fun transitionBundleState(
        clientBundleId: String,
        planId: String,
        totalCount: Int,
        status: String,
        progress: Int,
        errorMessage: String?,
    ) {
        val replaced = replaceBundleId(clientBundleId, planId)
        check(replaced == totalCount) { "Check failed." }
        check(updateBundleTransferState(planId, status, progress, errorMessage) == totalCount) { "Check failed." }
    }

    @Transaction
    suspend fun updateBatchHoldIfCurrent(
        clientBundleId: String,
        planId: String,
        isCancelled: () -> Boolean,
    ): Int {
        check(isCancelled()) { "Check failed." }
        val updated = updateBatchHoldMessage(clientBundleId, planId)
        check(isCancelled()) { "Check failed." }
        return updated
    }

    @Transaction
    suspend fun clearBatchHoldIfCurrent(
        clientBundleId: String,
        expectedCurrentMessage: String,
        expectedRowCount: Int,
        clearedRows: List<String>,
        isCancelled: () -> Boolean,
    ): Int {
        check(isCancelled()) { "Check failed." }
        val updated =
            clearBatchHoldMessages(
                clientBundleId,
                expectedCurrentMessage,
                expectedRowCount,
                clearedRows,
            )
        check(isCancelled()) { "Check failed." }
        return updated
    }

    /**
     * Applies a batch manifest: each (old id, row) pair of updates replaces the stored row of
     * bundleId under old id; exactly itemCount rows must be replaced while isCurrent holds.
     */
    @Transaction
    suspend fun applyBatchManifestV2(
        bundleId: String,
        ownerScope: String,
        itemCount: Int,
        updates: List<Pair<String, OutboxItem>>,
        isCurrent: () -> Boolean,
    ) {
        check(isCurrent()) { "Check failed." }
        check(ownerScope.isNotBlank() && updates.size == itemCount) { "Check failed." }
        for ((oldId, row) in updates) {
            check(isCurrent()) { "Check failed." }
            check(getById(oldId)?.bundleId == bundleId) { "Check failed." }
            check(delete(oldId) == 1) { "Check failed." }
            upsert(row)
        }
        check(isCurrent()) { "Check failed." }
    }

    @Transaction
    suspend fun deleteFreshCanceledBatch(
        clientBundleId: String,
        expectedRows: List<OutboxItem>,
        isCancelled: () -> Boolean,
    ) {
        check(isCancelled()) { "Check failed." }
        val current = getByBundleId(clientBundleId)
        check(current.size == expectedRows.size) { "Check failed." }
        check(current.associateBy { it.fileRecordId } == expectedRows.associateBy { it.fileRecordId }) {
            "Check failed."
        }
        check(isCancelled()) { "Check failed." }
        val deleted = deleteBundle(clientBundleId)
        check(deleted == current.size) { "Check failed." }
        check(isCancelled()) { "Check failed." }
    }
}
