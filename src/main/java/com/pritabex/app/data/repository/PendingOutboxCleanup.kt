/*
 * Re-sends pending outbox items after the local store reports recovery from an account change, but
 * only while no usable network is found. The pass holds the completedTransfers lock and skips
 * items whose bundleId starts with "batch:". It returns true when no recovery happened, or when
 * every resend succeeded and the network stayed unusable.
 */
package com.pritabex.app.data.repository

import kotlinx.coroutines.sync.withLock

internal class PendingOutboxCleanup(
    private val repository: ManualTransferRepository
) {
    suspend operator fun invoke(): Boolean {
        if (!repository.localStore.recoverAfterAccountChange()) {
            return true
        }
        if (repository.hasUsableNetwork()) {
            return false
        }
        return repository.completedTransfers.withLock {
            var allRecipientsFinalized = true
            for (item in repository.outboxDao.getPending()) {
                if (item.bundleId?.startsWith("batch:") == true) {
                    continue
                }
                if (repository.hasUsableNetwork()) {
                    allRecipientsFinalized = false
                    break
                }
                // lockHeld = true is passed because this pass already holds the lock.
                if (repository.resendOutboxItem(item.fileRecordId, lockHeld = true).isFailure) {
                    allRecipientsFinalized = false
                }
            }
            allRecipientsFinalized
        }
    }
}
