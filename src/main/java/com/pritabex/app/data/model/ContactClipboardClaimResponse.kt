/*
 * Bundles an offer with its claim token, attempt id and Unix-millisecond deadline.
 */
package com.pritabex.app.data.model

data class ContactClipboardClaimResponse(
    val offer: ContactClipboardOfferResponse,
    val claimToken: String,
    val applyAttemptId: String,
    val claimDeadlineUnixMs: Long,
)
