package com.pritabex.app.data.model

/**
 * Tells the relay this device skipped an event, with an optional reason.
 */
data class ClipboardSkippedRequest(
    val eventId: Long,
    val receiverPlatform: String = "android",
    val deviceId: String,
    val reason: String? = null
)
