/*
 * Refreshes settings data in one of two ways chosen by an integer mode. Mode 0 checks email
 * verification and reloads the account only when that check returns true. Any other mode queries
 * WorkManager for the periodic sync job on the IO dispatcher. It then copies the job's state, with
 * the last delivery time and result from the token store, into the settings state.
 * backgroundDeliveryState maps the job's work infos to Running, Active or NotScheduled.
 */
package app.ui.settings

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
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
            // Only a true result triggers refreshAccount; false leaves the settings state
            // untouched.
            if (AccountEmailVerifier(viewModel.api, viewModel.tokenStore).syncEmailVerification()) {
                viewModel.refreshAccount()
            }
        }
        else -> {
            val sessionStore = viewModel.tokenStore
            // The query below ends in a blocking future get(), so it runs on the IO dispatcher
            // rather than the caller's.
            val deliveryState = withContext(Dispatchers.IO) { backgroundDeliveryState(viewModel.appContext) }
            val uiState = viewModel.uiState
            // When no flag has been stored, the last delivery counts as succeeded, because the
            // default passed to getBoolean is true.
            uiState.value = uiState.value.copy(
                backgroundDeliveryState = deliveryState,
                lastBackgroundDeliveryAt = sessionStore.lastBackgroundDeliveryAt,
                lastBackgroundDeliverySucceeded = sessionStore.preferences()
                    .getBoolean("last_background_delivery_succeeded", true)
            )
        }
    }
}

/** The periodic sync's state: running now, scheduled, or not scheduled at all. */
private fun backgroundDeliveryState(context: Context): BackgroundDeliveryState {
    val infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork("pritabex_sync").get()
    // Order matters: any running entry wins over queued ones, e.g. [ENQUEUED, RUNNING] gives
    // Running.
    return when {
        infos.any { it.state == WorkInfo.State.RUNNING } -> BackgroundDeliveryState.Running
        // BLOCKED counts as scheduled too; an empty list, or only finished, failed or cancelled
        // entries, gives NotScheduled.
        infos.any { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.BLOCKED } -> BackgroundDeliveryState.Active
        else -> BackgroundDeliveryState.NotScheduled
    }
}
