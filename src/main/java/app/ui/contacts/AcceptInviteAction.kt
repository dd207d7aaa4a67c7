/*
 * Runs one invite operation as a coroutine body chosen by kind: resolving an invite code,
 * consuming it, or sending a membership request through ContactMembershipLambda for the signed-in
 * account. Failures go to the view model's handleFailure, except that kind 0 puts non-retry
 * results in dialogState. syncNow runs only after a step succeeds.
 */
package app.ui.contacts

import com.pritabex.app.data.repository.ContactMembershipLambda
import contacts.RetryFailure
import kotlinx.coroutines.CoroutineScope
import retrofit2.Response
import app.clipboard3.Analytics

/**
 * Invite-code coroutine bodies launched by [ContactsViewModel]; [kind] selects which one runs.
 */
internal class AcceptInviteAction(private val inviteCode: String, private val kind: Int, private val viewModel: ContactsViewModel) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(p0: CoroutineScope) {
        when (kind) {
            0 -> {
                // Clears any earlier dialog before resolving, so an old result is not left showing
                // while the request runs.
                viewModel.dialogState.value = null
                val resolveContactInvite = viewModel.repository.resolveContactInvite(inviteCode)
                // A null result counts as success, so the acceptance is logged and a sync starts.
                if (resolveContactInvite == null) {
                    Analytics.capture(
                        "feature_used",
                        mapOf("feature" to "contacts", "action" to "invite_accepted")
                    )
                    viewModel.syncNow()
                } else if (resolveContactInvite is RetryFailure) {
                    // Retryable failures go to the shared handler instead of the dialog.
                    viewModel.handleFailure(resolveContactInvite)
                } else {
                    // Any other non-null result is stored so the dialog can show it.
                    viewModel.dialogState.value = resolveContactInvite
                }
            }
            1 -> {
                val consumeContactInvite = viewModel.repository.consumeContactInvite(inviteCode)
                // A false return from handleFailure marks success, so analytics and the sync run
                // only then.
                if (!viewModel.handleFailure(consumeContactInvite)) {
                    Analytics.capture(
                        "funnel_step",
                        mapOf("step" to "invite_joined")
                    )
                    viewModel.syncNow()
                }
            }
            else -> {
                // The account id is read first because ContactMembershipLambda takes it as an
                // argument.
                val currentAccountId = viewModel.repository.currentAccountId()
                // Without a signed-in account the request is treated as waiting on unlock.
                val retryFailure = if (currentAccountId == null) {
                    RetryFailure
                } else {
                    // Kind 3 accepts the shared-folder invitation, any other kind declines it.
                    viewModel.repository.runForCurrentAccount {
                        // The lambda's result is cast to Response<*> for runForCurrentAccount. For
                        // example, kind 3 passes mode 0 and kind 2 passes mode 1.
                        ContactMembershipLambda(if (kind == 3) 0 else 1, viewModel.repository, inviteCode, currentAccountId)() as Response<*>
                    }
                }
                // retryFailure holds either the RetryFailure for a missing account or what
                // runForCurrentAccount returned, and both go through the same handler.
                if (!viewModel.handleFailure(retryFailure)) {
                    viewModel.syncNow()
                }
            }
        }
    }
}
