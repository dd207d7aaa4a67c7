/*
 * Pairs an auth session snapshot with an optional pending device link and a timestamp.
 */
package app.clipboard3

class SessionEntry(
    val session: AuthSessionSnapshot,
    val deviceLink: PendingDeviceLink?,
    val timestamp: Long,
)
