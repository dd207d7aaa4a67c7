package com.pritabex.app.data.api

import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.SessionStore
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Revokes this device's own server credential after sign-out. The work runs on [scope], which uses
 * [Dispatchers.IO], so no network call happens on the caller's thread.
 *
 * Failure causes are reported through [report]; the account-scope outcome is recorded as a
 * breadcrumb by [recordAccountScopeBreadcrumb].
 */
@Singleton
class OwnDeviceSignOutRevocation @Inject constructor(
    private val tokenStore: SessionStore,
) {
    /**
     * SupervisorJob keeps one failed revoke from cancelling the scope, so later launches still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Suppress("TooGenericExceptionCaught")
    private fun recordAccountScopeBreadcrumb() {
        // Diagnostics are best-effort.
        try {
            val breadcrumb = Breadcrumb()
            breadcrumb.category = "auth"
            breadcrumb.message = "android_sign_out_revoke: $ACCOUNT_SCOPE_SIGN_OUT"
            breadcrumb.level = SentryLevel.INFO
            Sentry.addBreadcrumb(breadcrumb)
        } catch (e: Exception) {
        }
    }

    // The fingerprint includes the cause, so each distinct failure cause is grouped as its own issue.
    private fun report(cause: String) {
        try {
            // captureMessage runs inside the scope callback so this event carries the fingerprint
            // and tag.
            Sentry.configureScope(SentryEventReporter(cause, 1))
        } catch (e: Exception) {
        }
    }

    internal fun revoke(leaving: AuthSessionSnapshot): String? {
        // Write the pending sign-out to disk first; if that cannot be done, the revoke is not attempted.
        val signOutCommitted =
            synchronized(tokenStore.lock) {
                // commit() writes synchronously and returns false on failure; a thrown error is
                // also mapped to false. Holding tokenStore.lock keeps this flush from interleaving
                // with other code that takes the same lock.
                runCatching { tokenStore.prefs.edit().commit() }.getOrDefault(false)
            }
        if (!signOutCommitted) {
            report(SIGN_OUT_NOT_DURABLE)
            return SIGN_OUT_NOT_DURABLE
        }
        val cause =
            revokeOwnDeviceAfterSignOut(leaving, stillSignedIn = { tokenStore.authState.matchesSession(leaving) })
        dispatchSignOutDiagnostic(cause, ::report, ::recordAccountScopeBreadcrumb)
        return cause
    }

    fun revokeInBackground(leaving: AuthSessionSnapshot) {
        scope.launch {
            // The returned cause is dropped here; revoke has already sent its diagnostics.
            revoke(leaving)
        }
    }

    private companion object {
        /** Returned and reported when the sign-out could not be written to disk. */
        const val SIGN_OUT_NOT_DURABLE = "sign_out_not_durable"
    }
}
