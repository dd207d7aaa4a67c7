package com.pritabex.app.data.repository

import com.pritabex.app.data.api.SentryEventReporter
import io.sentry.Sentry

/** Reports an automatic own-device grant anomaly. */
fun reportAutoOwnDeviceGrantAnomaly(cause: String) {
    // Reporting failures are ignored.
    try {
        // Building the event is inside the try, so its failures are dropped too.
        Sentry.withScope(SentryEventReporter(cause, 8))
    } catch (e: Exception) {
    }
}
