/*
 * Labels a Sentry scope and sends one warning, with the message picked by kind. The incoming flag
 * becomes part of the fingerprint or a tag, depending on the branch.
 */
package com.pritabex.app.data.repository

import io.sentry.ScopeCallback
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.IScope
import kotlin.collections.listOf

class ScopeTagCallback(
    val incoming: Boolean,
    val kind: Int,
) : ScopeCallback {
    override fun run(scope: IScope) {
        when (kind) {
            0 -> {
                // Incoming and sent failures get different fingerprints, so they group as separate
                // issues.
                scope.setFingerprint(listOf("contact_clipboard_list_incomplete", if (incoming) "incoming" else "sent"))
                Sentry.captureMessage(
                    "Contact clipboard list could not be fully refreshed; no partial list was published.",
                    SentryLevel.WARNING,
                )
            }
            else -> {
                // Any kind other than zero lands here, and the tag reads true or false.
                scope.setFingerprint(listOf("mobile-browse-fetch-no-progress"))
                scope.setTag("component", "android_remote_browse")
                scope.setTag("relay_reports_progress", incoming.toString())
                Sentry.captureMessage("mobile-browse-fetch-no-progress", SentryLevel.WARNING)
            }
        }
    }
}
