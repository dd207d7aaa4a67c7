/*
 * Reports a chunk upload's status alongside uploaded and total chunk counts.
 */
package com.pritabex.app.data.model

data class ChunkUploadResponse(
    val status: String?,
    val sessionId: String?,
    val chunkIndex: Int,
    val uploadedChunks: Int,
    val totalChunks: Int
)
