package com.pritabex.app.data.model

/**
 * Id-only reply of the clipboard long-poll: the id of the newest event.
 */
data class ClipboardWakeResponse(
    val id: Long
)
