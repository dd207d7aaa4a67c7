package com.pritabex.app.data.repository

/** Outcome of a single clipboard publish attempt. */
data class ClipboardPublishAttempt(
    val eventId: Long?,
    val disposition: PublishDisposition,
    val clientEventId: String? = null,
    val recipientDeviceIds: Set<String> = emptySet(),
    val reasonCode: String? = null,
    val holdReason: ClipboardHoldReason? = null,
    val httpStatus: Int? = null,
    val terminalRejection: Boolean = false,
)
