package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ShareLinkSummary

/** A title and note kept on this device for one share link of one account. */
data class ShareLinkLocalOverride(
    val accountId: String,
    val shareLinkId: String,
    val title: String?,
    val note: String?,
    val updatedAt: String?,
)

/** Applies a local override to the summary when it belongs to the same account and share link. */
fun applyLocalOverride(
    summary: ShareLinkSummary,
    accountId: String,
    localOverride: ShareLinkLocalOverride?,
): ShareLinkSummary {
    // Both account and link id must match, so an override stored for another account or link is
    // ignored.
    if (localOverride != null && localOverride.accountId == accountId && localOverride.shareLinkId == summary.id) {
        return summary.copy(
            title = localOverride.title,
            note = localOverride.note,
            updatedAt = localOverride.updatedAt,
        )
    }
    return summary
}
