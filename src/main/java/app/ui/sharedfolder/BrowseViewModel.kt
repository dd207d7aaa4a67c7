/*
 * Drives the shared-folder browse screen. It finds a remote computer that can list the chosen
 * folder, shows that folder's entries, moves through crumbs, downloads and uploads files, and
 * opens a Pro checkout. Every load goes through launchBrowse, which cancels the previous
 * pendingJob and runs a body under the snapshot held in session. pollDevices and fetchListing then
 * write their outcome into listingState, which every screen StateFlow reads from. open() must run
 * before any browse, because it sets currentPath, autoRefresh and isOpen; the token listener and
 * reset() return everything to a fresh loading state.
 */
package app.ui.sharedfolder

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.provider.OpenableColumns
import androidx.compose.ui.platform.UriHandler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.foldpair.app.R
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.RemoteDeviceInfo
import com.pritabex.app.data.repository.BrowseFailureKind
import com.pritabex.app.data.repository.ApiResponseHelpers
import com.pritabex.app.data.repository.RemoteBrowseSuccess
import com.pritabex.app.data.repository.RemoteBrowseFailure
import com.pritabex.app.data.repository.FolderKeyRepository
import com.pritabex.app.data.repository.RemoteBrowseRepository
import com.pritabex.app.data.repository.ReceiveCallback
import com.pritabex.app.data.repository.StreamOpener
import app.ui.components.BillingCheckout
import app.ui.components.BillingPeriod
import app.ui.remotefiles.ClipShareAction
import dagger.hilt.android.lifecycle.HiltViewModel
import format.AppForegroundState
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.io.File
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.SessionStore

/** Time one computer is given to answer a browse request. */
private const val BROWSE_WAIT_MS_PER_DEVICE = 45_000L

/** Time all computers together are given to answer when searching for one. */
private const val BROWSE_WAIT_TOTAL_MS = 60_000L

/**
 * ViewModel for the shared-folder browse screen.
 *
 * Looks for a computer that can browse the shared folder, trying each eligible
 * one in turn within a shared time budget, and lists the folder's entries.
 */
