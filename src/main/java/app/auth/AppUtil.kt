package app.auth

import app.clipboard2.MobileNotificationRoute
import com.pritabex.app.data.api.PritaBexApi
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

    /**
     * The folder a new session is bound to: the account's own folder from the server's folder
     * list, else the first folder listed; null when the list cannot be read or is empty.
     */
    suspend fun resolveFolderId(api: PritaBexApi, userId: String): String? {
        val response = api.getFolders()
        if (!response.isSuccessful) {
            response.errorBody()?.close()
            return null
        }
        val folders = response.body().orEmpty()
        return (folders.firstOrNull { it.userId == userId } ?: folders.firstOrNull())?.folderId
    }
}
