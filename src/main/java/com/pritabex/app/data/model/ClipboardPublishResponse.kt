package com.pritabex.app.data.model

/** The stored event for a publish; [deduplicated] is true when the client event id was seen before. */
data class ClipboardPublishResponse(
    val id: Long,
    val eventId: Long? = null,
    val clientEventId: String? = null,
    val createdAtUtc: String? = null,
    val recipientDeviceIds: List<String> = emptyList(),
    val deduplicated: Boolean = false,
)
