package app.ui.files

import androidx.lifecycle.viewModelScope
import app.telemetry.ContactFilesTelemetry
import com.pritabex.app.data.repository.OwnDeviceFileApproval
import com.pritabex.app.data.repository.SessionGuardTask
import kotlinx.coroutines.launch

internal fun FilesViewModel.reviewActionCallback(action: Int, review: OwnDeviceFileApproval) {
    when (action) {
        0 -> startShareLink(review.account, null, review.keepHistoryEnabled, 14)

        1 -> {
            val comparedCode = review.comparedCode
            val account = review.account
            // A null session means nothing is launched.
            val session = beginOperation(account, "enableContactFiles", onBusy = { onContactFilesUnavailable() })
            if (session != null) {
                viewModelScope.launch { enableContactFiles(session, review, comparedCode) }
            }
        }

        2 -> {
            // Approval proceeds only while this review is still pending and nothing is busy, so a
            // stale or repeated tap does nothing.
            if (pendingApproval.value == review && !busy.value) {
                val account = review.account
                val onBlocked = { onOwnDeviceFilesUnavailable() }
                val session = tokenStore.withLock(
                    SessionGuardTask(this, account, true, "enableContactFiles", onBlocked, 2)
                ) as ContactFilesSession?
                if (session != null) {
                    // Telemetry is best-effort.
                    try {
                        io.sentry.Sentry.withScope(ContactFilesTelemetry(2))
                    } catch (e: Exception) {
                    }
                    viewModelScope.launch { approveOwnDeviceFiles(review, session) }
                }
            }
        }

        // Action 3 and any unlisted action both make this review the pending one.
        3 -> pendingApproval.value = review

        else -> pendingApproval.value = review
    }
}
