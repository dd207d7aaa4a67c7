package app.auth

import com.pritabex.app.data.api.SentryEventReporter
import io.sentry.Sentry

/** Reports a sign-in folder failure to Sentry. */
fun reportSignInFolderFailure(reason: String) {
    // Unlike reportJoinEvent, this does not catch exceptions, so a reporting failure reaches the
    // caller.
    Sentry.withScope(SentryEventReporter(reason, 25))
}
