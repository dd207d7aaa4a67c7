package app.ui.settings

import com.foldpair.app.R
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ErrorReporter
import com.pritabex.app.data.model.AccountDeleteOtpRequest
import com.pritabex.app.data.api.SentryEventReporter
import io.sentry.Sentry
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

/**
 * Fetches the upgrade link for [plan] and stores it, or the failure message, in the settings state.
 * The result is dropped when [session] is set and no longer matches the current session.
 */
fun AccountDeleteOtpLambda(
    viewModel: SettingsViewModel,
    plan: String?,
    session: AuthSessionSnapshot?
): suspend CoroutineScope.() -> Unit = upgrade@{
    val uiState = viewModel.uiState
    val upgradeUrl = runCatching { resolvePlanBillingUrl(viewModel.api, uiState.value.plan, plan) }.getOrNull()
    // The link was fetched while suspended; if the session changed or ended meanwhile, the result
    // is discarded and the state stays as it was.
    if (session != null) {
        val current = viewModel.findCompleteDevice()
        if (current == null || !current.matchesSession(session)) {
            return@upgrade
        }
    }
    // A null link counts as failure and also clears any earlier link, so a stale one is not shown
    // next to the error.
    uiState.value = if (upgradeUrl == null) {
        uiState.value.copy(
            billingError = viewModel.appContext.getString(R.string.sf_upgrade_failed),
            billingUrl = null,
            billingLoading = false
        )
    } else {
        uiState.value.copy(billingError = null, billingUrl = upgradeUrl, billingLoading = false)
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
    val sessionStore = viewModel.tokenStore
    val uiState = viewModel.uiState
    try {
        session?.let { sessionStore.requireAuth(it) }
        val response = viewModel.api.requestAccountDeletionOtp(AccountDeleteOtpRequest(email), session)
        // Bound again after the suspending call, so the store holds this session even if the
        // binding changed while the request ran.
        session?.let { sessionStore.requireAuth(it) }
        // 202 Accepted counts as success as well
        if (response.code() != 202 && !response.isSuccessful) {
            uiState.value = uiState.value.copy(
                deleteError = "Request failed (" + response.code() + ")",
                deleteLoading = false
            )
        } else {
            // Any earlier code is cleared so a new code entry step starts empty.
            uiState.value = uiState.value.copy(
                deleteStep = DeleteStep.TOTP_REQUIRED,
                deleteCode = "",
                deleteError = null,
                deleteLoading = false
            )
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so a cancelled request is never shown as a deletion error.
        if (e is CancellationException) throw e
        // Signed out meanwhile: nothing left to report
        if (viewModel.findCompleteDevice() == null) return@deletion
        Sentry.withScope(SentryEventReporter("settings.delete_otp_failed: ${e.javaClass.simpleName}", 13))
        uiState.value = uiState.value.copy(
            deleteError = ErrorReporter.errorMessage(viewModel.appContext, e, "settings"),
            deleteLoading = false
        )
    }
}
