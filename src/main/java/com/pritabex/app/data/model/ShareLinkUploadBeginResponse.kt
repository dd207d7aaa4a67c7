package com.pritabex.app.data.model

data class ShareLinkUploadBeginResponse(
    val uploadId: String,
    val chunkSizeBytes: Long,
    val totalChunks: Int
)
