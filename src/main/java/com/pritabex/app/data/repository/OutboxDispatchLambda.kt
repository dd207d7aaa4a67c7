/*
 * Publishes the outbox bundle of one operation for a session. It loads the outbox item for
 * operationId, parses its batch record, and hands a record owned by another account to
 * reconcileOutbox. Otherwise it commits the record forward until a commit succeeds or the state is
 * canceling, committed or terminal, then either cancels the bundle under sessionGate when no
 * server batch id exists or syncs the manifest directly. Any null from
 * operationCoordinator.execute ends the call without further work.
 */
package com.pritabex.app.data.repository

import kotlinx.coroutines.sync.withLock
import com.pritabex.app.data.repository.TransferActionInvoker

// Suspend block used by BatchRepository to advance and publish an operation's outbox bundle.
class OutboxDispatchLambda(
    val repository: BatchRepository,
    val operationId: String,
) {
    suspend operator fun invoke(scope: ManualTransferSession) {
        // The session request is taken before any work so that an AuthInvalid outcome later passes
        // this start-time request to handleOwnerChange.
        val request = repository.tokenStore.currentSession { repository.bundleRequest(scope) }

        val outboxItem = repository.operationCoordinator.execute(scope) {
            repository.outboxDao.findByOperation(operationId)
        } ?: return
        var marker = ManualTransferHelpers.parseBatchRecord(outboxItem.bundleId) ?: return

        if (marker.ownerScope != scope.account) {
            repository.reconcileOutbox(marker)
            return
        }

        // Step the marker forward until it is canceling, advanced, or already settled.
        while (marker.state != "canceling") {
            if (marker.state in setOf("committed", "terminal")) {
                return
            }
            val next = marker.advance(marker.serverBatchId)
            val advanced = repository.operationCoordinator.execute(scope) {
                repository.manualE2e.commit(marker, next)
            } ?: return
            // On a rejected commit the record is re-read from the DAO and the loop retries from
            // whatever state it now holds.
            if (advanced) {
                marker = next
                break
            }
            marker = repository.operationCoordinator.execute(scope) {
                repository.outboxDao.findByOperation(operationId)?.let { ManualTransferHelpers.parseBatchRecord(it.bundleId) }
            } ?: return
        }

        // Reached with either a canceling record or a freshly advanced one; without a server batch
        // id, the bundle is canceled and the published result synced while sessionGate is held.
        if (marker.serverBatchId == null) {
            repository.sessionGate.withLock {
                val published = repository.operationCoordinator.execute(scope) {
                    repository.manualE2e.cancelBundle(marker)
                } ?: return
                val result = repository.manualE2e.syncBatchManifest(published)
                // AuthInvalid hands the start-time request to the auth handler; Retry releases the
                // scope and queues an immediate sync.
                if (result == SyncOutcome.AuthInvalid) {
                    repository.authHandler.handleOwnerChange(request)
                } else if (result == SyncOutcome.Retry) {
                    repository.operationCoordinator.release(scope)
                    TransferActionInvoker.enqueueImmediateSync(repository.context)
                }
            }
            return
        }

        repository.operationCoordinator.release(scope)
        val result = repository.manualE2e.syncBatchManifest(marker)
        if (result == SyncOutcome.AuthInvalid) {
            repository.authHandler.handleOwnerChange(request)
        } else if (result == SyncOutcome.Retry) {
            repository.operationCoordinator.release(scope)
            TransferActionInvoker.enqueueImmediateSync(repository.context)
        }
    }
}
