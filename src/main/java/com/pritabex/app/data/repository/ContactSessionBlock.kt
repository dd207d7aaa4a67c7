/*
 * Resumes a manual transfer for one outbox item by looking up the item and its batch marker under
 * the session's coordinator. Batches of another owner scope are dropped. A terminal batch is
 * retried under a new marker if every item was definitively rejected. It becomes committed and is
 * fetched again if the relay accepted every row. Any other terminal outcome raises a non-retryable
 * error. Pending or ready batches end with the coordinator released and pending sync work
 * dispatched.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.db.OutboxItem
import kotlinx.coroutines.CoroutineScope
import app.clipboard2.SyncScheduler
import android.content.Context
import java.util.UUID
import kotlin.jvm.internal.Ref

internal suspend fun BatchRepository.ContactSessionBlock(
    itemId: String,
    scope: CoroutineScope,
    target: ManualTransferSession,
) {
    // A null lookup result ends the call with no further work.
    val scoped = operationCoordinator.withTransfer(target, OutboxItemLookupAction(repository = this, itemId = itemId)) as OutboxItem?
        ?: return
    // A bundle id that yields no batch record ends the call the same way.
    var batch = ManualTransferHelpers.parseBatchRecord(scoped.bundleId) ?: return
    // A batch owned by another scope is forgotten rather than resumed under this session.
    if (batch.ownerScope != target.ownerScope) {
        forgetBundle(batch)
        return
    }

    if (batch.state == "terminal") {
        val terminalItems = operationCoordinator.withTransfer(
            target,
            OutboxBundleLookup(repository = this, batch = batch),
        ) as List<OutboxItem>? ?: return
        // An empty list never counts as fully rejected, so it falls to the else branch, where
        // terminalBatchReplacement also returns null and the review error is thrown.
        val fullyRejected = terminalItems.isNotEmpty() && terminalItems.all { it.relayOutcome == "definitively_rejected" }
        if (fullyRejected) {
            // Every item was rejected: retry under a fresh client batch id.
            val replacement = ManualTransferBatchMarker(
                itemCount = batch.itemCount,
                state = "pending",
                ownerScope = batch.ownerScope,
                clientBatchId = UUID.randomUUID().toString(),
            )
            // The retry gets the old marker in a mutable reference along with its replacement.
            // Only a true result switches this call to the new pending marker, which then reaches
            // the dispatch at the end.
            val committed = operationCoordinator.withTransfer(
                target,
                RejectedBatchRetry(kotlin.jvm.internal.Ref.ObjectRef<ManualTransferBatchMarker>().also { it.element = batch }, replacement, terminalItems, this, scope, target),
            ) as? Boolean ?: return
            if (!committed) return
            batch = replacement
        } else {
            val replacement = lifecycle.terminalBatchReplacement(batch, terminalItems)
            operationCoordinator.release(target)
            if (replacement == null) {
                throw RepositoryException(
                    reasonCode = "batch_retry_requires_review",
                    retryable = false,
                    guidance = "This retained batch cannot be restarted safely. Check the recipient and transfer history before starting a new send.",
                    null,
                )
            }
            batch = replacement
            // A committed replacement is fetched again at once. An invalid session becomes a
            // sign-in error, and any other outcome simply returns.
            if (batch.state == "committed") {
                SyncScheduler.dispatchPending(context)
                val result = lifecycle.fetchBatchForBundle(batch)
                operationCoordinator.release(target)
                if (result == SyncOutcome.AuthInvalid) {
                    throw RepositoryException("session_expired", false, "Sign in again on this phone, then retry.", null)
                }
                return
            }
        }
    }

    // Batches in any other state stop here without dispatching.
    if (batch.state !in setOf("pending", "ready")) return
    operationCoordinator.release(target)
    SyncScheduler.dispatchPending(context)
}

/**
 * The marker a terminal batch that was not rejected outright continues under: committed when the
 * relay accepted every row of a batch it knows by id, so the batch is fetched again; null when the
 * outcome is mixed or unknown, which needs the user's review.
 */
private fun BatchUploader.terminalBatchReplacement(
    batch: ManualTransferBatchMarker,
    rows: List<OutboxItem>,
): ManualTransferBatchMarker? =
    if (batch.serverBatchId != null && rows.isNotEmpty() && rows.all { it.relayOutcome == "accepted" }) {
        batch.asCommitted()
    } else {
        null
    }

/** A batch of another owner scope goes to the local quarantine, out of this session's queue. */
private suspend fun BatchRepository.enqueueLocal(batch: ManualTransferBatchMarker) = forgetBundle(batch)

private fun SyncScheduler.postOnMainExecutor(context: Context) = dispatchPending(context)

/**
 * Positional form used by the session-expired throw, mapping its four arguments onto the named
 * constructor parameters.
 */
@Suppress("FunctionName")
private fun RepositoryException(code: String, retryAble: Boolean, userMessage: String, httpStatusCode: Nothing?) =
    RepositoryException(reasonCode = code, retryable = retryAble, guidance = userMessage, httpStatusCode = httpStatusCode)
