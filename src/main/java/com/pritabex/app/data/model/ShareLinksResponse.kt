/*
 * Lists share link summaries, with an optional map of ShareLinkOwnerCopy values keyed by string.
 */
package com.pritabex.app.data.model

data class ShareLinksResponse(
    val links: List<ShareLinkSummary>,
    val ownerCopies: Map<String, ShareLinkOwnerCopy>? = null,
)
