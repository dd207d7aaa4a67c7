/*
 * Describes a file to upload: its relative path, original name, content hash, byte size and chunk
 * size.
 */
package com.pritabex.app.data.model

data class CreateUploadSessionRequest(
    val relativePath: String,
    val originalFileName: String,
    val contentHash: String,
    val sizeBytes: Long,
    // 4 MiB
    val chunkSizeBytes: Long = 4194304L,
)
