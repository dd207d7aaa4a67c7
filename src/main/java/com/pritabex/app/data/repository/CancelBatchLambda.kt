/*
 * Cancels a transfer batch. It fetches the outbox ids under the ref's current key, then passes
 * both keys, those ids and a TransferActionInvoker to requestBatchCancellation.
 */
package com.pritabex.app.data.repository

import kotlin.jvm.internal.Ref

class CancelBatchLambda(
    private val repository: BatchRepository,
    private val batchRef: Ref.ObjectRef<ManualTransferBatchMarker>,
    private val batch: ManualTransferBatchMarker,
    private val callback: ManualTransferSession,
) : suspend () -> Any? {
    override suspend operator fun invoke(): Any? {
        val bundleId = batchRef.element.buildKey()
        val ids = repository.outboxDao.getByBundleId(bundleId)
        // Rereads batchRef.element here, so a ref reassigned after the lookup changes this key but
        // not the ids.
        return repository.outboxDao.requestBatchCancellation(
            batchRef.element.buildKey(),
            batch.buildKey(),
            ids,
            TransferActionInvoker(repository, callback, 1),
        )
    }
}
