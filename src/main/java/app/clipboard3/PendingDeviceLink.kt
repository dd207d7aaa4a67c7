/*
 * Immutable record of a device join request; wrapSecret is its only nullable field.
 */
package app.clipboard3

data class PendingDeviceLink(
    val serverUrl: String,
    val joinRequestId: String,
    val pollToken: String,
    val folderId: String,
    val joiningDeviceId: String,
    val joiningDeviceName: String,
    val wrapSecret: String?,
)
