package com.pritabex.app.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import app.clipboard2.SyncScheduler
import java.io.File

class RetryTransferLambda(
    val repository: ManualTransferRepository,
    val transferId: String,
    val allowRetry: Boolean
) {
    /**
     * Holding repository.lock keeps the checks, the failure record and the retry reset from
     * interleaving with other holders of the same lock.
     */
    suspend operator fun invoke(): Result<String> = repository.lock.withLock {
        if (!repository.markAcceptedIfValid()) return@withLock Result.failure(RepositoryException("session_changed", false, "Sign in again before retrying this transfer.", null))
        val ownerKey = repository.coordinator.currentOwnerKey() ?: return@withLock Result.failure(RepositoryException("session_changed", false, "Sign in again before retrying this transfer.", null))
        // A null from runIfOwner, whether from lost ownership or a missing row, is reported as a
        // transfer that no longer exists.
        val item = repository.coordinator.runIfOwner(ownerKey) { repository.database.outbox.getById(transferId) } ?: return@withLock Result.failure(RepositoryException("source_unavailable", false, "This queued transfer no longer exists.", null))
        if (!repository.isOwnSingleBundle(item)) {
            // A foreign item is quarantined and never reaches resetForRetry.
            repository.coordinator.quarantineItem(item)
            return@withLock Result.failure(RepositoryException("session_changed", false, "This transfer belongs to another session.", null))
        }

        val stagedCopy = withContext(Dispatchers.IO) { repository.downloader.findStagedCopy(transferId) }
        val localPath = item.localPath
        // Retry needs either the retained local file or a staged copy of it
        if ((localPath == null || !File(localPath).isFile) && stagedCopy == null) {
            val failure = RepositoryException("source_unavailable", false, "The retained local copy is no longer available. Select the file again.", null)
            repository.coordinator.runIfOwner(ownerKey) {
                // Keeps the current status (blank becomes "failed") and the same retryCount, so a
                // missing source does not count as a retry attempt.
                repository.database.outbox.recordFailure(transferId, item.bundleStatus.ifBlank { "failed" }, TransferErrors.encode(failure.code, null), sentAt = null, retryCount = item.retryCount)
            }
            return@withLock Result.failure(failure)
        }
        if (!TransferErrors.isRetryable(item.errorMessage, true, allowRetry)) {
            return@withLock Result.failure(RepositoryException("retry_requires_action", false, item.errorMessage ?: "Check the failed transfer before retrying.", null))
        }
        val retried = repository.coordinator.runIfOwner(ownerKey) {
            repository.database.outbox.resetForRetry(transferId)
        }
        // Anything but true, including null when ownership changed, is reported as an account
        // change.
        if (retried != true) return@withLock Result.failure(RepositoryException("session_changed", false, "The signed-in account changed during retry.", null))
        if (repository.hasUsableNetwork()) {
            // A failed pending-flag write is ignored, and the sync is still scheduled.
            runCatching { repository.settings.setPending(transferId, false) }
            SyncScheduler.postOnMainExecutor(repository.context)
            Result.success(transferId)
        } else {
            repository.markNetworkWait(transferId)
        }
    }
}
