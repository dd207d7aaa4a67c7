package app.ui.settings

import androidx.lifecycle.q_2
import app.ui.settings.BackgroundDeliveryState
import com.pritabex.app.data.repository.AccountEmailVerifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Mode 0 runs the account check and refreshes the account when it passes; any other mode reloads the
 * background delivery details shown in settings.
 */
fun RefreshSettingsLambda(viewModel: SettingsViewModel, mode: Int): suspend CoroutineScope.() -> Unit = {
    when (mode) {
        0 -> {
            // A failed check skips the refresh and leaves the account state as it is.
            if (AccountEmailVerifier(viewModel.api, viewModel.sessionStore).verify()) {
                viewModel.refreshAccount()
            }
        }
        else -> {
            val sessionStore = viewModel.sessionStore
            // Loading runs on the IO dispatcher, and the state is written only after it returns.
            @Suppress("UNCHECKED_CAST")
            val deliveryState = withContext(
                Dispatchers.IO,
                q_2(viewModel.context, null, 4) as suspend CoroutineScope.() -> BackgroundDeliveryState
            )
            val uiState = viewModel._uiState
            // The flag defaults to true when it was never stored, so no failure shows before any
            // delivery.
            uiState.value = uiState.value.copy(
                backgroundDeliveryState = deliveryState,
                lastBackgroundDeliveryAt = sessionStore.lastBackgroundDeliveryAt(),
                lastBackgroundDeliverySucceeded = sessionStore.preferences()
                    .getBoolean("last_background_delivery_succeeded", true)
            )
        }
    }
}
