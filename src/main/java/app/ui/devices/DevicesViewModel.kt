package app.ui.devices

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.f_2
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
    /**
     * This is internal so the action coroutines can set it. The UI sees only the read-only
     * busyState.
     */
    internal val busy = MutableStateFlow(false)
    val busyState: StateFlow<Boolean> = busy
    internal val actionResult = MutableStateFlow<DeviceLinkResponse?>(null)
    val actionResultState: StateFlow<DeviceLinkResponse?> = actionResult
    internal val errorMessage = MutableStateFlow<String?>(null)
    val errorMessageState: StateFlow<String?> = errorMessage
    internal val joinRequest = MutableStateFlow<String?>(null)
    val joinRequestState: StateFlow<String?> = joinRequest
    val approvedIdsState = deviceRepository.selectedDeviceIds

    /**
     * Pending approval resumes first. The session value is captured so the observer can compare
     * against it later.
     */
    init {
        resumePendingApproval()
        val ref = Ref.LongRef().apply { element = deviceRepository.sessionState.value }
        viewModelScope.launch(block = LinkObserverLambda(this@DevicesViewModel, ref))
    }

    fun approveJoinRequest(request: PendingJoinRequest, asViewer: Boolean) {
        // A non-null joinRequest blocks a second approval. Calls made while one is pending are
        // ignored.
        if (joinRequest.value == null) {
            val session = deviceRepository.beginJoinApproval(request)
            // With no session, nothing is launched and joinRequest stays null.
            if (session != null) {
                // The fingerprint may be null. It is passed on unchecked.
                val pais = PairingFingerprint.fingerprintOrNull(request.joiningE2ePublicKey)
                joinRequest.value = request.joinRequestId
                viewModelScope.launch {
                    f_2().handleDecision(this@DevicesViewModel, request, asViewer, session, pais)
                }
            }
        }
    }

    fun resumePendingApproval() {
        // The stamp is read at call time. If the session changes before the resume fails, its
        // error is not shown.
        val longValue: Long = deviceRepository.sessionState.value
        viewModelScope.launch { KeyApprovalResumeCoroutine(this@DevicesViewModel, longValue).invoke() }
    }

    /** Pull to refresh: finishes pending key work and reloads the device list and join requests. */
    fun refresh() {
        resumePendingApproval()
        viewModelScope.launch { deviceRepository.loadPendingJoinRequests() }
    }

    /** Polls the device list while the screen is shown. */
    fun startPolling(): Job = viewModelScope.launch { pollDevices() }

    fun addDevice() {
        viewModelScope.launch { createDeviceLink() }
    }

    fun dismissDeviceLink() {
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
