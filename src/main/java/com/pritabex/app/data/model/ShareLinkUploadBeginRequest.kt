package com.pritabex.app.data.model

/** Starts an encrypted share-link upload of [ciphertextSizeBytes]; [operationId] makes a retry resume it. */
data class ShareLinkUploadBeginRequest(
    val ciphertextFormat: String,
    val ciphertextSizeBytes: Long,
    val chunkSize: Int,
    val batchIndex: Int?,
    val fileRecordId: String?,
    val operationId: String,
    val checksum: String,
    val version: Int,
)
