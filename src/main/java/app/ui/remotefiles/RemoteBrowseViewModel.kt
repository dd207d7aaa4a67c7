package app.ui.remotefiles

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.clipboard2.NotificationCopyTask
import app.ui.components.BillingCheckout
import app.ui.components.BillingPeriod
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.RemoteDeviceInfo
import com.pritabex.app.data.repository.RemoteBrowseFailure
import com.pritabex.app.data.repository.RemoteBrowseRepository
import com.pritabex.app.data.repository.RemoteBrowseSuccess
import com.pritabex.app.data.repository.RemoteFetchProgress
import dagger.hilt.android.lifecycle.HiltViewModel
import app.ui.contacts.ActionLambda
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import paging.FilePagingHelper
import app.clipboard3.Analytics
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.SessionMismatchException
import app.clipboard3.SessionStore

/**
 * Registers tokenListener when built and removes it in onCleared, so the store stops holding a
 * listener that references this ViewModel.
 */
@HiltViewModel
class RemoteBrowseViewModel @Inject constructor(
    val browseRepository: RemoteBrowseRepository,
    @JvmField val tokenStore: SessionStore,
) : ViewModel() {
    @JvmField var currentFilter: RequestToken? = null
    var searchJob: Job? = null
    @JvmField var loadJob: Job? = null
    /**
     * Only ever incremented, so each id from cancelPendingBrowse is higher than every earlier one.
     */
    @JvmField var requestCounter = 0L
    @JvmField var lastRequestId = 0L
    @JvmField var errorRequestId = 0L

    @JvmField val rootsSource = MutableStateFlow<BrowseResult>(BrowseResult.DeviceLoadingResult)
    val state: StateFlow<BrowseResult> = rootsSource
    /** The Pro checkout in flight: flow is true while it runs, current is its job. */
    @JvmField val pagingHelper = FilePagingHelper()
    val feed = pagingHelper.flow
    val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing
    val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore
    val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    val _loadedDevice = MutableStateFlow<RemoteDeviceInfo?>(null)
    val loadedDevice: StateFlow<RemoteDeviceInfo?> = _loadedDevice
    /** True when the account's plan does not include Remote Files. */
    @JvmField val loadingSource = MutableStateFlow(false)
    @JvmField val errorSource = MutableStateFlow(false)
    /** The path of the entry being fetched, and the fetch progress of that entry. */
    @JvmField val selectedDeviceSource = MutableStateFlow<String?>(null)
    @JvmField val pendingErrorSource = MutableStateFlow<RemoteFetchProgress?>(null)

    /** Names the view model's helpers read these under. */
    val repository: RemoteBrowseRepository get() = browseRepository
    val refreshing: MutableStateFlow<Boolean> get() = _isRefreshing
    fun nextRequestId(): Long = cancelPendingBrowse()
    fun connect(device: RemoteDeviceInfo, token: RequestToken) = selectDevice(device, token)

    /** The devices of the last device list, looked up when one is selected. */
    @JvmField var crumbs: List<RemoteDeviceInfo> = emptyList()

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
        _loadedDevice.value = device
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

    /**
     * Runs [block] with a fresh request id as the load job, only while [session] is still the
     * signed-in one. A refresh keeps what is shown and sets the refreshing flag; a first load
     * shows the loading state.
     */
    fun launchGuarded(session: AuthSessionSnapshot, refreshing: Boolean, block: suspend (Long) -> Unit) {
        if (!tokenStore.isCurrent(session)) return
        val requestId = cancelPendingBrowse()
        if (refreshing) {
            _isRefreshing.value = true
        } else {
            _error.value = null
            rootsSource.value = BrowseResult.DeviceLoadingResult
        }
        loadJob = viewModelScope.launch {
            try {
                block(requestId)
            } catch (e: SessionMismatchException) {
                // The session changed while loading; its result is dropped (the listener reset the browser).
            } finally {
                if (requestId == requestCounter) _isRefreshing.value = false
            }
        }
    }

    /** Loads the device list (and whether the plan includes Remote Files) for [session]. */
    fun startBrowse(session: AuthSessionSnapshot?) {
        launchGuarded(session ?: tokenStore.authState, rootsSource.value is DeviceListState) { requestId ->
            val current = session ?: tokenStore.authState
            loadingSource.value = try {
                browseRepository.exploreNeedsPro()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                loadingSource.value
            }
            publishResult(current, requestId, toBrowseResult(browseRepository.browseAccessibleFolders(current)))
        }
    }

    fun loadDevices() = startBrowse(null)

    /** Reloads what [token]'s state shows; a token that no longer resolves loads the device list. */
    fun refresh(token: RequestToken?) {
        val (result, session) = token?.let { findSession(it) } ?: return startBrowse(null)
        try {
            when (result) {
                is FileListState -> launchGuarded(session, true) { id -> loadFolder(result.device, result.crumbs, session, id) }
                else -> startBrowse(session)
            }
        } catch (e: SessionMismatchException) {
            tokenStore.runLocked(BrowseResetAction(this, 1))
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun findSession(key: RequestToken): Pair<Any?, AuthSessionSnapshot>? =
        tokenStore.runLocked(PendingActionRunner(key, this)) as Pair<Any?, AuthSessionSnapshot>?

    fun publishResult(session: AuthSessionSnapshot, requestId: Long, result: BrowseResult) {
        browseRepository.runForSession(session, NotificationCopyTask(requestId, this, session, result, 1))
    }

    fun browse(device: RemoteDeviceInfo, token: RequestToken?) {
        if (token != null) selectDevice(device, token)
    }

    /** Retries the shown folder, or the device list when no folder is shown. */
    fun reloadCurrentDevice() {
        val (result, session) = rootsSource.value.actionToken?.let { findSession(it) } ?: return startBrowse(null)
        when {
            result is FileListState -> launchGuarded(session, false) { id -> loadFolder(result.device, result.crumbs, session, id) }
            result is ErrorState && result.device != null ->
                launchGuarded(session, false) { id -> loadFolder(result.device, result.retryCrumbs, session, id) }
            else -> startBrowse(session)
        }
    }

    /** Opens a folder of the shown listing, one crumb deeper. */
    fun navigateInto(entry: BrowseEntry) {
        val (result, session) = rootsSource.value.actionToken?.let { findSession(it) } ?: return
        val listing = result as? FileListState ?: return
        if (!listing.entries.contains(entry)) return
        val next = listing.crumbs + Crumb(entry.name, entry.path)
        launchGuarded(session, false) { id -> loadFolder(listing.device, next, session, id) }
    }

    /** One folder up; from the device root back to the device list. */
    fun navigateUp() {
        val (result, session) = rootsSource.value.actionToken?.let { findSession(it) } ?: return
        val listing = result as? FileListState
        if (listing == null || listing.crumbs.isEmpty()) {
            startBrowse(session)
        } else {
            val parent = listing.crumbs.dropLast(1)
            launchGuarded(session, false) { id -> loadFolder(listing.device, parent, session, id) }
        }
    }

    /**
     * Fetches [entry] of the shown listing into the cache. [onDownloaded] gets the file (open,
     * share); without it the file is saved to Downloads. New taps are dropped while one runs.
     */
    fun downloadFile(entry: BrowseEntry, onDownloaded: ((File) -> Unit)? = null) {
        val (result, session) = rootsSource.value.actionToken?.let { findSession(it) } ?: return
        val listing = result as? FileListState ?: return
        if (!listing.entries.contains(entry) || loadJob?.isActive == true) return
        val requestId = ++lastRequestId
        // A browse load started meanwhile moves requestCounter; the cleanup then leaves its job alone.
        val browseRequestId = requestCounter
        selectedDeviceSource.value = entry.path
        pendingErrorSource.value = null
        loadJob = viewModelScope.launch {
            var file: File? = null
            try {
                val size = entry.sizeBytes.takeIf { it > 0L }
                val outcome = browseRepository.downloadFile(listing.device.deviceId, entry.path, entry.name, size, { written ->
                    // Progress is published under the store lock, for the latest request only.
                    tokenStore.runLocked(NotificationCopyTask(requestId, this@RemoteBrowseViewModel, entry, RemoteFetchProgress(written, size ?: written), 2))
                }, session, browseRepository.firstFolderId(session).orEmpty())
                when (outcome) {
                    is RemoteBrowseSuccess -> {
                        file = outcome.value
                        if (onDownloaded != null) {
                            browseRepository.runForSession(session) { onDownloaded(outcome.value) }
                            file = null
                        } else {
                            val saved = browseRepository.saveDownloadedFile(outcome.value, entry.name, session, false)
                            browseRepository.runForSession(session) {
                                _error.value = (saved as? RemoteBrowseFailure)?.message
                            }
                        }
                    }
                    is RemoteBrowseFailure -> browseRepository.runForSession(session) { _error.value = outcome.message }
                }
            } catch (e: SessionMismatchException) {
                // Signed out or switched account during the fetch: nothing is handed on.
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _error.value = e.message ?: "Download failed"
            } finally {
                // The cached copy is kept only when a caller took it over.
                browseRepository.deletePartialFile(file)
                tokenStore.runLocked(ExpiryCheckAction(browseRequestId, this@RemoteBrowseViewModel, 1))
            }
        }
    }

    /** Opens the Pro checkout for [plan]; the page is handed to [onOpenUrl]. */
    fun purchasePro(plan: BillingPeriod, onOpenUrl: (String) -> Unit, onFailure: () -> Unit, onSuccess: () -> Unit) {
        if (pagingHelper.flow.value) return
        pagingHelper.flow.value = true
        pagingHelper.current = viewModelScope.launch {
            try {
                val url = BillingCheckout.createCheckoutUrl(browseRepository.api, plan.name.lowercase(), "remote_browse")
                if (url != null) {
                    onOpenUrl(url)
                    onSuccess()
                } else {
                    onFailure()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onFailure()
            } finally {
                pagingHelper.flow.value = false
                pagingHelper.current = null
            }
        }
    }

    fun selectDevice(device: RemoteDeviceInfo, key: RequestToken) {
        // Returns silently when no session matches the key or device selection yields null;
        // nothing is logged or loaded then.
        val (_, session) = findSession(key) ?: return
        val info = tokenStore.runLocked(ActionLambda(this, key, device, 14)) as RemoteDeviceInfo? ?: return
        Analytics.capture("remote_browse_used", mapOf("source" to "select_device", "action" to "browse"))
        // A newly selected device starts with no crumbs, which loadFolder treats as the root.
        val crumbs = emptyList<Crumb>()
        launchGuarded(session, false) { id -> loadFolder(info, crumbs, session, id) }
    }

    override fun onCleared() {
        tokenStore.removeListener(tokenListener)
    }
}
