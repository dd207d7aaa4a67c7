package com.pritabex.app.data.repository

/** Outcome of a single clipboard publish attempt. */
data class ClipboardPublishAttempt(
    val eventId: Long?,
    val disposition: ConfirmDialogStyle,
    val clientEventId: String? = null,
    val recipientDeviceIds: Set<String> = emptySet(),
    val reasonCode: String? = null,
    val holdReason: RelayNegotiationResult? = null,
    val httpStatus: Int? = null,
    val terminalRejection: Boolean = false,
)
