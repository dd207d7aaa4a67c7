package com.pritabex.app.data.model

/**
 * The claim an offer carries once claimed: the apply attempt and its deadline.
 */
data class ContactClipboardClaimProjection(
    val applyAttemptId: String,
    val claimDeadlineUnixMs: Long
)
