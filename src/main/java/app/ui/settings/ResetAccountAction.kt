/*
 * Resets the account from the settings screen and reports the outcome through the view model's UI
 * state. Unless skipRemote is set, it first asks whether confirmation is needed; if so, it opens
 * the reset dialog and stops. A 204 reply to the reset request starts local cleanup, while other
 * replies and exceptions end loading with an error.
 */
package app.ui.settings

import android.content.Context
import com.foldpair.app.R
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ErrorReporter
import io.sentry.Sentry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resetAccountAction(
    viewModel: SettingsViewModel,
    skipRemote: Boolean,
    account: AuthSessionSnapshot,
    context: Context,
) {
    val appCtx = viewModel.appContext
    val ui = viewModel.uiState
    val store = viewModel.tokenStore
    if (!skipRemote) {
        // The confirmation check uses the complete device's access token and falls back to the
        // stored user id.
        val bearerToken = viewModel.findCompleteDevice()?.accessToken ?: store.getUserId()
        val needsConfirmation = withContext(Dispatchers.IO) {
            viewModel.requiresResetConfirmation(bearerToken)
        }
        if (needsConfirmation) {
            ui.value = ui.value.copy(
                showResetDialog = true,
                resetLoading = false,
            )
            return
        }
    }
    // Set once the server accepted the reset, so a later failure is reported as a cleanup failure.
    var localReset = false
    try {
        // This call runs on both sides of the request, so anything it throws lands in the generic
        // catch below.
        store.requireAuth(account)
        val response = viewModel.api.resetAccount(account)
        store.requireAuth(account)
        if (response.code() == 204) {
            localReset = true
            withContext(EventCoroutineContext("account_reset")) {
                viewModel.performAccountResetCleanup(account, context)
            }
            return
        }
        // Any reply other than 204 becomes an error: for example, 500 gives "Reset failed (500)",
        // and 401 asks the user to sign in again.
        ui.value = ui.value.copy(
            resetLoading = false,
            resetError = if (response.code() == 401) {
                "This device isn't signed in anymore. Sign in and try again."
            } else {
                "Reset failed (${response.code()})"
            },
        )
    } catch (ce: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as a reset error.
        throw ce
    } catch (e: Exception) {
        // With no complete device left, the failure is dropped without changing the UI state.
        if (viewModel.findCompleteDevice() == null) return
        Sentry.withScope { }
        val message = if (localReset) {
            appCtx.getString(R.string.settings_cleanup_failed)
        } else {
            ErrorReporter.errorMessage(appCtx, e, "settings")
        }
        ui.value = ui.value.copy(
            resetLoading = false,
            resetError = message,
        )
    }
}
