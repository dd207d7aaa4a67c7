/*
 * Immutable record of one clipboard publish: nullable text or Base64 payload, encryption flag, key
 * version, recipients.
 */
package app.clipboard3

data class PendingClipboardPublish(
    val accountId: String,
    val deviceId: String,
    val clientEventId: String,
    val contentType: String,
    val text: String?,
    val payloadBase64: String?,
    val encrypted: Boolean,
    val keyVersion: Int,
    val recipients: Set<String>,
    val relayUrl: String?
)
