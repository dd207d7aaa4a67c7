package com.pritabex.app.data.repository

import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.a4_2
import io.sentry.z0_2

class SentryScopeEnricher(
    private val primary: String,
    private val secondary: String,
    private val mode: Int,
) : a4_2 {
    override fun h(scope: z0_2) {
        // Mode 0 puts both strings in the message under "hold_code"; any other mode captures only
        // primary and pairs secondary with "area".
        when (mode) {
            0 -> {
                scope.k(listOf(primary, secondary))
                scope.o("hold_code", secondary)
                Sentry.captureMessage("$primary: $secondary", SentryLevel.WARNING)
            }

            else -> {
                scope.k(listOf(primary))
                scope.o("area", secondary)
                Sentry.captureMessage(primary, SentryLevel.WARNING)
            }
        }
    }
}
