/*
 * Calls tokenStore.ensureSession with the given session, then resumeTransfer with the captured
 * size, chunks, index and timestamp. The let ignores ensureSession's result, so it only fixes the
 * order of the two calls.
 */
package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity

class ResumeTransferLambda(
    private val owner: ClipboardRepository,
    private val fileSize: Long,
    private val chunks: List<com.pritabex.app.data.model.UploadChunkDto>,
    private val chunkIndex: Int,
    private val timestamp: Long
) {
    suspend operator fun invoke(session: DeviceIdentity) =
        owner.tokenStore.ensureSession(session).let {
            owner.resumeTransfer(session, fileSize, chunks, chunkIndex, timestamp)
        }
}
