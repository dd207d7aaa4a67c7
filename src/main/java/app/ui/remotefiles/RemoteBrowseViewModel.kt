package app.ui.remotefiles

import androidx.lifecycle.ViewModel
import app.share.upload.ConfigHandler
import com.pritabex.app.data.model.RemoteDeviceInfo
import com.pritabex.app.data.repository.BrowseLoadLambda
import com.pritabex.app.data.repository.RemoteBrowseFailure
import com.pritabex.app.data.repository.RemoteBrowseRepository
import com.pritabex.app.data.repository.RemoteBrowseSuccess
import dagger.hilt.android.lifecycle.HiltViewModel
import devices.DeviceSelectLambda
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import launcher.SessionGuardedLaunch
import app.clipboard3.Analytics
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.SessionMismatchException
import app.clipboard3.SessionStore
import results.PublishResultLambda

/**
 * Registers tokenListener when built and removes it in onCleared, so the store stops holding a
 * listener that references this ViewModel.
 */
@HiltViewModel
class RemoteBrowseViewModel @Inject constructor(
    val browseRepository: RemoteBrowseRepository,
    val tokenStore: SessionStore,
) : ViewModel() {
    var activeKey: RequestToken? = null
    var searchJob: Job? = null
    var loadJob: Job? = null
    /**
     * Only ever incremented, so each id from cancelPendingBrowse is higher than every earlier one.
     */
    var requestCounter = 0L
    var lastRequestId = 0L

    val _state = MutableStateFlow<BrowseResult>(BrowseResult.DeviceLoadingResult)
    val state: StateFlow<BrowseResult> = _state
    val paging = ConfigHandler()
    val feed = paging.flow
    val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing
    val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore
    val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    val _loadedDevice = MutableStateFlow<RemoteDeviceInfo?>(null)
    val loadedDevice: StateFlow<RemoteDeviceInfo?> = _loadedDevice

    var breadcrumbs: List<Crumb> = emptyList()

    /** A session change resets the browser (BrowseResetAction id 0). */
    val tokenListener: () -> Unit = { BrowseResetAction(this, 0).invoke() }

    init {
        tokenStore.addListener(tokenListener)
    }

    suspend fun loadFolder(
        device: RemoteDeviceInfo,
        crumbs: List<Crumb>,
        session: AuthSessionSnapshot,
        requestId: Long,
    ) {
        // The last crumb is the folder to list; no crumbs means the device root.
        val path = crumbs.lastOrNull()?.path ?: ""
        // A failure still keeps the device and crumbs, so the error state stays on the same
        // folder.
        val next: BrowseResult = when (val result = browseRepository.browse(device, path, session)) {
            is RemoteBrowseSuccess -> FileListState(device, crumbs, result.value, null)
            is RemoteBrowseFailure -> ErrorState(result.message, device, crumbs, null)
        }
        // The result is published with the request id and session it was loaded for, not written
        // to _state here.
        publishResult(session, requestId, next)
    }

    fun cancelPendingBrowse(): Long {
        // A new request id makes results of older loads stale.
        requestCounter += 1
        val id = requestCounter
        loadJob?.cancel()
        // Cancelling the load also clears any load-more indicator.
        _isLoadingMore.value = false
        return id
    }

    fun refresh(session: AuthSessionSnapshot) {
        try {
            val block = BrowseLoadLambda(this, session, null)
            tokenStore.runLocked(SessionGuardedLaunch(session, this, false, block))
        } catch (e: SessionMismatchException) {
            tokenStore.runLocked(BrowseResetAction(this, 1))
        }
    }

    fun findSession(key: RequestToken): Pair<Any?, AuthSessionSnapshot>? =
        tokenStore.runLocked(SessionLookupLambda(key, this))

    fun publishResult(session: AuthSessionSnapshot, requestId: Long, result: BrowseResult) {
        browseRepository.runForSession(session, PublishResultLambda(requestId, this, session, result, 1))
    }

    fun selectDevice(device: RemoteDeviceInfo, key: RequestToken) {
        // Returns silently when no session matches the key or device selection yields null;
        // nothing is logged or loaded then.
        val (_, session) = findSession(key) ?: return
        val info = tokenStore.runLocked(DeviceSelectLambda(this, key, device, 14)) ?: return
        Analytics.logEvent("remote_browse_used", "select_device", mapOf("action" to "browse"))
        // A newly selected device starts with no crumbs, which loadFolder treats as the root.
        val crumbs = emptyList<Crumb>()
        val block = BrowseLoadLambda(this, info, crumbs, session, null)
        tokenStore.runLocked(SessionGuardedLaunch(session, this, false, block))
    }

    override fun onCleared() {
        tokenStore.removeListener(tokenListener)
    }
}
