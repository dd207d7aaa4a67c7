/*
 * Immutable data holding login state, any pending device link, and an optional session notice.
 */
package app.clipboard3

data class StartupSnapshot(
    val isLoggedIn: Boolean,
    val pendingDeviceLink: PendingDeviceLink?,
    val sessionNotice: String?,
)
