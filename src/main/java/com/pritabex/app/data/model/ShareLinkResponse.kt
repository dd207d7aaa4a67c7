/*
 * Describes an issued share link. Only recipientEmail, emailSent and encryptionVersion have
 * defaults.
 */
package com.pritabex.app.data.model

/**
 * maxDownloads is nullable but has no default, so callers must pass null explicitly.
 */
data class ShareLinkResponse(
    val id: String,
    val token: String,
    val originalFileName: String,
    val sizeBytes: Long,
    val contentHash: String,
    val maxDownloads: Int?,
    val downloadCount: Int,
    val createdAtUtc: String,
    val expiresAtUtc: String,
    val recipientEmail: String? = null,
    val emailSent: Boolean = false,
    val encryptionVersion: Int = 0
)
