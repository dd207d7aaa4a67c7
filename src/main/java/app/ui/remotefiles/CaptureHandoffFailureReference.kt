package app.ui.remotefiles

import io.sentry.Sentry
import io.sentry.SentryLevel

/**
 * The one-argument function that reports a failed remote-file hand-off (captureRemoteFileHandoffFailure).
 * The constructor is private, so callers share the single instance.
 */
class CaptureHandoffFailureReference private constructor() : (RemoteFileHandoffAction) -> Unit {
    override fun invoke(action: RemoteFileHandoffAction) {
        Sentry.withScope { scope ->
            scope.fingerprint = listOf("remote_file_handoff_failed", action.name)
            scope.setTag("area", "remote_files")
            Sentry.captureMessage("remote_file_handoff_failed: ${action.name}", SentryLevel.WARNING)
        }
    }

    companion object {
        val instance = CaptureHandoffFailureReference()
    }
}
