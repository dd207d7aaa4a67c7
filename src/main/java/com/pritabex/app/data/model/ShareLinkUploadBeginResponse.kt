package com.pritabex.app.data.model

/** An upload session: chunks of [chunkSizeBytes] are sent until [totalChunks] are stored. */
data class ShareLinkUploadBeginResponse(
    val uploadId: String,
    val chunkSizeBytes: Long,
    val totalChunks: Int,
    val uploadedChunks: List<Int>? = null,
    val expiresAtUtc: String? = null,
)
