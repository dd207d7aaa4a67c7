/*
 * Runs one of two outbox DAO actions chosen by kind. Kind 2 requeues the transfer and returns
 * true, while any other kind returns getById's result.
 */
package com.pritabex.app.data.repository

class OutboxStateUpdateLambda(
    private val repository: ManualTransferRepository,
    private val id: String,
    private val kind: Int,
) : suspend () -> Any? {
    override suspend operator fun invoke(): Any? =
        if (kind == 2) {
            repository.outboxDao.updateTransferState(id, "queued", 0, null)
            true
        } else {
            repository.outboxDao.getById(id)
        }
}
