package app.ui.settings

import com.foldpair.app.R
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ErrorReporter
import com.pritabex.app.data.model.AccountDeleteOtpRequest
import com.pritabex.app.diagnostics.DiagnosticsCallback
import io.sentry.Sentry
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

/**
 * Fetches the upgrade link for [plan] and stores it, or the failure message, in the settings state.
 * The result is dropped when [session] is set and no longer matches the current session.
 */
fun AccountDeleteOtpLambda(
    viewModel: SettingsViewModel,
    plan: String,
    session: AuthSessionSnapshot?
): suspend CoroutineScope.() -> Unit = upgrade@{
    val uiState = viewModel._uiState
    val upgradeUrl = fetchUpgradeUrl(viewModel.api, uiState.value.accountId, plan)
    // The link was fetched while suspended; if the session changed or ended meanwhile, the result
    // is discarded and the state stays as it was.
    if (session != null) {
        val current = viewModel.currentSession()
        if (current == null || !current.isSameSession(session)) {
            return@upgrade
        }
    }
    // A null link counts as failure and also clears any earlier link, so a stale one is not shown
    // next to the error.
    uiState.value = if (upgradeUrl == null) {
        uiState.value.copy(
            upgradeError = viewModel.context.getString(R.string.sf_upgrade_failed),
            upgradeUrl = null
        )
    } else {
        uiState.value.copy(upgradeError = null, upgradeUrl = upgradeUrl)
    }
}

/**
 * Requests the one-time code for deleting the account of [email] and moves the settings state to the
 * code entry step, or stores the failure message.
 */
fun AccountDeleteOtpLambda(
    viewModel: SettingsViewModel,
    session: AuthSessionSnapshot?,
    email: String
): suspend CoroutineScope.() -> Unit = deletion@{
    val sessionStore = viewModel.sessionStore
    val uiState = viewModel._uiState
    try {
        sessionStore.bindSession(session)
        val response = viewModel.api.requestAccountDeletionOtp(AccountDeleteOtpRequest(email), session)
        // Bound again after the suspending call, so the store holds this session even if the
        // binding changed while the request ran.
        sessionStore.bindSession(session)
        // 202 Accepted counts as success as well
        if (response.code() != 202 && !response.isSuccessful) {
            uiState.value = uiState.value.copy(
                accountDeletionError = "Request failed (" + response.code() + ")",
                accountDeletionInProgress = false
            )
        } else {
            // Any earlier code is cleared so a new code entry step starts empty.
            uiState.value = uiState.value.copy(
                accountDeletionStep = AccountDeletionStep.AWAITING_OTP,
                deletionOtpCode = null,
                accountDeletionError = null,
                accountDeletionInProgress = false
            )
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so a cancelled request is never shown as a deletion error.
        if (e is CancellationException) throw e
        // Signed out meanwhile: nothing left to report
        if (viewModel.currentSession() == null) return@deletion
        Sentry.withScope(DiagnosticsCallback(13))
        uiState.value = uiState.value.copy(
            accountDeletionError = ErrorReporter.userMessage(viewModel.context, e, "settings"),
            accountDeletionInProgress = false
        )
    }
}
