/*
 * Suspending callable whose kind picks one outbox action on the batch: 0 clears the batch hold, 1
 * marks it held, and any other value deletes its bundle. Each hold call gets its own
 * TransferStateCheck attempt number (1, 2 or 3).
 */
package com.pritabex.app.data.repository

class BatchResumeLambda(
    private val batches: BatchRepository,
    private val batch: ManualTransferBatchMarker,
    private val kind: Int,
) : suspend () -> Any? {
    private fun checker(attempt: Int): TransferStateCheck = TransferStateCheck(batches, batch, attempt)

    override suspend fun invoke(): Any? = when (kind) {
        0 -> batches.outboxDao.clearBatchHoldIfCurrent(
            batch.ownerScope,
            batch.clientBatchId,
            batch.itemCount,
            BatchResumeHeldMessages.messages,
            checker(1),
        )
        1 -> batches.run {
            val updated = outboxDao.updateBatchHoldIfCurrent(batch.buildKey(), "manual_batch_resume_held", checker(2))
            // The retry runs only when the first update matched no rows and the batch had fresh
            // admission.
            if (updated == 0 && batch.freshAdmission) {
                // Retry with the key of the same batch without fresh admission.
                outboxDao.updateBatchHoldIfCurrent(batch.copy(freshAdmission = false).buildKey(), "manual_batch_resume_held", checker(3))
            }
            // Yields true whether or not either update matched a row.
            true
        }
        else -> batches.outboxDao.deleteBundle(batch.buildKey())
    }
}
