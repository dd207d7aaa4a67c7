/*
 * Passes both batch ids, the item list and the failed-items flag to the outbox DAO's
 * terminal-batch recovery, with a callback that checkpoints this batch's files under the recovered
 * batch id.
 */
package com.pritabex.app.data.repository

private class RecoverTerminalBatch(
    private val holder: BatchUploader,
    private val batch: TransferBatch,
    private val otherBatch: TransferBatch,
    private val items: List<String>,
    private val includeFailed: Boolean,
) {
    suspend fun run() = holder.outboxDao.recoverTerminalBatch(
        batch.id(),
        otherBatch.id(),
        items,
        includeFailed,
        { recoveredBatchId -> holder.checkpointBatchFiles(batch, recoveredBatchId) },
    )
}
