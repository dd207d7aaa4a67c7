package com.pritabex.app.data.model

/** Recalls or declines an offer at the revision the client last saw. */
data class ContactClipboardRevisionRequest(
    val expectedRevision: Long,
)
