package com.pritabex.app.data.model

/**
 * One page of contact clipboard offers; nextCursor is null on the last page.
 */
data class ContactClipboardOfferPageResponse(
    val offers: List<ContactClipboardOfferResponse>,
    val nextCursor: String? = null
)
