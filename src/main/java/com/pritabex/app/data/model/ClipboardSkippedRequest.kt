package com.pritabex.app.data.model

/** Tells the relay this device did not apply the event, and why. */
data class ClipboardSkippedRequest(
    val eventId: Long,
    val deviceId: String,
    val reason: String,
)
