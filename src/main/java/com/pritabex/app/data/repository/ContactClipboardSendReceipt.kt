/*
 * Holds the accepted contact clipboard offer, its envelope digest, and whether it went as v2 or
 * dropped the comment.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ContactClipboardOfferResponse

data class ContactClipboardSendReceipt(
    val offer: ContactClipboardOfferResponse,
    val envelopeDigest: String,
    val sentAsV2: Boolean,
    val commentDropped: Boolean,
)
