package app.ui.remotefiles

import io.sentry.Sentry
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Acts as a one-argument function reference to captureRemoteFileHandoffFailure. The constructor is
 * private, so callers share the single instance.
 */
class CaptureHandoffFailureReference private constructor() :
    FunctionReferenceImpl(
        1,
        RelaySupport::class.java,
        "captureRemoteFileHandoffFailure",
        "captureRemoteFileHandoffFailure(Lcom/pritabex/app/ui/remotefiles/RemoteFileHandoffAction;)V",
        1,
    ),
    (RemoteFileHandoffAction) -> Unit {
    override fun invoke(action: RemoteFileHandoffAction) {
        Sentry.withScope(com.google.firebase.messaging.k0_2(action, 24))
    }

    companion object {
        val instance = CaptureHandoffFailureReference()
    }
}
