/*
 * Pairs a received contact clipboard offer with its source's display label and an optional
 * comment, as one RepositoryHandle result printed as Received(...).
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ContactClipboardOfferResponse
import com.pritabex.app.data.repository.RepositoryHandle as ContactClipboardResult

data class ReceivedClipboardOffer(
    val offer: ContactClipboardOfferResponse,
    val sourceDisplayLabel: String,
    val comment: String?,
) : ContactClipboardResult {
    override fun toString(): String =
        "Received(offer=$offer, sourceDisplayLabel=$sourceDisplayLabel, comment=$comment)"
}
