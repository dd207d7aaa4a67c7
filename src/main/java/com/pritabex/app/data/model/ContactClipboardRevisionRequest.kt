package com.pritabex.app.data.model

/**
 * Recalls or declines an offer only while it still stands at expectedRevision.
 */
data class ContactClipboardRevisionRequest(
    val expectedRevision: Long
)
