/*
 * Suspending function object that builds the batch's bundle key and loads the matching outbox
 * record through the repository's DAO.
 */
package com.pritabex.app.data.repository

internal class OutboxBundleLookup(
    private val repository: BatchRepository,
    private val batch: ManualTransferBatchMarker
) : suspend () -> Any? {
    override suspend operator fun invoke(): Any? {
        val key = batch.buildKey()
        return repository.outboxDao.getByBundleId(key)
    }
}
