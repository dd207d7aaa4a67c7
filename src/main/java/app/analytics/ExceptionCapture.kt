/*
 * Sends crashes from any thread to the PostHog2 client given to install, which also makes this
 * object the process-wide default uncaught exception handler; each throwable is wrapped in a
 * ThreadCrash, then captured and flushed straight away.
 */
package app.analytics

import analytics.posthog.Integration
import analytics.posthog.PostHog2
import app.analytics2.ThreadCrash
import telemetry.TelemetryConfig

class ExceptionCapture(
    val config: TelemetryConfig,
) : Integration, Thread.UncaughtExceptionHandler {

    var client: PostHog2? = null

    override fun install(postHog: PostHog2) {
        client = postHog
        Thread.setDefaultUncaughtExceptionHandler(this)
        installed = true
    }

    override fun uninstall(restore: Boolean) {
        if (restore) {
            if (installed) {
                Thread.setDefaultUncaughtExceptionHandler(null)
                installed = false
                config.logger.log("Exception autocapture is disabled.")
            }
        }
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        val current = client
        if (current != null) {
            current.captureException(ThreadCrash(thread, throwable))
            current.flush()
        }
    }

    companion object {
        /**
         * One flag shared by every instance, so uninstall on any instance clears the handler once
         * any install has run.
         */
        @Volatile
        var installed = false
    }
}
