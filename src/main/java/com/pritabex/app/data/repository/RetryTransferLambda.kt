/*
 * Retries one failed single-file manual transfer while holding the repository's completedTransfers
 * mutex. It checks the session, loads the outbox row through runIfOwner, and confirms that a local
 * source file still exists and that the error is retryable. It then resets the row to queued and
 * uploads at once if a network is usable; otherwise the row waits for a later sync.
 */
package com.pritabex.app.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File

class RetryTransferLambda(
    val repository: ManualTransferRepository,
    val transferId: String,
    val allowRetry: Boolean
) {
    suspend operator fun invoke(): Result<String> = repository.completedTransfers.withLock {
        // Each check returns a failed Result instead of throwing, so the mutex is released by
        // withLock.
        if (!repository.localStore.recoverAfterAccountChange()) return@withLock Result.failure(RepositoryException("session_changed", false, "Sign in again before retrying this transfer.", null))
        val ownerKey = repository.localStore.currentOwnerKey() ?: return@withLock Result.failure(RepositoryException("session_changed", false, "Sign in again before retrying this transfer.", null))
        // A null from runIfOwner is reported as source_unavailable.
        val item = repository.localStore.runIfOwner(ownerKey) { repository.outboxDao.getById(transferId) } ?: return@withLock Result.failure(RepositoryException("source_unavailable", false, "This queued transfer no longer exists.", null))
        // Single transfers carry the bundleId single:<ownerKey>. A row with any other value, such
        // as single:B under owner A, is quarantined and refused.
        if (item.bundleId != "single:$ownerKey") {
            repository.localStore.quarantineItem(item)
            return@withLock Result.failure(RepositoryException("session_changed", false, "This transfer belongs to another session.", null))
        }

        // The staged copy is filesDir/manual-outbox/<transferId>, and the file check runs on the
        // IO dispatcher.
        val stagedCopy = withContext(Dispatchers.IO) { File(File(repository.context.filesDir, "manual-outbox"), transferId).takeIf { it.isFile } }
        val localPath = item.localPath
        // Retry needs either the retained local file or a staged copy of it
        if ((localPath == null || !File(localPath).isFile) && stagedCopy == null) {
            val failure = RepositoryException("source_unavailable", false, "The retained local copy is no longer available. Select the file again.", null)
            repository.localStore.runIfOwner(ownerKey) {
                // Keeps the current status (failed if it is blank) and the current progress, and
                // records only the new error message.
                repository.outboxDao.updateTransferState(transferId, item.status.ifBlank { "failed" }, item.progressPercent, failure.message)
            }
            return@withLock Result.failure(failure)
        }
        // Retryability is judged from the stored error message, with allowRetry passed through.
        if (!ApiErrorParser.isRetryable(item.errorMessage, true, allowRetry)) {
            return@withLock Result.failure(RepositoryException("retry_requires_action", false, item.errorMessage ?: "Check the failed transfer before retrying.", null))
        }
        // The reset to queued with 0 percent and no error counts as done only if runIfOwner
        // returns true. Any other result means the signed-in account changed.
        val retried = repository.localStore.runIfOwner(ownerKey) {
            repository.outboxDao.updateTransferState(transferId, "queued", 0, null)
            true
        }
        if (retried != true) return@withLock Result.failure(RepositoryException("session_changed", false, "The signed-in account changed during retry.", null))
        if (repository.hasUsableNetwork()) {
            // lockHeld = true tells resendOutboxItem that this mutex is already held by the
            // caller.
            repository.resendOutboxItem(transferId, lockHeld = true)
        } else {
            // Left queued; the next sync with a network uploads it.
            Result.success(transferId)
        }
    }
}
