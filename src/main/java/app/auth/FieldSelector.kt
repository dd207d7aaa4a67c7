/*
 * Maps a value to a key or side effect chosen by kind: some kinds pull an id from device, clip or
 * match objects, two build a flag-and-path key, one reports through Sentry, and the rest format a
 * byte as two hex digits.
 */
package app.auth

import com.pritabex.app.data.db.SavedClip
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.RemoteDeviceInfo
import com.pritabex.app.data.api.SentryEventReporter
import io.sentry.Sentry
import kotlin.text.MatchResult

class FieldSelector(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val cause = p1 as String
                try {
                    // Failures while reporting are swallowed, and Unit is returned either way.
                    Sentry.withScope(SentryEventReporter(cause, 23))
                } catch (e: Exception) {
                    // reporting is best effort
                }
                return Unit
            }
            1 -> return (p1 as RemoteDeviceInfo).deviceId
            2 -> {
                val entry = p1 as BrowseEntry
                // The flag prefix keeps a directory and a file at one path distinct, e.g.
                // "true:/a" versus "false:/a".
                return "${entry.isDirectory}:${entry.path}"
            }
            3 -> return (p1 as RemoteDeviceInfo).deviceId
            4 -> return (p1 as RemoteDeviceInfo).deviceId
            5 -> return (p1 as SavedClip).id
            6 -> return (p1 as MatchResult).value
            7 -> {
                val entry = p1 as BrowseEntry
                return "${entry.isDirectory}:${entry.path}"
            }
            8 -> return false
            else -> return "%02x".format(p1 as Byte)
        }
    }
}
