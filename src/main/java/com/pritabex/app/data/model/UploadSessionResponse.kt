/*
 * Describes a chunked upload session's progress, with its chunk size, total chunks and chunks
 * uploaded so far, plus its identifiers and state text.
 */
package com.pritabex.app.data.model

data class UploadSessionResponse(
    val sessionId: String,
    val operationId: String?,
    val relativePath: String?,
    val originalFileName: String?,
    val contentHash: String?,
    val sizeBytes: Long,
    val chunkSizeBytes: Long,
    val totalChunks: Int,
    val uploadedChunks: Int,
    val state: String?
)
