/*
 * Decides which outbox rows a batch marker still covers, and cleans up their queued files. The
 * marker checks compare rows against the ids queued_<clientBatchId>_<index> for each index below
 * itemCount. File deletion is guarded by a canonical path check on the manual-outbox directory.
 * Both delete loops poll the ownership callback before each row, and on loss they stop and count
 * the unhandled rows as failures. The suspend variant deletes each row through a callback first
 * and falls back to removing the file directly.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.db.OutboxItem
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.CancellationException

internal object QueueReconciler {
    /**
     * Maps server error codes to status numbers; the unsupported batch and daily limit errors both
     * map to 409.
     */
    val errorStatuses: Map<String, Int> = mapOf(
        "receiver_device_not_found" to 404,
        "batch_not_supported" to 409,
        "transfer_daily_limit_reached" to 409,
    )

    /**
     * True when the marker is committed and at least one row's file record id is among the
     * expected ids; e.g. clientBatchId b with itemCount 2 expects queued_b_0 and queued_b_1, and
     * itemCount 0 always gives false.
     */
    fun containsQueuedRecord(marker: ManualTransferBatchMarker, rows: List<OutboxItem>): Boolean =
        marker.state == "committed" && rows.any { row ->
            val expected = (0 until marker.itemCount).map { "queued_${marker.clientBatchId}_$it" }.toSet()
            row.fileRecordId in expected
        }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks, so the whole file is never held in
     * memory; a read result below zero ends the loop.
     */
    fun sha256Of(file: File): ByteArray =
        MessageDigest.getInstance("SHA-256").also { digest ->
            file.inputStream().use { input ->
                val bytes = ByteArray(65_536)
                try {
                    while (true) {
                        val read = input.read(bytes)
                        if (read < 0) break
                        digest.update(bytes, 0, read)
                    }
                } finally {
                    // Wipe the read buffer once hashing is done.
                    bytes.fill(0)
                }
            }
        }.digest()

    /** True for a row not yet acked or delivered, which a batch manifest may still replace. */
    fun isReplaceable(item: OutboxItem): Boolean =
        item.ackCount == 0 && item.deliveredAtUtc == null &&
            item.status in setOf("queued", "uploading", "uploaded", "sent")

    /**
     * A sent row with no ack and no delivery time, or a delivered row with exactly one ack, counts
     * as awaiting acknowledgment.
     */
    fun isAwaitingAck(item: OutboxItem): Boolean =
        (item.status == "sent" && item.ackCount == 0 && item.deliveredAtUtc == null) ||
            (item.status == "delivered" && item.ackCount == 1)

    /**
     * Returns the shared target device only when a terminal marker with no server batch id and a
     * non-blank owner scope matches its rows exactly: one row per item, each failed, undismissed,
     * unacked and undelivered, with a local path, no recipient user, a listed relay outcome and
     * the marker's bundle key. Otherwise it returns null.
     */
    fun findTerminalTargetDevice(marker: ManualTransferBatchMarker, rows: List<OutboxItem>): String? {
        if (marker.state != "terminal" ||
            marker.serverBatchId != null ||
            marker.ownerScope.isBlank() ||
            rows.size != marker.itemCount
        ) return null
        val queuedOutcomes = setOf(
            "not_attempted",
            "definitively_rejected",
            "ambiguous",
            "accepted",
        )
        val bundleId = marker.buildKey()
        val targetDeviceId = rows.all { row ->
            row.bundleId == bundleId &&
                row.status == "failed" &&
                !row.locallyDismissed &&
                row.ackCount == 0 &&
                row.deliveredAtUtc == null &&
                row.localPath != null &&
                row.targetRecipientUserId == null &&
                row.relayOutcome in queuedOutcomes
        }.let { exact ->
            if (!exact) return@let null
            // The device is taken from the first row; a blank or missing value yields null, and so
            // does an empty list.
            rows.firstOrNull()?.targetDeviceId?.takeIf { it.isNotBlank() } ?: return@let null
        } ?: return null
        if (!rows.all { it.targetDeviceId == targetDeviceId }) return null
        // Set equality also rejects duplicates: with itemCount 3, the ids queued_b_0, queued_b_0
        // and queued_b_1 form a two-element set and fail.
        val expected = (0 until marker.itemCount).map { "queued_${marker.clientBatchId}_$it" }.toSet()
        return if (rows.map { it.fileRecordId }.toSet() == expected) targetDeviceId else null
    }

    /**
     * Deletes each row's queued file when it sits directly inside the canonical queue directory.
     * Returns the number of rows whose file could not be removed; if ownership is lost, the rows
     * not yet handled are counted as well.
     */
    fun deleteStaleFiles(
        queueDirectory: File,
        rows: List<OutboxItem>,
        stillCurrentOwner: () -> Boolean,
    ): Int {
        // A directory with any other name makes check throw IllegalStateException.
        check(queueDirectory.name == "manual-outbox")
        val configuredParent = queueDirectory.absoluteFile.parentFile
            ?: error("Required value was null.")
        // manual-outbox is rebuilt under the canonical parent; if it is missing, is not canonical
        // or is a symbolic link, every row counts as failed and nothing is deleted.
        val realParent = configuredParent.canonicalFile
        val realQueueDirectory = File(realParent, "manual-outbox")
        if (!realQueueDirectory.isDirectory ||
            realQueueDirectory.canonicalFile != realQueueDirectory ||
            Files.isSymbolicLink(realQueueDirectory.toPath())
        ) return rows.size

        var failures = 0
        rows.forEachIndexed { index, row ->
            if (!stillCurrentOwner()) return rows.size - index + failures
            val localPath = row.localPath ?: return@forEachIndexed
            try {
                val file = File(localPath).absoluteFile
                // A row is skipped without a failure when its file name differs from the record
                // id, when the file is a symbolic link, or when it does not resolve directly
                // inside the queue directory.
                if (file.name != row.fileRecordId ||
                    Files.isSymbolicLink(file.toPath()) ||
                    file.parentFile?.canonicalFile != realQueueDirectory ||
                    file.canonicalFile != File(realQueueDirectory, row.fileRecordId)
                ) return@forEachIndexed
                // A missing file counts as done; a path that is not a regular file, or a failed
                // delete, counts as one failure.
                if (file.exists() && (!file.isFile || !file.delete())) failures++
            } catch (_: IOException) {
                failures++
            }
        }
        return failures
    }

    suspend fun deleteQueuedFilesSuspend(
        queueDirectory: File,
        rows: List<OutboxItem>,
        stillCurrentOwner: () -> Boolean,
        deleteRow: suspend (String) -> Boolean,
    ): Int {
        var failures = 0
        rows.forEachIndexed { index, row ->
            if (!stillCurrentOwner()) return rows.size - index + failures
            val deleted = try {
                deleteRow(row.fileRecordId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failures++
                return@forEachIndexed
            }
            // Fall back to removing the queued file directly.
            if (!deleted) {
                // The fallback checks ownership and the directory again, and counts this single
                // row as one failure if either check fails.
                failures += deleteStaleFiles(queueDirectory, listOf(row), stillCurrentOwner)
            }
        }
        return failures
    }
}
