package app.ui.devices

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.f_2
import app.clipboard3.PairingFingerprint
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
    val settingsState = deviceRepository.cacheRepository.get().observedState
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
                viewModelScope.launch(
                    block = f_2(this@DevicesViewModel, request, asViewer, session, pais, null),
                )
            }
        }
    }

    fun resumePendingApproval() {
        // The stamp is read at call time. If the session changes before the resume fails, its
        // error is not shown.
        val longValue: Long = deviceRepository.sessionState.value
        viewModelScope.launch { KeyApprovalResumeCoroutine(this@DevicesViewModel, longValue).invoke() }
    }
}
