/*
 * Dispatches an integer review action for an own-device file approval. Action 0 calls
 * enableContactFiles directly. Actions 1 and 2 first reserve an operation through beginOperation
 * and launch the work in viewModelScope only when a session is returned. Every other value stores
 * the review as the pending approval.
 */
package app.ui.files

import androidx.lifecycle.viewModelScope
import com.pritabex.app.data.repository.OwnDeviceFileApproval
import kotlinx.coroutines.launch

internal fun FilesViewModel.reviewActionCallback(action: Int, review: OwnDeviceFileApproval) {
    when (action) {
        0 -> enableContactFiles(review.owner, null, review.keysKept)

        1 -> {
            val comparedCode = review.securityCode
            val account = review.owner
            // When beginOperation returns null, no coroutine is launched.
            val session = beginOperation(account, "enableContactFiles", onBusy = { onContactFilesUnavailable() })
            if (session != null) {
                viewModelScope.launch { enableContactFiles(session, review, comparedCode) }
            }
        }

        2 -> {
            // Approval proceeds only while this same review is still pending and busy is false;
            // otherwise the action does nothing.
            if (pendingApproval.value == review && !busy.value) {
                val account = review.owner
                val onBlocked = { onOwnDeviceFilesUnavailable() }
                val session = beginOperation(account, "enableContactFiles", true, onBlocked)
                if (session != null) {
                    // Telemetry is best-effort.
                    try {
                        io.sentry.Sentry.withScope { scope -> scope.setTag("contact_files_setup", "approve") }
                    } catch (e: Exception) {
                    }
                    viewModelScope.launch { approveOwnDeviceFiles(review, session) }
                }
            }
        }

        // Action 3 and any unlisted action behave the same.
        3 -> pendingApproval.value = review

        else -> pendingApproval.value = review
    }
}
