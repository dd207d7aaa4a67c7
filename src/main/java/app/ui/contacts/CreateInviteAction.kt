/*
 * Runs one of several contact coroutine bodies chosen by kind: creating an invite, keeping the
 * view model synced with repository mutations, or committing all pending pager edits. Kind 0 does
 * not return while the collected flow keeps emitting, so whatever awaits that job stays suspended.
 */
package app.ui.contacts

import com.pritabex.app.data.repository.InviteCreated
import com.pritabex.app.data.repository.Failure
import contacts.RetryFailure
import kotlinx.coroutines.CoroutineScope
import app.clipboard3.Analytics

/**
 * Coroutine bodies launched by [ContactsViewModel]; [kind] selects which one runs.
 */
internal class CreateInviteAction(private val kind: Int, private val viewModel: ContactsViewModel) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(p0: CoroutineScope) {
        when (kind) {
            1 -> {
                val dialogState = viewModel.dialogState
                dialogState.value = null
                // A created invite goes into pendingRequestState and is logged as a funnel step. A
                // retryable failure goes to handleFailure, and any other non-null failure goes to
                // the dialog.
                when (val createInvite = viewModel.repository.createContactInvite()) {
                    is InviteCreated -> {
                        val invite = createInvite.invite
                        viewModel.pendingRequestState.value = invite
                        Analytics.capture(
                            "funnel_step",
                            mapOf("step" to "invite_created")
                        )
                    }
                    is Failure -> {
                        val failure = createInvite.failure
                        if (failure is RetryFailure) {
                            viewModel.handleFailure(failure)
                        } else if (failure != null) {
                            dialogState.value = failure
                        }
                    }
                }
            }
            0 -> {
                // Never completes: keeps reacting to repository mutations.
                viewModel.repository.mutationRevisionFlow.collect { viewModel.syncNow() }
            }
            // Kind 2 and every other unlisted kind run the same commitAll on the pager.
            2 -> {
                viewModel.pager.commitAll()
            }
            else -> {
                viewModel.pager.commitAll()
            }
        }
    }
}
