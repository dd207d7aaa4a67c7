package app.ui.devices

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Polling loop that periodically starts a device-list refresh unless busy or a
// refresh is still running; the interval is longer while pairingState is set.
internal suspend fun DevicesViewModel.pollDevices() {
    // Ends only when the calling coroutine is cancelled, which delay signals by throwing.
    while (true) {
        // Waits before checking, so the first refresh comes 6 s after start, or 15 s while
        // pairing.
        delay(if (pairingState.value) 15_000L else 6_000L)
        if (!busy.value) {
            val job = sessionHandle
            // A new refresh starts only when none is active, and a busy tick is skipped rather
            // than queued.
            if (job == null || !job.isActive) sessionHandle = viewModelScope.launch { refreshOnce() }
        }
    }
}

// Requests a new device link and hands it to the repository.
// Reports a failure through errorMessage.
internal suspend fun DevicesViewModel.createDeviceLink() {
    val flight = deviceRepository.requestDeviceLink()
    val linkSession = if (flight.isSuccess) flight.getOrNull() else null
    // Link state is handed on only for a successful result.
    linkSession?.let { deviceRepository.updateLinkState(it, CallbackFunction(0, this, it)) }
    if (flight.isFailure) {
        errorMessage.value = "Could not create a device link"
    }
}

// Performs a single device-list refresh, swallowing non-cancellation errors.
internal suspend fun DevicesViewModel.refreshOnce() {
    try {
        deviceRepository.refreshMyDevices()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
    }
}
