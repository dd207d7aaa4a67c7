/*
 * Holds the result of a share-link lookup. It has four required strings, and every other field is
 * optional.
 */
package com.pritabex.app.data.model

/**
 * Omitted optional fields default to null, and encryptionVersion defaults to 0, so a lookup result
 * with no file details still constructs.
 */
data class ShareLinkLookupResponse(
    val operationId: String,
    val route: String,
    val fingerprint: String,
    val status: String,
    val activityId: String? = null,
    val originalFileName: String? = null,
    val sizeBytes: Long? = null,
    val contentHash: String? = null,
    val createdAtUtc: String? = null,
    val expiresAtUtc: String? = null,
    val recipientEmail: String? = null,
    val token: String? = null,
    val reasonCode: String? = null,
    val encryptionVersion: Int = 0
)
