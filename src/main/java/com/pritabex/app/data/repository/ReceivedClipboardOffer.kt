package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ContactClipboardOfferResponse

data class ReceivedClipboardOffer(
    val offer: ContactClipboardOfferResponse,
    val sourceDisplayLabel: String,
    val comment: String?,
) : RepositoryHandle {
    /**
     * Prints under the label Received, and comment prints as null when absent.
     */
    override fun toString(): String =
        "Received(offer=$offer, sourceDisplayLabel=$sourceDisplayLabel, comment=$comment)"
}
