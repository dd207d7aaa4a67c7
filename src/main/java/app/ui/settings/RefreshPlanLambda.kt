/*
 * Loads the account's quota from the API and writes the outcome into the shared settings state.
 * Every path, including a thrown error, sets planLoading to false.
 */
package app.ui.settings

import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

/**
 * Reloads the account's plan quota and stores the plan, or an error message, in the settings state.
 */
fun RefreshPlanLambda(viewModel: SettingsViewModel): suspend CoroutineScope.() -> Unit = {
    val uiState = viewModel.uiState
    try {
        val response = viewModel.api.getMeQuota()
        val quota = response.body()
        // A successful code alone is not enough: a missing body or a blank plan falls to the error
        // branch, so the state never holds an empty plan.
        if (response.isSuccessful && quota != null && !quota.plan.isBlank()) {
            // billingUrl is cleared so a link resolved for an earlier plan is not kept alongside
            // the new one.
            uiState.value = uiState.value.copy(
                plan = quota.plan,
                salesLive = quota.salesLive,
                planError = null,
                planLoading = false,
                billingUrl = null
            )
        } else {
            // A 401 gets the sign-in message; any other failure, including a 200 with a blank
            // plan, gets the retry message.
            uiState.value = uiState.value.copy(
                planError = if (response.code() != 401) "Couldn't refresh your plan. Tap Retry."
                else "Session expired. Sign in again to refresh your plan.",
                planLoading = false
            )
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine ends instead of writing an error into the
        // state.
        if (e is CancellationException) throw e
        uiState.value = uiState.value.copy(
            planError = "Couldn't refresh your plan. Tap Retry.",
            planLoading = false
        )
    }
}
