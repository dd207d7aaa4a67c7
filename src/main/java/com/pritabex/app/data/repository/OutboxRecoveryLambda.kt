/*
 * Runs one of several outbox recovery and cleanup routines, picked by caseIndex when the instance
 * is invoked as a suspend function. The four untyped slots owner, id, payload and extra are cast
 * per case to the repository, row id, outcome, item list, marker or file that the routine needs,
 * so a slot of the wrong type fails with ClassCastException only at invoke time. Most routines
 * read or rewrite rows through an outbox DAO, and some delete a local file when no row is left.
 * Callers must read the result per case: Unit, a Boolean, or whatever the DAO returns in case 3.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.model.ManualTransferDto
import files.FileSharingCoordinator
import app.ui.files.FileUiOperation
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import java.io.File

class OutboxRecoveryLambda(
    private val caseIndex: Int,
    private val owner: Any?,
    private val id: Any?,
    private val payload: Any?,
    private val extra: Any?,
) {
    suspend operator fun invoke(): Any? = when (caseIndex) {
        0 -> {
            val u = owner as ManualTransferRepository
            val s = id as String
            val outboxDao = u.outboxDao
            // The outcome is merged first and the row read back afterwards, so the decision below
            // uses the stored value rather than the payload alone.
            outboxDao.mergeRelayOutcome(s, (payload as RelayOutcome).statusToString())
            val item = outboxDao.getById(s)

            if (item == null) {
                // The row is gone; remove the orphaned file.
                val orphanedFile = extra as File?
                orphanedFile?.delete()
            } else {
                // Any string other than the three known ones maps to NotAttempted, so an
                // unrecognised value is treated like a transfer that was never sent.
                val outcome = when (item.relayOutcome) {
                    "accepted" -> RelayOutcome.Accepted
                    "definitively_rejected" -> RelayOutcome.DefinitivelyRejected
                    "ambiguous" -> RelayOutcome.Ambiguous
                    else -> RelayOutcome.NotAttempted
                }
                // Only retryable transfers whose outcome is NotAttempted or DefinitivelyRejected
                // are dropped; Accepted or Ambiguous keep both the row and the file.
                if (u.notifier.isRetryableTransfer(s) && (outcome == RelayOutcome.NotAttempted || outcome == RelayOutcome.DefinitivelyRejected)) {
                    // It is not on the server, so the local copy and the row are removed.
                    val path = item.localPath
                    // A row without a local path only loses the row.
                    if (path != null) File(path).delete()
                    outboxDao.delete(s)
                } else {
                    // Otherwise the local file is kept and an unfinished row is only marked as failed.
                    when (item.status) {
                        "queued", "uploading" -> {
                            // Rows in any other status, such as one already failed, are left
                            // untouched; progress is carried over unchanged.
                            outboxDao.updateTransferState(
                                id as String, "failed", item.progressPercent, RepositoryException("send_interrupted", true, "Sending was interrupted. The local copy is retained; tap Retry to continue.", null).message
                            )
                        }
                    }
                }
            }
            Unit
        }
        // Marks the row failed unconditionally, keeping the progress from the supplied item rather
        // than re-reading the row.
        1 -> {
            (owner as ManualTransferRepository).outboxDao.updateTransferState(id as String, "failed", (payload as OutboxItem).progressPercent, (extra as RepositoryException).message)
            Unit
        }
        2 -> {
            val u = owner as ManualTransferRepository
            val s = id as String

            // Unlike case 1, the row is re-read, so a missing row leads to deleting the file in
            // extra instead of an update; both paths report true.
            val outItem = u.outboxDao.getById(s)
            if (outItem != null) {
                u.outboxDao.updateTransferState(
                    s,
                    "failed",
                    outItem.progressPercent,
                    (payload as RepositoryException).message,
                )
            } else {
                (extra as File).delete()
            }

            true
        }
        // The identity is saved before the in-flight outcome is resolved, and the resolve call's
        // result is what invoke returns.
        3 -> {
            (owner as ManualTransferRepository).deviceIdentityStore.put(
                payload as DeviceIdentity
            )

            val u = owner
            u.outboxDao.resolveInFlightRelayOutcome(
                id as String,
                extra as String,
            )
        }
        4 -> {
            @Suppress("UNCHECKED_CAST")
            val items = owner as List<OutboxItem>
            @Suppress("UNCHECKED_CAST")
            val dtosByRecord = extra as Map<Int, ManualTransferDto>
            // map is inline, so each return false leaves invoke itself: one unparseable record id,
            // missing DTO or mismatched receiver, size or name aborts the whole batch before
            // anything is persisted. For example, "rec_42" looks up key 42.
            val reconciled = items.map { item ->
                // The numeric part of the record id keys the server's transfer list.
                val recordNumber = item.fileRecordId.substringAfterLast('_').toIntOrNull() ?: return false
                val dto = dtosByRecord[recordNumber] ?: return false
                if (dto.receiverDeviceId != item.targetDeviceId ||
                    dto.sizeBytes != item.sizeBytes ||
                    dto.originalFileName != item.originalFileName
                ) {
                    return false
                }
                // Each pair keeps the local record id as the key for the item rebuilt from the
                // DTO.
                item.fileRecordId to ManualTransferRepository.toOutboxItem(dto, item, null)
            }
            (id as BatchUploader).persistRecoveredHistory(
                payload as ManualTransferBatchMarker,
                items,
                reconciled,
            )
            true
        }

        5 -> {

                val u2 = owner as BatchUploader
                @Suppress("UNCHECKED_CAST")
                val expectedItems = payload as List<OutboxItem>
                val savedItems = u2.outboxDao.getByBundleId(
                    (id as ManualTransferBatchMarker).buildKey()
                )
                // Keying by record id makes the comparison independent of row order; duplicate ids
                // keep only the last row.
                val savedMap = savedItems.associateBy { it.fileRecordId }
                val expectedMap = expectedItems.associateBy { it.fileRecordId }

                if (savedMap != expectedMap)
                    false
                else if (
                    !savedItems.all {
                        // Every saved row must share the first expected item's status and
                        // progress.
                        it.status == expectedItems.first().status &&
                            it.progressPercent == expectedItems.first().progressPercent
                    }
                ) false
                else if (u2.localStore.currentOwnerKey() != id.ownerScope)
                    false
                else {
                    // The call gets the key built from id and the key built from extra, reusing
                    // the first expected item's status and progress, so the expected list must be
                    // non-empty here.
                    u2.outboxDao.transitionBundleState(
                        id.buildKey(),
                        (extra as ManualTransferBatchMarker).buildKey(),
                        id.itemCount,
                        expectedItems.first().status,
                        expectedItems.first().progressPercent,
                        "Cancellation is not confirmed. This batch and its files are retained; retry cancellation when the server is available.",
                    )
                    true
                }

            }

        // Merges relay outcomes for the listed items under the string id, with a
        // TransferStateCheck built from the repository, the marker in extra and the constant 4;
        // the branch always reports true.
        6 -> {
            val fc = owner as BatchRepository
            @Suppress("UNCHECKED_CAST")
            fc.outboxDao.mergeBatchRelayOutcomes(
                payload as List<OutboxItem>,
                id as String,
                TransferStateCheck(fc, extra as ManualTransferBatchMarker, 4),
            )

            true
        }
        else -> {
            val fc = owner as FileSharingCoordinator
            val targetId = id as String
            val expected = payload as DeviceIdentity
            val misaligned = extra as FileUiOperation
            // tryTransfer yields a Result, and both the success and failure handlers run through
            // runWithSession with the same operation from extra.
            fc.outboxRepository.tryTransfer(
                targetId,
                expected,
            ).fold(
                onSuccess = { record ->
                    fc.runWithSession(misaligned) {
                        fc.executeSafeRetry(record)
                    }
                },
                onFailure = { exception ->
                    fc.runWithSession(misaligned) {
                        fc.handleTransferError(exception)
                    }
                },
            )
            Unit
        }
    }
}
