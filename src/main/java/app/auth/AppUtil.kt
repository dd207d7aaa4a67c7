package app.auth

import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel

object AppUtil {
    /** Reports [fingerprint] as a warning event grouped under that fingerprint alone. */
    fun reportFingerprint(fingerprint: String) {
        Sentry.withScope { scope ->
            scope.fingerprint = listOf(fingerprint)
            Sentry.captureMessage(fingerprint, SentryLevel.WARNING)
        }
    }

    /** Leaves [tag] as a breadcrumb on the next reported event. */
    fun traceTag(tag: String) {
        Sentry.addBreadcrumb(Breadcrumb.info(tag))
    }
}
