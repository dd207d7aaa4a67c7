package app.auth

import app.clipboard2.MobileNotificationRoute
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

    /**
     * The route a notification intent asks for, or null unless it carries a destination, an event
     * type and an event id.
     */
    fun createOfferIfValid(destination: String?, eventType: String?, eventId: String?): MobileNotificationRoute? {
        if (destination.isNullOrBlank() || eventType.isNullOrBlank() || eventId.isNullOrBlank()) return null
        return MobileNotificationRoute(destination.trim(), eventType, eventId)
    }

    /** "inbox" for the file events whose notification opens the files inbox, else null. */
    fun inboxForSource(eventType: String?): String? = when (eventType) {
        "incoming_file", "contact_file_offer" -> "inbox"
        else -> null
    }
}
