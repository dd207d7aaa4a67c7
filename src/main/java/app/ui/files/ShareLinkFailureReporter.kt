/*
 * Sends a named Sentry event for a share-link handoff failure; any state other than the two
 * failure states returns without reporting.
 */
package app.ui.files

import com.pritabex.app.data.api.SentryEventReporter
import io.sentry.Sentry

internal fun captureShareLinkHandoffFailure(failedState: ShareLinkHandoffState) {
    val eventName = when (failedState) {
        ShareLinkHandoffState.ShareSheetLaunchFailed -> "share_link_share_sheet_launch_failed"
        ShareLinkHandoffState.CopyFailed -> "share_link_copy_failed"
        else -> return
    }
    Sentry.withScope(SentryEventReporter(eventName, 22))
}
