/*
 * Maps an integer reset action to a fixed set of view-model changes: clearing busy, syncing, link
 * or decline flags, clearing the pending approval or security check, and showing localized
 * messages. ContactStateResetCallback binds one action code to its view model as a no-argument
 * function, so a runner can apply that reset later by calling invoke.
 */
package app.ui.files

import com.foldpair.app.R

/**
 * Codes 0 to 20 each select a fixed reset, and several share a body: 0, 2, 15 and 19 only clear
 * busy. Any other value, including a negative one, falls to the else branch.
 */
internal fun FilesViewModel.contactStateResetCallback(action: Int) {
    when (action) {
        0 -> busy.value = false

        1 -> setMessage(appContext.getString(R.string.files_msg_contact_repair_unconfirmed))

        2 -> busy.value = false

        3 -> pendingApproval.value = null

        // Action 4 both clears the pending approval and shows a message, while action 3 clears it
        // silently.
        4 -> {
            pendingApproval.value = null
            setMessage(appContext.getString(R.string.files_msg_security_ready))
        }

        5 -> setMessage(appContext.getString(R.string.files_link_create_failed))

        6 -> linkInProgress.value = false

        7 -> setMessage(appContext.getString(R.string.files_msg_offer_declined))

        8 -> setMessage(appContext.getString(R.string.files_msg_offer_decline_failed))

        9 -> {
            val message = appContext.getString(R.string.files_own_decline_already_approved)
            // Actions 9 and 12 report through reportSendError with a tag. Action 10 sets the send
            // error and the message without a report.
            reportSendError(message, "decline_already_approved", true)
        }

        10 -> {
            val message = appContext.getString(R.string.files_own_decline_deny_failed)
            reportSendError(message, null, false)
        }

        11 -> {
            busy.value = false
            declineInProgress.value = false
        }

        12 -> {
            val message = appContext.getString(R.string.files_own_decline_discard_failed)
            reportSendError(message, "decline_discard_failed", true)
        }

        13 -> {
            // A failed refresh empties the contact list instead of leaving the earlier entries on
            // screen beside the error message.
            contacts.value = emptyList()
            setMessage(appContext.getString(R.string.files_msg_contacts_refresh_failed))
        }

        14 -> syncing.value = false

        15 -> busy.value = false

        16 -> setMessage(appContext.getString(R.string.files_msg_cancel_unconfirmed))

        17 -> syncing.value = false

        18 -> syncing.value = false

        19 -> busy.value = false

        20 -> {
            securityCheck.value = null
            setMessage(appContext.getString(R.string.files_sec_verified))
        }

        else -> {
            securityCheck.value = null
            setMessage(appContext.getString(R.string.files_contact_security_check_failed))
        }
    }
}

/** The reset [action] of [viewModel] as a callback, for the session-guarded runners. */
internal class ContactStateResetCallback(
    private val viewModel: FilesViewModel,
    private val action: Int,
) : () -> Unit {
    /**
     * Each invoke reapplies the same action, so calling it twice sets any message twice.
     */
    override fun invoke() = viewModel.contactStateResetCallback(action)
}
