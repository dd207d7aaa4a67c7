/*
 * Describes one clipboard event awaiting acknowledgement; relay URL and applied format may be
 * null.
 */
package app.clipboard3

data class PendingClipboardAck(
    val accountId: String,
    val deviceId: String,
    val eventId: Long,
    val contentType: String,
    val relayUrl: String?,
    val appliedFormat: String?
)
