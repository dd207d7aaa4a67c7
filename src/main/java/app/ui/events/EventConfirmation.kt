package app.ui.events

import app.clipboard3.ClipboardSessionIdentity

/** A confirmation asked for one clipboard event, kept with the identity it was asked under. */
data class EventConfirmation(
    val eventId: Long,
    val label: String,
    val owner: ClipboardSessionIdentity,
)
