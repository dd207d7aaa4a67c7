package app.auth

import com.posthog.PostHogEvent
import com.pritabex.app.data.db.SavedClip
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.RemoteDeviceInfo
import com.pritabex.app.data.api.SentryEventReporter
import io.sentry.Sentry
import analytics.posthog.AnalyticsRecord
import telemetry.LogEntry
import kotlin.text.MatchResult

/**
 * Each kind casts p1 to one fixed type, so a mismatched argument throws ClassCastException.
 */
class FieldSelector(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val cause = p1 as String
                try {
                    // Kind 0 reports p1 as a cause and always returns Unit; a reporting failure is
                    // swallowed.
                    Sentry.withScope(SentryEventReporter(cause, 23))
                } catch (e: Exception) {
                    // reporting is best effort
                }
                return Unit
            }
            1 -> return (p1 as RemoteDeviceInfo).deviceId
            2 -> {
                val entry = p1 as BrowseEntry
                // Prefixing isDirectory keeps a directory and a file at the same path apart, e.g.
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
            // Kind 8 ignores p1 and always answers false.
            8 -> return false
            9 -> return (p1 as AnalyticsRecord).facadeApplicationInfo
            10 -> return (p1 as AnalyticsRecord).appInstaller
            11 -> return (p1 as AnalyticsRecord).label
            12 -> {
                // The cast only checks the type; the result is a constant.
                p1 as PostHogEvent
                return "snapshot"
            }
            13 -> return (p1 as PostHogEvent).isFatalExceptionEvent()
            14 -> return (p1 as PostHogEvent).uuid
            15 -> return (p1 as AnalyticsRecord).storeDbPath
            16 -> return (p1 as AnalyticsRecord).details.path
            17 -> return (p1 as AnalyticsRecord).facadeApplicationInfo
            18 -> return (p1 as AnalyticsRecord).appInstaller
            19 -> return (p1 as AnalyticsRecord).label
            20 -> return "Event ${(p1 as PostHogEvent).event}"
            21 -> return (p1 as PostHogEvent).isFatalExceptionEvent()
            22 -> return (p1 as PostHogEvent).uuid
            23 -> return (p1 as AnalyticsRecord).details.name
            24 -> return (p1 as AnalyticsRecord).details.version
            25 -> return (p1 as AnalyticsRecord).details.source
            26 -> {
                p1 as LogEntry
                return "log"
            }
            27 -> return (p1 as AnalyticsRecord).storeDbPath
            else -> return "%02x".format(p1 as Byte)
        }
    }
}
