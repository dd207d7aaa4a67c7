/*
 * Wraps three actions tied to one `deviceId`, with `mode` picking the action. Mode 0 reports
 * whether that device is the current owner. Mode 1 clears `isLoading`, but only if the device
 * still matches the token store's current identity. Any other mode starts a load, but only while
 * the view model's scope is alive and the device owns it. It then bumps the shared `loadSequence`,
 * records `pendingLoad`, stamps `lastRefreshMs` and returns the `RecentLoad`. It returns null when
 * no load starts.
 */
package app.ui.clipboard

import androidx.lifecycle.viewModelScope
import app.clipboard3.ClipboardSessionIdentity
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update

class ClipboardJob(
    private val mode: Int,
    private val viewModel: ClipboardViewModel,
    private val deviceId: ClipboardSessionIdentity,
) : () -> Any? {
    override fun invoke(): Any? =
        when (mode) {
            0 ->
                viewModel.isCurrentOwner(deviceId)
            1 -> {
                val session = viewModel.tokenStore.currentIdentity()
                viewModel.updateState(viewModel.uiState.value.let {
                    // A completion for a device that is no longer the current identity leaves the
                    // state as it is, so an older session cannot end the current session's
                    // loading.
                    if (deviceId == session) {
                        it.copy(isLoading = false)
                    } else it
                })
            }
            else -> {
                // `viewModelScope`'s `Job` is cancelled once the view model is cleared. Checking
                // it prevents a load from starting after that point.
                val parentJob = viewModel.viewModelScope.coroutineContext[Job]
                if (parentJob != null && parentJob.isActive && viewModel.isCurrentOwner(deviceId)) {
                    // Each load gets a fresh sequence number so stale results can be told apart.
                    val request = RecentLoad(deviceId, ++viewModel.loadSequence)
                    // Only the latest request is kept; a later call overwrites it.
                    viewModel.pendingLoad = request
                    viewModel.updateStateForOwner(deviceId) {
                        copy(isLoading = true)
                    }
                    // This is a wall-clock timestamp in milliseconds taken when the load starts.
                    viewModel.lastRefreshMs = System.currentTimeMillis()
                    // Each offer list and id set is kept only if `activeOwner` already equals
                    // `deviceId`. Otherwise it is emptied, so a new owner never sees the previous
                    // owner's offers, acks, dismissals or failures.
                    // `contactClipboardListUnavailable` likewise becomes false for a new owner.
                    // `error` is cleared in both cases.
                    viewModel.updateState(
                        viewModel.uiState.value.copy(
                            isLoading = true,
                            error = null,
                            contactClipboardOffers =
                                if (viewModel.activeOwner == deviceId) viewModel.uiState.value.contactClipboardOffers
                                else emptyList(),
                            pendingContactAckOfferIds =
                                if (viewModel.activeOwner == deviceId) viewModel.uiState.value.pendingContactAckOfferIds
                                else emptySet(),
                            contactApplyUnknownOfferIds =
                                if (viewModel.activeOwner == deviceId) viewModel.uiState.value.contactApplyUnknownOfferIds
                                else emptySet(),
                            dismissedContactClipboardOfferIds =
                                if (viewModel.activeOwner == deviceId) viewModel.uiState.value.dismissedContactClipboardOfferIds
                                else emptySet(),
                            contactClipboardListUnavailable =
                                viewModel.activeOwner == deviceId && viewModel.uiState.value.contactClipboardListUnavailable,
                            receivedContactClips =
                                if (viewModel.activeOwner == deviceId) viewModel.uiState.value.receivedContactClips
                                else emptyList(),
                            failedContactOfferIds =
                                if (viewModel.activeOwner == deviceId) viewModel.uiState.value.failedContactOfferIds
                                else emptySet(),
                            failedPeerFetchContactOfferIds =
                                if (viewModel.activeOwner == deviceId) viewModel.uiState.value.failedPeerFetchContactOfferIds
                                else emptySet(),
                        ),
                    )
                    // Callers must treat null as meaning no load was started.
                    request
                } else null
            }
        }
}
