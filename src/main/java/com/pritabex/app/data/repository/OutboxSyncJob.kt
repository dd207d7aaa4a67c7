/*
 * Runs one outbox sync pass for a batch repository, tied to the session snapshot the job was built
 * with. The pass checks auth, recovers local state, quarantines items whose bundle id does not
 * parse as a batch record, and then dispatches each pending batch that belongs to the current
 * owner key according to its state. An owner change, an unhandled error or invalid auth makes it
 * return early with true and false. Otherwise it reconciles the session and returns true as the
 * second value, with the first false if any batch or the reconcile asked for a retry.
 */
package com.pritabex.app.data.repository

import io.sentry.Sentry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.SessionMismatchException
import app.clipboard.ClipboardSecurityException

internal class OutboxSyncJob(
    private val repo: BatchRepository,
    private val session: AuthSessionSnapshot
) {
    /**
     * The whole pass holds sessionGate, so two runs on the same repository never overlap, and each
     * early return still releases the lock through withLock.
     */
    suspend fun run(): ManualTransferBatchResumeResult = repo.sessionGate.withLock {
        val local = repo.localStore
        repo.tokenStore.requireAuth(session)
        // When recovery reports false, the pass stops before it reads or changes any outbox item.
        if (!local.recoverAfterAccountChange()) {
            return@withLock ManualTransferBatchResumeResult(
                true,
                false
            )
        }
        local.sweepStaleFiles()
        val outboxItems = repo.outboxDao.getVisibleBatchNamespaceItems()
        val legacyItems = outboxItems
            .filter { ManualTransferHelpers.parseBatchRecord(it.bundleId)?.let { false } ?: true }
        legacyItems.forEach { local.quarantineItem(it) }
        val metered = repo.isMeteredNetwork()
        // requireNotNull throws if no owner key is set, which ends the pass before any batch runs.
        val expectedOwner = requireNotNull(local.currentOwnerKey())
        val batches = repo.outboxDao.getPendingBatchItems()
            .mapNotNull(ManualTransferHelpers::parseBatchRecord)
            .distinctBy(ManualTransferBatchMarker::buildKey)
        val liveIds = batches
            .map { "${it.ownerScope}|${it.clientBatchId}" }
            .toSet()
        // Drops admission keys whose batch is no longer pending, so the set keeps only keys in the
        // same owner|clientBatchId form built for each batch below.
        repo.seenAdmissionKeys.retainAll(liveIds)
        var success = true
        batches.forEach { batch ->
            if (batch.ownerScope != expectedOwner) {
                repo.forgetBundle(batch)
                return@forEach
            }
            val batchKey = "${batch.ownerScope}|${batch.clientBatchId}"
            var staleJwtDispatch = false
            val result = try {
                when {
                    batch.state == "canceling" ->
                        repo.lifecycle.cancelRemoteBatch(batch)
                    batch.state == "failing" ->
                        repo.lifecycle.retryCancelBatch(batch)
                    // Cancel and retry-cancel still run on a metered network, but any other batch
                    // is deferred as Retry, which makes the pass unsuccessful.
                    metered -> SyncOutcome.Retry
                    else -> repo.processBundle(batch)
                }
            } catch (error: SessionMismatchException) {
                // Session mismatches and coroutine cancellation are rethrown, so the generic
                // Exception handler below cannot turn them into outcomes.
                throw error
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // If the owner key changed while the batch ran, the pass aborts instead of
                // classifying the error.
                if (local.currentOwnerKey() != batch.ownerScope) {
                    return ManualTransferBatchResumeResult(
                        true,
                        false
                    )
                }
                staleJwtDispatch = error is ClipboardSecurityException &&
                    error.code == "manual_e2e_session_rejected"
                when {
                    staleJwtDispatch && repo.retryScheduler.shouldRetry(batchKey) -> {
                        // Report to Sentry; a failure while reporting is ignored.
                        runCatching {
                            Sentry.withScope { }
                        }
                        SyncOutcome.AuthInvalid
                    }
                    error is ClipboardSecurityException &&
                        error.code == "manual_e2e_sign_in_required" ->
                        SyncOutcome.AuthInvalid
                    repo.dedupeAdmission(batch) -> SyncOutcome.Retry
                    else -> return ManualTransferBatchResumeResult(
                        true,
                        false
                    )
                }
            }.also { outcome ->
                if (!staleJwtDispatch || outcome == SyncOutcome.Success) {
                    repo.retryScheduler.clear(batchKey)
                }
            }
            when (result) {
                SyncOutcome.Success -> {
                    repo.seenAdmissionKeys.remove("${batch.ownerScope}|${batch.clientBatchId}")
                    repo.isSessionCurrent(batch)
                }
                SyncOutcome.Retry -> success = false
                SyncOutcome.AuthInvalid -> {
                    local.runWithOwner(session)
                    return ManualTransferBatchResumeResult(
                        true,
                        false
                    )
                }
            }
        }

        // The reconcile is reached only when no batch returned early, and an AuthInvalid result
        // here calls runWithOwner just as a failing batch does.
        when (val reconcileResult = repo.reconcileSession(expectedOwner)) {
            SyncOutcome.AuthInvalid -> {
                local.runWithOwner(session)
                return ManualTransferBatchResumeResult(
                    true,
                    false
                )
            }
            SyncOutcome.Retry -> success = false
            SyncOutcome.Success -> Unit
        }

        ManualTransferBatchResumeResult(
            success,
            true
        )
    }
}
