package com.pritabex.app.data.model

/**
 * Starts a chunked share-link upload of fileSize encrypted bytes.
 */
data class ShareLinkUploadBeginRequest(
    val fileSize: Long,
    val expiresInHours: Int,
    val downloadLimit: Int?,
    val passwordHash: String?,
    val uploadSha256: String,
    val operationId: String
)
