package com.pritabex.app.data.model

/** Starts an encrypted share-link upload of [ciphertextSizeBytes]; [operationId] makes a retry resume it. */
data class ShareLinkUploadBeginRequest(
    val ciphertextFormat: String,
    val ciphertextSizeBytes: Long,
    val expiresInHours: Int,
    val maxDownloads: Int?,
    val passwordHash: String?,
    val operationId: String,
    val uploadSha256: String,
    val version: Int,
)
