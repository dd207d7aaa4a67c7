package com.pritabex.app.data.model

/**
 * Reply to a clipboard publish: the id the relay gave the event.
 */
data class ClipboardPublishResponse(
    val eventId: Long
)
