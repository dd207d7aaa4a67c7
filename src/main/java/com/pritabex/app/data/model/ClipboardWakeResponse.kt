package com.pritabex.app.data.model

/** The id-only form of clipboard/latest: which event is newest, without its content. */
data class ClipboardWakeResponse(
    val id: Long,
    val eventId: Long? = null,
    val createdAtUtc: String? = null,
)
