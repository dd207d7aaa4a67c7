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

    suspend fun getTerminalItems(): List<OutboxItem>

    /** Hides delivered, failed, canceled and expired rows; returns the rows hidden. */
    suspend fun dismissTerminal(): Int

    /** Hides the finished rows in one transaction and returns them as they were. */
    @Transaction
    suspend fun dismissCompletedHistory(): List<OutboxItem> {
        val items = getTerminalItems()
        dismissTerminal()
        return items
    }

    @Transaction
    suspend fun upsertAll(items: List<OutboxItem>) {
        for (item in items) {
            upsert(item)
        }
    }
}
