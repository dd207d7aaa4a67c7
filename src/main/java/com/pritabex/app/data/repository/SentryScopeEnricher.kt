/*
 * Sends a WARNING-level Sentry message after setting a fingerprint and a tag on the scope.
 */
package com.pritabex.app.data.repository

import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.ScopeCallback
import io.sentry.IScope

class SentryScopeEnricher(
    private val primary: String,
    private val secondary: String,
    private val mode: Int,
) : ScopeCallback {
    override fun run(scope: IScope) {
        // Mode 0 groups events by both strings, tags hold_code and sends "primary: secondary". Any
        // other mode groups by primary alone and tags area with secondary.
        when (mode) {
            0 -> {
                scope.setFingerprint(listOf(primary, secondary))
                scope.setTag("hold_code", secondary)
                Sentry.captureMessage("$primary: $secondary", SentryLevel.WARNING)
            }

            else -> {
                scope.setFingerprint(listOf(primary))
                scope.setTag("area", secondary)
                Sentry.captureMessage(primary, SentryLevel.WARNING)
            }
        }
    }
}
