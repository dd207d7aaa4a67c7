package com.pritabex.app.data.model

/**
 * Metadata-only manual transfer status.
 */
data class ManualTransferLookupResponse(
    val operationId: String,
    val fingerprint: String,
    val status: String,
    val activityId: String? = null,
    val originalFileName: String? = null,
    val sizeBytes: Long? = null,
    val contentHash: String? = null,
    val createdAtUtc: String? = null,
    val downloadedAtUtc: String? = null,
    val expiresAtUtc: String? = null,
    val reasonCode: String? = null
)
