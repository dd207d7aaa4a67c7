/*
 * Suspending callable acting on one outbox row after the session identity check. Kind 0 sets the
 * row to "uploading" with 0 and null and returns Unit. Any other kind returns the row from
 * getById.
 */
package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity

class OutboxTransferLambda(
    private val kind: Int,
    private val store: ManualTransferRepository,
    private val transferId: String,
    private val transfer: DeviceIdentity,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = when (kind) {
        0 -> store.run {
            // Both branches call requireIdentity before touching the outbox.
            sessionStore.requireIdentity(transfer)
            outboxDao.updateTransferState(transferId, "uploading", 0, null)
            Unit
        }
        else -> store.run {
            sessionStore.requireIdentity(transfer)
            outboxDao.getById(transferId)
        }
    }
}