@HiltViewModel
class BrowseViewModel @Inject constructor(
    browseRepository: RemoteBrowseRepository,
    api: PritaBexApi,
    tokenStore: SessionStore,
    uploads: FolderKeyRepository,
    context: Context,
) : ViewModel() {

    /**
     * All repository and network work goes through driver. The constructor arguments are only
     * passed into it, and later code reads them back as driver.tokenStore, driver.api and
     * driver.browseRepository.
     */
    internal val driver = SharedFolderRepository(browseRepository, api, tokenStore, uploads, context)

    /**
     * Main.immediate lets a launched body start without a dispatch when the caller is already on
     * the main thread, so state writes made before the first suspension are seen at once.
     */
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate

    /**
     * Single source of truth for the screen. It starts as a LoadingState built with no arguments,
     * and reset() returns it there.
     */
    internal val listingState = MutableStateFlow<BrowserState>(LoadingState())
    val browserState: StateFlow<BrowserState> = listingState

    /**
     * Path of the entry runEntryJob is downloading; cancelPending sets it back to null.
     */
    internal val selectedSourcePathState = MutableStateFlow<String?>(null)
    val selectedSourcePath: StateFlow<String?> = selectedSourcePathState

    /**
     * Cleared to null when a download starts and by cancelPending.
     */
    internal val sourceSelectionErrorState = MutableStateFlow<Any?>(null)
    val sourceSelectionError: StateFlow<Any?> = sourceSelectionErrorState

    private val deviceStatesFlow = MutableStateFlow(false)
    val isSharing: StateFlow<Boolean> = deviceStatesFlow

    private val favoritesState = MutableStateFlow(false)
    val favoritesIsLoading: StateFlow<Boolean> = favoritesState

    private var sessionJob: Job? = null
    /**
     * The one browse job launchBrowse allows at a time. A new launch cancels it, and
     * autoRefreshIfNeeded does nothing while it is active.
     */
    internal var pendingJob: Job? = null
    /**
     * Download job of runEntryJob. At most one runs; later calls return while it is active.
     */
    private var entryJob: Job? = null
    /**
     * Every browse, download and upload runs under this snapshot. The token listener replaces it,
     * and while it is null none of them starts.
     */
    internal var session: AuthSessionSnapshot? = tokenStore.validSessionOf()
    /**
     * Set by open() and attach(), cleared by detach() and reset(). It gates offline retries and
     * downloads.
     */
    internal var autoRefresh = false
    /**
     * Id of the open folder, passed as the folder to every repository call. It is empty until
     * open() and again after reset().
     */
    internal var currentPath = ""
    /** Bytes of the file download in progress (ActionLambda kind 17 is its tracker). */
    internal val progressState = MutableStateFlow<com.pritabex.app.data.repository.RemoteFetchProgress?>(null)

    /** True while the browser dialog is open; fetched files are handed on only then. */
    var isOpen = false
    /**
     * Callback given to open(); close() clears it.
     */
    private var folderSelected: (() -> Unit)? = null
    /**
     * Kept so unregisterLifecycle can remove resumeObserver, and so a second registration does not
     * leave the first owner observed.
     */
    private var observedOwner: LifecycleOwner? = null
    /**
     * Each ON_RESUME launches a retry attempt; autoRefreshIfNeeded decides whether it does
     * anything.
     */
    private val resumeObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) viewModelScope.launch { autoRefreshIfNeeded() }
    }

    /**
     * Derived from listingState. Eagerly starts collecting at once, and the initial true matches
     * the starting LoadingState.
     */
    val isLoading: StateFlow<Boolean> =
        listingState.map { it is LoadingState }.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    /**
     * Written by open() from driver.fetchIsPremium() before the device search runs.
     */
    internal val proState = MutableStateFlow(false)
    val isProUser: StateFlow<Boolean> = proState
    /**
     * True from the call to launchProUpgrade until its coroutine finishes, so overlapping
     * checkouts are refused.
     */
    internal val upgradeInProgress = MutableStateFlow(false)
    internal val upgradeError = MutableStateFlow<String?>(null)
    /**
     * Non-null while an upload runs; onActivityResult ignores new picks until it is null again.
     */
    internal val uploadStatus = MutableStateFlow<SharedFolderActionStatus?>(null)

    /**
     * Another account or an ended session starts the browser over. Refreshed tokens of the same
     * session only replace the snapshot later browses run under.
     */
    private val listener: () -> Unit = {
        val current = driver.tokenStore.validSessionOf()
        val previous = session
        val sameSession = current != null && previous != null && previous.sessionId == current.sessionId &&
            previous.userId == current.userId && previous.serverUrl == current.serverUrl
        if (!sameSession) reset()
        session = current
    }

    init {
        // Registered for the ViewModel's whole life and removed in onCleared. A null snapshot on
        // either side counts as a different session, so both sign-in and sign-out reset the
        // browser.
        tokenStore.addListener(listener)
    }

    /**
     * Lists one folder level on a known device, and is used when crumbs are not empty. The last
     * crumb's path is the level to list; with no crumbs "0" is passed, the same top-level value
     * pollDevices uses. Failures go through reportError with the crumbs and device kept, so the
     * failed screen can retry the same place.
     */
    internal suspend fun fetchListing(
        session: AuthSessionSnapshot,
        device: RemoteDeviceInfo,
        crumbs: List<SharedFolderCrumb>,
    ) {
        val root = crumbs.lastOrNull()?.path ?: "0"
        when (val outcome = driver.browseRepository.listFolderEntries(device, currentPath, root, session, BROWSE_WAIT_MS_PER_DEVICE)) {
            is RemoteBrowseFailure -> reportError(outcome.message, outcome.code, crumbs, device)
            is RemoteBrowseSuccess -> listingState.value = ListingState(device, crumbs, outcome.value)
        }
    }

    /**
     * Cancels only the download job and its selection state. The browse job in pendingJob keeps
     * running.
     */
    internal fun cancelPending() {
        entryJob?.cancel(null)
        entryJob = null
        selectedSourcePathState.value = null
        sourceSelectionErrorState.value = null
    }

    /**
     * Reads crumbs and device from whichever state carries them, so refresh can retry the same
     * location. The other states carry none, which leads to a fresh device search.
     */
    private fun currentSelection(): Pair<List<SharedFolderCrumb>, RemoteDeviceInfo?> = when (val s = listingState.value) {
        is ListingState -> s.crumbs to s.device
        is LoadingState -> s.crumbs to s.device
        is FailedState -> s.crumbs to s.device
        NeedsPro, OfflineState, RemoteAccessUnavailableState -> emptyList<SharedFolderCrumb>() to null
    }

    /**
     * Cancelling the previous pendingJob first means only the newest browse can write
     * listingState. isUser true shows a LoadingState for the given crumbs and device at once.
     * Background retries pass false, so the current screen stays until an outcome replaces it.
     */
    internal fun launchBrowse(
        crumbs: List<SharedFolderCrumb>,
        device: RemoteDeviceInfo?,
        isUser: Boolean,
        body: suspend (AuthSessionSnapshot) -> Unit,
    ): Job {
        pendingJob?.cancel(null)
        if (isUser) {
            listingState.value = LoadingState(crumbs, device)
        }
        // The body runs under the session current at launch; with no session nothing is loaded.
        val job = viewModelScope.launch(mainDispatcher) {
            val snapshot = session ?: return@launch
            body(snapshot)
        }
        pendingJob = job
        return job
    }

    /**
     * Returns to the state before open(): all jobs cancelled, no folder, and auto-refresh off.
     * isOpen and folderSelected are left as they are; close() clears them.
     */
    fun reset() {
        sessionJob?.cancel(null)
        sessionJob = null
        autoRefresh = false
        currentPath = ""
        pendingJob?.cancel(null)
        pendingJob = null
        cancelPending()
        listingState.value = LoadingState()
    }

    /**
     * Searches for a computer that can serve currentPath and shows the first one that lists its
     * top level. With immediate false, failures leave listingState untouched. Success, the
     * no-candidate states and the final OfflineState are still written.
     */
    internal suspend fun pollDevices(snapshot: AuthSessionSnapshot, immediate: Boolean) {
        val result = driver.fetchRemoteDevices(currentPath, snapshot)
        // A search cancelled while the device list was loading stops here, before it can write a
        // stale state.
        coroutineContext.ensureActive()
        val devices = when (result) {
            is RemoteBrowseFailure -> {
                if (immediate) reportError(result.message, result.code, emptyList(), null)
                return
            }
            is RemoteBrowseSuccess -> result.value
        }
        // Revoked devices, and a device whose id equals the session id, are never tried.
        // OwnDeviceFirstComparator sets the order in which the rest are tried.
        val candidates = devices
            .filter { !it.isRevoked && it.deviceId != snapshot.sessionId }
            .filter { it.canBrowseSharedFolder }
            .sortedWith(OwnDeviceFirstComparator())
        // No candidate can browse. RemoteAccessUnavailableState is shown if another non-revoked
        // device is online with a macOS, Windows or Linux label; otherwise OfflineState is shown.
        if (candidates.isEmpty()) {
            val desktop = devices
                .filter { !it.isRevoked && it.deviceId != snapshot.sessionId }
            val platformLabel = desktop.any { it.isOnline && AppForegroundState.labelResFor(it.platform) in listOf(
                R.string.platform_macos, R.string.platform_windows, R.string.platform_linux) }
            val state = if (platformLabel) RemoteAccessUnavailableState else OfflineState
            listingState.value = state
            return
        }
        val budgetMs = BROWSE_WAIT_TOTAL_MS
        // The budget is shared. Each device gets at most 45 s and never more than what is left of
        // 60 s. Example: if the first device takes its full 45 s, the second gets 15 s, and a
        // third is not tried once remaining is 0 or less.
        val budgetEndsAt = SystemClock.elapsedRealtime() + budgetMs
        var lastReachableFailure: RemoteBrowseFailure? = null
        var lastFallbackOffline: RemoteBrowseFailure? = null
        for ((index, candidate) in candidates.withIndex()) {
            val remaining = budgetEndsAt - SystemClock.elapsedRealtime()
            if (remaining <= 0L) {
                // Running out of time before any failure was recorded still yields an error rather
                // than the plain offline state.
                if (lastReachableFailure == null && lastFallbackOffline == null) {
                    lastFallbackOffline = RemoteBrowseFailure(
                        "The computer did not answer in time. Open Quillnest on a computer that syncs this folder, then retry.",
                        "browse_timeout",
                    )
                }
                break
            }
            // The "trying n of total" progress is shown only for user loads with more than one
            // candidate.
            if (immediate && candidates.size > 1) {
                listingState.value = LoadingState(
                    tryingDeviceName = candidate.deviceName?.takeIf { it.isNotBlank() } ?: candidate.deviceId,
                    tryingIndex = index + 1,
                    tryingTotal = candidates.size,
                )
            }
            val waitMs = minOf(BROWSE_WAIT_MS_PER_DEVICE, remaining)
            // Always lists the top level ("0"), which is why a success shows empty crumbs.
            val outcome = driver.browseRepository.listFolderEntries(candidate, currentPath, "0", snapshot, waitMs)
            // A cancelled search must not move on to the next device or write a result.
            coroutineContext.ensureActive()
            when (outcome) {
                is RemoteBrowseSuccess -> {
                    listingState.value = ListingState(candidate, emptyList(), outcome.value)
                    return
                }
                is RemoteBrowseFailure -> when (ApiResponseHelpers.classifyBrowseFailure(outcome.message, outcome.code)) {
                    // Pro and terminal failures end the search at once. DEFINITIVE keeps the first
                    // such failure, NOT_HERE keeps the latest, and TRANSIENT records nothing.
                    BrowseFailureKind.PRO_REQUIRED -> {
                        if (immediate) listingState.value = NeedsPro
                        return
                    }
                    BrowseFailureKind.TERMINAL -> {
                        if (immediate) reportError(outcome.message, outcome.code, emptyList(), null)
                        return
                    }
                    BrowseFailureKind.DEFINITIVE -> {
                        if (lastReachableFailure == null) lastReachableFailure = outcome
                    }
                    BrowseFailureKind.TRANSIENT -> { /* try the next computer */ }
                    BrowseFailureKind.NOT_HERE -> {
                        lastFallbackOffline = outcome
                    }
                }
            }
        }
        // A definitive failure wins over a not-here one. With neither, for example when every
        // device failed transiently, OfflineState is written even for background retries.
        val finalError = lastReachableFailure ?: lastFallbackOffline
        if (finalError != null) {
            if (immediate) reportError(finalError.message, finalError.code, emptyList(), null)
        } else {
            listingState.value = OfflineState
        }
    }

    /**
     * Retries only from the offline screens, only while auto-refresh is on, and only when no
     * browse is running. The retry is launched in viewModelScope, so the finally block cancels it
     * if the caller is cancelled while it waits on join.
     */
    suspend fun autoRefreshIfNeeded() {
        if (!autoRefresh) return
        val s = listingState.value
        if (s != OfflineState && s != RemoteAccessUnavailableState) return
        val running = pendingJob
        if (running != null && running.isActive) return
        val retry = launchBrowse(emptyList(), null, false) { snapshot ->
            pollDevices(snapshot, false)
        }
        try {
            retry.join()
        } finally {
            retry.cancel(null)
        }
    }

    /**
     * Classifies failures the same way pollDevices does, so a Pro requirement shows NeedsPro
     * rather than a FailedState. Otherwise the crumbs and device are kept so refresh can retry the
     * same place.
     */
    private fun reportError(
        message: String,
        reasonCode: String?,
        crumbs: List<SharedFolderCrumb>,
        device: RemoteDeviceInfo?,
    ) {
        val category = ApiResponseHelpers.classifyBrowseFailure(message, reasonCode)
        if (category == BrowseFailureKind.PRO_REQUIRED) {
            listingState.value = NeedsPro
            return
        }
        listingState.value = FailedState(RemoteMessage(message), crumbs, device)
    }

    /**
     * From NeedsPro, runs any before a fresh device search. Otherwise it reloads the current
     * crumbs on the same device, or searches again when at the top level or when no device is
     * known.
     */
    fun refresh(any: () -> Unit) {
        cancelPending()
        when (listingState.value) {
            is NeedsPro -> {
                launchBrowse(emptyList(), null, true) { snapshot ->
                    any()
                    pollDevices(snapshot, true)
                }
                return
            }
            else -> Unit
        }
        val (crumbs, device) = currentSelection()
        when {
            device != null && crumbs.isNotEmpty() -> launchBrowse(crumbs, device, isUser = true) { snapshot ->
                fetchListing(snapshot, device, crumbs)
            }
            else -> launchBrowse(emptyList(), null, true) { snapshot ->
                pollDevices(snapshot, true)
            }
        }
    }

    /**
     * Downloads a file entry of the shown listing and hands it to action; a failure goes to
     * onError. Only files present in the shown listing can be fetched, and only while a session
     * exists and auto-refresh is on.
     */
    fun runEntryJob(entry: BrowseEntry, onError: (String) -> Unit, action: suspend (AuthSessionSnapshot, File) -> Boolean) {
        // A download needs the listing on screen, because the task is given that listing together
        // with the entry.
        val current = listingState.value as? ListingState ?: return
        val snapshot = session
        if (snapshot == null || !autoRefresh) return
        if (entry.isDirectory) return
        // Entries are matched by equality against the shown listing, so an entry from a listing
        // that has since been replaced is rejected.
        if (!current.entries.contains(entry)) return

        val running = entryJob
        if (running != null && running.isActive) return

        // currentPath is captured now, so a later open() of another folder does not change what
        // this download is given.
        val device = currentPath
        selectedSourcePathState.value = entry.path
        sourceSelectionErrorState.value = null

        entryJob = viewModelScope.launch(mainDispatcher) {
            FileDownloadTask(this@BrowseViewModel, current, entry, snapshot, device, action) { onError(it.message) }.run(this)
        }
    }

    /** The dialog is shown: fetched files may be handed on and offline screens retry. */
    fun attach(context: Context, useSaveDestinationBanner: Boolean) {
        // Turns auto-refresh back on after detach().
        autoRefresh = true
    }

    /**
     * Stops background retries and any download, but leaves the browse job and the listing in
     * place.
     */
    fun detach(context: Context) {
        autoRefresh = false
        cancelPending()
    }

    /**
     * Removing any earlier observer first keeps at most one owner observed.
     */
    fun registerLifecycle(owner: LifecycleOwner) {
        unregisterLifecycle()
        observedOwner = owner
        owner.lifecycle.addObserver(resumeObserver)
    }

    fun unregisterLifecycle() {
        observedOwner?.lifecycle?.removeObserver(resumeObserver)
        observedOwner = null
    }

    /** Opens [folderId]: a new folder starts over and searches for a computer that serves it. */
    fun open(folderId: String, folderName: String, isVisible: Boolean, onSharedFolderSelected: (() -> Unit)?) {
        // The callback is stored before the same-folder check, so reopening the folder that is
        // already open only swaps the callback and keeps its listing.
        if (!isVisible) return
        folderSelected = onSharedFolderSelected
        if (isOpen && currentPath == folderId) return
        // reset() empties currentPath, so the new folder id has to be set after it.
        reset()
        isOpen = true
        currentPath = folderId
        autoRefresh = true
        driver.trackSharedFolderUsage()
        // The Pro flag is written before the search, so the screen has it once a result appears.
        launchBrowse(emptyList(), null, true) { snapshot ->
            proState.value = driver.fetchIsPremium() == false
            pollDevices(snapshot, true)
        }
    }

    /** Once loading ends while the screen is resumed, an offline screen retries. */
    fun onUiStateChanged(owner: LifecycleOwner, isLoading: Boolean) {
        // Retries only once loading has ended while the screen is resumed.
        if (!isLoading && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            viewModelScope.launch { autoRefreshIfNeeded() }
        }
    }

    /**
     * Unlike reset(), also marks the browser closed, so the next open() of the same folder loads
     * again.
     */
    fun close() {
        isOpen = false
        folderSelected = null
        reset()
    }

    /** One folder up; false at the root, where the browser closes. */
    fun navigateUp(): Boolean {
        // Only a listing with crumbs can go up; at the top level the caller closes the browser.
        val current = listingState.value as? ListingState ?: return false
        if (current.crumbs.isEmpty()) return false
        cancelPending()
        // Example: crumbs [a, b] become [a], shown as loading on the same device.
        val parent = current.crumbs.dropLast(1)
        launchBrowse(parent, current.device, true, DeviceSyncLambda(this, current.device, parent))
        return true
    }

    /** Uploads the picked document into the open folder; the outcome goes to [showMessage]. */
    fun onActivityResult(context: Context, uri: Uri?, showMessage: (String) -> Unit) {
        // Uploads need a session and run one at a time; a non-null uploadStatus means one is
        // already running.
        val snapshot = session ?: return
        if (uri == null || uploadStatus.value != null) return
        // The content provider's display name becomes the last path segment. It must be present,
        // not blank and free of '/'.
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
        if (name.isNullOrBlank() || name.contains('/')) {
            showMessage(context.getString(R.string.sf_upload_invalid_name))
            return
        }
        val crumbs = (listingState.value as? ListingState)?.crumbs.orEmpty()
        // Joins each crumb's path and the name with '/'. With no crumbs, or with no listing shown,
        // the relative path is just the name.
        val relativePath = (crumbs.map { it.path } + name).joinToString("/")
        uploadStatus.value = SharedFolderActionStatus.Uploading(name)
        viewModelScope.launch(mainDispatcher) {
            try {
                val outcome: ReceiveCallback = driver.cacheUpload(currentPath, relativePath, snapshot, StreamOpener(context.contentResolver, uri, 3))
                ClipShareAction(context, showMessage, 4).invoke(outcome)
                // After the outcome is reported, the listing is reloaded so the new file can
                // appear.
                refresh {}
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                showMessage(e.message ?: context.getString(R.string.sf_upload_failed))
            } finally {
                // Cleared in every case, so the next pick is accepted.
                uploadStatus.value = null
            }
        }
    }

    /** Opens the Pro checkout; [onDone] runs once the page is handed to [uriHandler]. */
    fun launchProUpgrade(plan: BillingPeriod, failureMessage: String, uriHandler: UriHandler, onDone: () -> Unit) {
        if (upgradeInProgress.value) return
        upgradeInProgress.value = true
        upgradeError.value = null
        viewModelScope.launch(mainDispatcher) {
            try {
                // The checkout is requested with the lowercased plan name and the source
                // "shared_folder".
                val url = BillingCheckout.createCheckoutUrl(driver.api, plan.name.lowercase(), "shared_folder")
                // A null URL is reported through upgradeError, the same as an exception.
                if (url != null) {
                    uriHandler.openUri(url)
                    onDone()
                } else {
                    upgradeError.value = failureMessage
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                upgradeError.value = failureMessage
            } finally {
                upgradeInProgress.value = false
            }
        }
    }

    /**
     * Unregisters the token listener so the store stops calling into a cleared ViewModel;
     * viewModelScope itself cancels the launched jobs.
     */
    override fun onCleared() {
        driver.tokenStore.removeListener(listener)
        unregisterLifecycle()
        cancelPending()
    }
}
