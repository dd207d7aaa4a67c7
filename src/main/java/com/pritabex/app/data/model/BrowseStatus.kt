/*
 * Holds the reported state of one browse request, keyed by the same requestId that
 * BrowseRequestCreated returns.
 */
package com.pritabex.app.data.model

/**
 * The last four fields default to null, so callers may omit them.
 */
data class BrowseStatus(
    val requestId: String,
    val status: String,
    val ok: Boolean,
    val error: String?,
    val entries: List<BrowseEntry>?,
    val fileName: String?,
    val fileSizeBytes: Long?,
    val fileSha256: String? = null,
    val reasonCode: String? = null,
    val uploadedBytes: Long? = null,
    val expiresAtUtc: String? = null,
)
