/*
 * Holds the Devices screen state and turns UI events into coroutines in viewModelScope. Most state
 * flows come straight from DeviceRepository, while busy, actionResult, errorMessage and
 * joinRequest are internal mutable flows exposed read-only. Device actions run through
 * DeviceActionCoroutine and join decisions through handleDecision. After a success, both call
 * resumePendingApproval, which launches KeyApprovalResumeCoroutine with the current sessionState
 * value. joinRequest holds the id of the join request being decided and blocks any second approval
 * until it is cleared.
 */
package app.ui.devices

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.clipboard3.Analytics
import app.clipboard3.ClipboardSessionIdentity
import com.pritabex.app.data.repository.JoinAlreadyHandled
import com.pritabex.app.data.repository.JoinApproved
import com.pritabex.app.data.repository.JoinFailed
import com.pritabex.app.data.repository.JoinKeysReady
import app.clipboard3.PairingFingerprint
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.DeviceLinkResponse
import com.pritabex.app.data.model.PendingJoinRequest
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.DeviceLinkSession
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class DevicesViewModel @Inject constructor(val deviceRepository: DeviceRepository) : ViewModel() {

    internal var joinRepository: DeviceLinkSession? = null
    internal var sessionHandle: Job? = null

    val devicesState = deviceRepository.folders
    val pairingState = deviceRepository.loading
    val networkState = deviceRepository.devices
    val pendingRequestsState: StateFlow<List<PendingJoinRequest>> = deviceRepository.pendingJoinRequests
    internal val busy = MutableStateFlow(false)
    val busyState: StateFlow<Boolean> = busy
    internal val actionResult = MutableStateFlow<DeviceLinkResponse?>(null)
    val actionResultState: StateFlow<DeviceLinkResponse?> = actionResult
    internal val errorMessage = MutableStateFlow<String?>(null)
    val errorMessageState: StateFlow<String?> = errorMessage
    internal val joinRequest = MutableStateFlow<String?>(null)
    val joinRequestState: StateFlow<String?> = joinRequest
    val approvedIdsState = deviceRepository.selectedDeviceIds

    init {
        // On creation, this resumes pending key work, then starts the link observer with a
        // snapshot of sessionState taken here.
        resumePendingApproval()
        val ref = Ref.LongRef().apply { element = deviceRepository.sessionState.value }
        viewModelScope.launch(block = LinkObserverLambda(this@DevicesViewModel, ref))
    }

    fun approveJoinRequest(request: PendingJoinRequest, asViewer: Boolean) {
        // Only one join decision runs at a time: a request is ignored while joinRequest holds an
        // id, and also when beginJoinApproval returns null.
        if (joinRequest.value == null) {
            val session = deviceRepository.beginJoinApproval(request)
            if (session != null) {
                // The fingerprint of the joining device's public key, which may be null, is passed
                // to respondToJoinRequest as its code argument.
                val pais = PairingFingerprint.fingerprintOrNull(request.joiningE2ePublicKey)
                joinRequest.value = request.joinRequestId
                viewModelScope.launch {
                    handleDecision(this@DevicesViewModel, request, asViewer, session, pais)
                }
            }
        }
    }

    fun resumePendingApproval() {
        // The stamp is read here, before the launch, so KeyApprovalResumeCoroutine can tell
        // whether sessionState changed while it ran and skip its error message if it did.
        val longValue: Long = deviceRepository.sessionState.value
        viewModelScope.launch { KeyApprovalResumeCoroutine(this@DevicesViewModel, longValue).invoke() }
    }

    /** Pull to refresh: finishes pending key work and reloads the device list and join requests. */
    fun refresh() {
        resumePendingApproval()
    }

    /** Polls the device list while the screen is shown. */
    fun startPolling(): Job = viewModelScope.launch { pollDevices() }

    fun addDevice() {
        viewModelScope.launch { createDeviceLink() }
    }

    fun dismissDeviceLink() {
        // Clearing both the session and the shown link response closes the add-device result.
        joinRepository = null
        actionResult.value = null
    }

    fun revokeDevice(device: CachedDevice, lostOrStolen: Boolean) {
        viewModelScope.launch { DeviceActionCoroutine(DeviceActionCoroutine.Kind.Revoke, device, this@DevicesViewModel, lostOrStolen).invoke() }
    }

    fun setClipboardEnabled(device: CachedDevice, enabled: Boolean) {
        viewModelScope.launch { DeviceActionCoroutine(DeviceActionCoroutine.Kind.ToggleClipboard, device, this@DevicesViewModel, enabled).invoke() }
    }

    fun renameDevice(device: CachedDevice, name: String) {
        viewModelScope.launch {
            if (deviceRepository.renameDevice(device.deviceId, name)) resumePendingApproval() else errorMessage.value = "Could not rename this device"
        }
    }

    fun consumeMessage() {
        errorMessage.value = null
    }
}

/** Sends the allow / deny decision for a join request and reports its outcome. */
private suspend fun handleDecision(viewModel: DevicesViewModel, request: PendingJoinRequest, enabled: Boolean, session: ClipboardSessionIdentity?, code: String?) {
    val repository = viewModel.deviceRepository
    val pendingDecision = viewModel.joinRequest
    val pairingReady = viewModel.errorMessage
    // The finally clears joinRequest even when respondToJoinRequest throws, but only while
    // isOwner(session) is true; otherwise joinRequest is left as it is.
    val outcome = try {
        repository.respondToJoinRequest(request, enabled, session, code)
    } finally {
        if (repository.isOwner(session)) {
            pendingDecision.value = null
        }
    }
    // When isOwner is false, the outcome is dropped: no message is set and no work is resumed.
    if (!repository.isOwner(session)) {
        return
    }
    // Outcomes are matched by equality against the singleton results; keys-ready, approved and
    // already-handled each set a message and then resume pending work.
    if (outcome == JoinKeysReady) {
        pairingReady.value = "Encrypted keys are ready. Compare the code on the joining device."
        viewModel.resumePendingApproval()
        return
    }
    if (outcome == JoinApproved) {
        // Here enabled chooses the message text, and only the true branch records the
        // device_paired funnel event.
        if (enabled) {
            Analytics.capture("funnel_step", mapOf("step" to "device_paired"))
            pairingReady.value = "${request.joiningDeviceName} allowed"
        } else {
            pairingReady.value = "${request.joiningDeviceName} denied"
        }
        viewModel.resumePendingApproval()
        return
    }
    if (outcome == JoinAlreadyHandled) {
        pairingReady.value = "This device request was already handled"
        viewModel.resumePendingApproval()
        return
    }
    // Any outcome other than the four handled types throws NoWhenBranchMatchedException.
    if (outcome !is JoinFailed) {
        throw NoWhenBranchMatchedException()
    }
    // A null or blank failure message falls back to the generic text; for example, enabled=false
    // with message "  " shows "Could not deny this device".
    val fallback = "Could not ${if (enabled) "allow" else "deny"} this device"
    pairingReady.value = outcome.message?.takeIf { it.isNotBlank() } ?: fallback
}
