/*
 * Brings the locally queued outbox rows of one manual transfer batch into line with a version 2
 * batch manifest, and returns true only when the rows were handed off to be written. It loads the
 * rows by the batch's bundle key and rebuilds transfer DTOs from the manifest slots. If a queued
 * record is present, it checks those against the staged batch on the IO dispatcher. It then
 * refreshes slot metadata by decrypting each transfer and validates the whole refreshed manifest.
 * Finally it pairs each old record id with a reconciled row. The `found` flag is written into the
 * shared Ref, so whoever holds that Ref can read it after the call.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.model.ManualTransferBatchManifestV2
import com.pritabex.app.data.model.ManualTransferBatchSlotV2
import com.pritabex.app.data.model.ManualTransferDto
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BatchManifestApplyLambda(
    private val uploader: BatchUploader,
    private val info: ManualTransferBatchMarker,
    private val manifest: ManualTransferBatchManifestV2,
    private val found: Ref.BooleanRef,
) {
    /**
     * Returns false, with nothing written, when the owner has changed, when staged verification
     * fails, or when any validation or matching step rejects the batch.
     */
    suspend operator fun invoke(): Boolean {
        val bundleId = info.buildKey()
        val queued = uploader.outboxDao.getByBundleId(bundleId)
        // The owner check runs after the rows are loaded and before `found` is touched, so a
        // rejection here leaves the Ref's previous value in place.
        if (uploader.localStore.currentOwnerKey() != info.ownerScope) return false
        // Slots without a transfer id produce no DTO. A missing name becomes "" and a missing size
        // becomes -1. The manifest state "available" maps to "pending" and "delivered" maps to
        // "downloaded"; any other state passes through unchanged.
        val dtos = manifest.slots.mapNotNull { slot ->
            slot.transferId?.let {
                ManualTransferDto(
                    id = it,
                    senderDeviceId = manifest.senderDeviceId,
                    senderDeviceName = manifest.senderDeviceName,
                    receiverDeviceId = manifest.receiverDeviceId,
                    receiverDeviceName = null,
                    originalFileName = slot.fileName ?: "",
                    sizeBytes = slot.sizeBytes ?: -1L,
                    contentHash = slot.contentHash,
                    status = when (slot.state) {
                        "available" -> "pending"
                        "delivered" -> "downloaded"
                        else -> slot.state
                    },
                    createdAtUtc = manifest.createdAtUtc,
                    downloadedAtUtc = null,
                    expiresAtUtc = manifest.expiresAtUtc,
                    batchId = manifest.batchId,
                    batchIndex = slot.index,
                    batchItemCount = manifest.originalItemCount,
                    noteText = slot.noteText,
                    e2e = slot.e2e,
                    e2eDigest = slot.e2eDigest,
                )
            }
        }
        // `found` is set before verification, so it still reports a queued record even when
        // verification then rejects the batch.
        found.element = QueueReconciler.containsQueuedRecord(info, queued)
        if (found.element && !withContext(
                Dispatchers.IO
            ) { uploader.manualE2e.verifyStagedBatch(info, queued, dtos) }) return false
        val updated = manifest.copy(
            slots = manifest.slots.map { slot ->
                // Only a slot matched by exactly one transfer is refreshed
                val transfer = dtos.singleOrNull { it.id == slot.transferId } ?: return@map slot
                // The local record id follows the form "queued_<clientBatchId>_<index>".
                // Exceptions from decryption are not caught here and propagate out of invoke.
                val imported = uploader.manualE2e.decryptTransfer(
                    transfer,
                    manifest.clientBatchId,
                    "queued_" + manifest.clientBatchId + "_" + slot.index,
                )
                // Decrypted values replace the manifest's metadata, and `e2e` is cleared on the
                // refreshed slot.
                slot.copy(
                    fileName = imported.originalFileName,
                    sizeBytes = imported.sizeBytes,
                    contentHash = imported.contentHash,
                    noteText = imported.noteText,
                    e2e = null,
                )
            },
        )
        // Any exception thrown while checking, such as from a pattern or from `digest()`, counts
        // as invalid. For example, an `originalItemCount` of 3 needs exactly three slots with
        // indices 0, 1 and 2. Each slot must have a `stateRevision` between 1 and the manifest
        // revision. Each slot must also be either legacy_unavailable with no transfer id, or carry
        // an id, a name, a size and a hash.
        val valid = runCatching {
            updated.protocolVersion == 2 &&
                updated.batchId == info.clientBatchId &&
                updated.clientBatchId == info.clientBatchId &&
                updated.originalItemCount == info.itemCount &&
                updated.originalItemCount in 2..100 &&
                TransferPatterns.sha256HexPattern.matches(updated.manifestIdentity) &&
                updated.manifestRevision >= 1L &&
                updated.status in setOf("committed", "expired") &&
                updated.slots.size == updated.originalItemCount &&
                updated.availableCount == updated.slots.count { it.state == "available" } &&
                updated.slots.mapNotNull { it.transferId }.let { it.size == it.toSet().size } &&
                updated.slots.withIndex().all { (index, slot) ->
                    slot.index == index &&
                        slot.stateRevision in 1L..updated.manifestRevision &&
                        (slot.state == "available" || slot.state in TransferPatterns.terminalStatuses) &&
                        slot.transferId.let { it == null || TransferPatterns.idPattern.matches(it) } &&
                        slot.sizeBytes.let { it == null || it >= 0L } &&
                        slot.contentHash.let { it == null || TransferPatterns.sha256HexPattern.matches(it) } &&
                        slot.e2eDigest.let { it == null || TransferPatterns.sha256HexPattern.matches(it) } &&
                        slot.e2e.let { it == null || slot.e2eDigest == it.admission.digest() } &&
                        (slot.state == "legacy_unavailable" && slot.transferId == null ||
                            !slot.transferId.isNullOrBlank() &&
                            !slot.fileName.isNullOrBlank() &&
                            slot.sizeBytes != null &&
                            slot.contentHash != null)
                }
        }.getOrDefault(false)
        // Pairs of the old record id and the reconciled outbox row
        val rowUpdates: List<Pair<String, OutboxItem>> = run {
            // A null result from this block makes invoke return false through the elvis below.
            if (!valid || queued.size != info.itemCount) return@run null
            if (queued.any { it.bundleId != info.buildKey() }) return@run null
            // Rows are keyed by record id. A duplicate id keeps only the last row, and the
            // distinct-id check at the end guards against the resulting shortfall.
            val remaining = queued.associateBy { it.fileRecordId }.toMutableMap()
            val updates = ArrayList<Pair<String, OutboxItem>>()
            val legacySlots = ArrayList<ManualTransferBatchSlotV2>()
            for (slot in updated.slots) {
                val queuedId = "queued_" + info.clientBatchId + "_" + slot.index
                // The transfer id is tried first and the queued id second. For example, slot 2 of
                // client batch "b" falls back to "queued_b_2".
                val item = slot.transferId?.let { remaining[it] } ?: remaining[queuedId]
                if (item == null) {
                    if (slot.state == "legacy_unavailable" && slot.transferId == null) {
                        legacySlots.add(slot)
                        continue
                    }
                    return@run null
                }
                // The row must go to the same receiver, and any size or name the slot carries must
                // match the row exactly.
                if (item.targetDeviceId != updated.receiverDeviceId) return@run null
                if (slot.sizeBytes != null && slot.sizeBytes != item.sizeBytes) return@run null
                if (slot.fileName != null && slot.fileName != item.originalFileName) return@run null
                // Removing the matched row stops a later slot from claiming it again.
                remaining.remove(item.fileRecordId)
                val recordId = item.fileRecordId
                // A row counts as settled when it is already terminal, or when it failed as
                // accepted with one of the two messages this block writes itself.
                val settled = item.status in setOf("delivered", "canceled", "expired") ||
                    item.status == "failed" && item.relayOutcome == "accepted" &&
                    item.errorMessage in setOf(
                        "The server copy is unavailable; delivery was not confirmed",
                        "Delivery cannot be verified from the legacy batch history",
                    )
                // An available slot leaves an already settled row untouched. In every other case
                // the row is rewritten: ackCount is 1 only for delivered, and any slot state
                // outside the four named ones becomes failed.
                val reconciled = if (slot.state != "available" || !settled) {
                    item.copy(
                        fileRecordId = slot.transferId ?: item.fileRecordId,
                        ackCount = if (slot.state == "delivered") 1 else 0,
                        deviceCount = 1,
                        status = when (slot.state) {
                            "expired" -> "expired"
                            "available" -> "sent"
                            "delivered" -> "delivered"
                            "withdrawn" -> "canceled"
                            else -> "failed"
                        },
                        progressPercent = 100,
                        errorMessage = when (slot.state) {
                            "storage_lost" -> "The server copy is unavailable; delivery was not confirmed"
                            "legacy_unavailable" -> "Delivery cannot be verified from the legacy batch history"
                            else -> null
                        },
                        expiresAtUtc = updated.expiresAtUtc,
                        relayOutcome = "accepted",
                    )
                } else {
                    item
                }
                // The key stays the row's old record id, because `reconciled` may now carry the
                // transfer id instead.
                updates.add(recordId to reconciled)
            }
            // Rows left without a slot must be matched by legacy slots that have no transfer
            if (remaining.size != legacySlots.size) return@run null
            // Leftover rows keep delivered, canceled or expired as their status; any other status
            // becomes failed with the legacy message.
            for (item in remaining.values) {
                updates.add(
                    item.fileRecordId to item.copy(
                        status = if (item.status in setOf("delivered", "canceled", "expired")) item.status else "failed",
                        progressPercent = 100,
                        errorMessage = "Delivery cannot be verified from the legacy batch history",
                        relayOutcome = "accepted",
                    )
                )
            }
            // Fewer distinct new ids than items means two rows ended up with the same transfer id,
            // so the batch is rejected.
            if (updates.map { it.second.fileRecordId }.toSet().size != info.itemCount) null else updates
        } ?: return false
        // With no queued record found, the rows go straight to the DAO, and `onBatchApplied` is
        // passed along as the callback.
        if (!found.element) {
            uploader.outboxDao.applyBatchManifestV2(
                info.buildKey(),
                info.ownerScope,
                info.itemCount,
                rowUpdates,
            ) { uploader.onBatchApplied(info) }
            return true
        }
        // When a queued record was found and verified, the uploader applies the rows together with
        // the snapshot that was loaded at the start.
        uploader.applyVerifiedBatch(info, queued, rowUpdates)
        return true
    }
}
