/*
 * Describes one share link: its file name and size, download limit and counts, UTC timestamp
 * strings, and optional recipient, view statistics, local URL, title and note.
 */
package com.pritabex.app.data.model

/**
 * Only the fields up to revokedAtUtc must be given, and maxDownloads and revokedAtUtc may be null;
 * the later fields default to null or zero when omitted.
 */
data class ShareLinkSummary(
    val id: String,
    val originalFileName: String,
    val sizeBytes: Long,
    val maxDownloads: Int?,
    val downloadCount: Int,
    val createdAtUtc: String,
    val expiresAtUtc: String,
    val revokedAtUtc: String?,
    val recipientEmail: String? = null,
    val viewedCount: Int = 0,
    val downloadedCount: Int = 0,
    val uniqueViewers: Int = 0,
    val uniqueDownloaders: Int = 0,
    val localShareUrl: String? = null,
    val title: String? = null,
    val note: String? = null,
    val updatedAt: String? = null,
)
