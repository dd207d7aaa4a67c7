/*
 * Standalone suspend helpers that take every collaborator as a parameter and keep no state of
 * their own. They cover state-flow sharing, mutex-guarded blocks, worker foreground and constraint
 * hooks, session-checked repository calls, clipboard sending, file downloads, snackbars and a
 * seekable transition. Many of them check a session reference before or after a suspension point.
 * When the session has changed they stop without writing, or they throw SessionMismatchException,
 * so late results never reach a session that is no longer current.
 */
package app.flow

import android.content.ClipData
import android.content.Context
import android.net.Uri
import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.workers.ConstraintTrackingWorker
import com.pritabex.app.data.clipboard.ManualTransferE2eState
import com.pritabex.app.data.model.CancelDeviceJoinRequest
import com.pritabex.app.data.model.RemoteDeviceInfo
import com.pritabex.app.data.repository.DeviceApiRepository
import com.pritabex.app.data.repository.InboxTask
import com.pritabex.app.data.repository.LocalCopyRepository
import com.pritabex.app.data.repository.ManualOutboxRepository
import com.pritabex.app.data.repository.ManualTransferRepository
import com.pritabex.app.data.repository.OutboxObserver
import com.pritabex.app.data.repository.OutboxProgress
import com.pritabex.app.data.repository.OutboxTask
import com.pritabex.app.data.repository.OutboxWriter
import com.pritabex.app.data.repository.RepositoryCallback
import com.pritabex.app.data.repository.SecureShareImportMetadata
import com.pritabex.app.data.repository.SessionStateManager
import com.pritabex.app.data.repository.TransferIds
import com.pritabex.app.data.repository.TransferTask
import common.TaggedAction
import common.TaggedCallback
import core.CapturedClipboard
import core.CapturedClipboardBytes
import core.CapturedClipboardPayload
import app.clipboard3.Session
import app.clipboard3.SessionMismatchException
import core.SessionRef
import app.clipboard3.SessionStore
import core.friendlyMessage
import core.sessionRefOf
import devices.DevicesController
import app.ui.devices.DevicesViewModel
import home.CaptureClipboardTask
import home.ImportSecureShareTask
import home.MainViewModel
import home.PendingClipboard
import home.SessionLoadTask
import home.ViewModelTask
import home.localizeMessage
import io.sentry.k4_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.internal.NO_VALUE
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pairing.PairingViewModel
import remote.RemoteRequest
import remote.RemoteViewModel
import reporting.ReportEvent
import sync.DeviceEvent
import sync.SyncCoordinator
import transfer.DownloadNotice
import transfer.FileTransferRepository
import transfer.IncomingTransfer
import transfer.SaveDownloadTask
import transfer.Transfer
import transfer.TransferCallback
import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.cancellation.CancellationException

/**
 * Applies one SharingCommand to the shared flow. When launchSharing drives it through
 * collectLatest, each new command cancels the START collection that is still running, so STOP
 * needs no work of its own.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun <T> handleSharingCommand(
    command: SharingCommand,
    upstream: Flow<T>,
    shared: MutableStateFlow<T>,
    initialValue: Any?
) {
    when (command) {
        SharingCommand.START -> upstream.collect(shared)
        SharingCommand.STOP -> Unit
        SharingCommand.STOP_AND_RESET_REPLAY_CACHE -> {
            // NO_VALUE marks that no initial value was given, so the replay cache is cleared.
            // Otherwise the flow goes back to the initial value.
            if (initialValue === NO_VALUE) {
                shared.resetReplayCache()
            } else {
                // initialValue is typed Any? so the NO_VALUE marker can be passed in. Any other
                // value is taken to be a T, and the cast is unchecked.
                shared.tryEmit(initialValue as T)
            }
        }
    }
}

/**
 * Picks a start policy by identity, because Eagerly and Lazily are single shared objects.
 */
internal suspend fun <T> launchSharing(
    started: SharingStarted,
    upstream: Flow<T>,
    shared: MutableStateFlow<T>,
    initialValue: Any?
) {
    // Eagerly collects at once. Lazily waits for the first subscriber. Any other strategy turns
    // subscriber counts into commands, and distinctUntilChanged drops a repeated START so a
    // running collection is not restarted.
    when {
        started === SharingStarted.Eagerly -> upstream.collect(shared)
        started === SharingStarted.Lazily -> {
            // Wait for the first subscriber before collecting upstream
            shared.subscriptionCount.first { it > 0 }
            // Once started, this collection runs until cancelled, because nothing here watches the
            // subscriber count again.
            upstream.collect(shared)
        }
        else -> started.command(shared.subscriptionCount).distinctUntilChanged().collectLatest { command ->
            handleSharingCommand(command, upstream, shared, initialValue)
        }
    }
}

/**
 * Holds the lock until the block and every child it launches are done, because coroutineScope
 * returns only after all of its children finish. withLock releases the lock even when the block
 * throws.
 */
internal suspend fun runExclusively(
    mutex: Mutex,
    block: suspend CoroutineScope.() -> Unit
) {
    mutex.withLock {
        coroutineScope { block() }
    }
}

@Suppress("UNCHECKED_CAST")
internal suspend fun repeatOnMainThread(
    scope: CoroutineScope,
    lifecycle: androidx.lifecycle.p_2,
    state: androidx.lifecycle.o_2,
    block: suspend CoroutineScope.() -> Unit
) {
    // Main.immediate runs the block without a redispatch when the caller is already on the main
    // thread. The lifecycle, state, scope and block are all handed to the coroutine body that is
    // passed in.
    withContext(
        Dispatchers.Main.immediate,
        androidx.lifecycle.m0_2(lifecycle, state, scope, block, null) as suspend CoroutineScope.() -> Unit
    )
}

/**
 * Reads the worker's ForegroundInfo and logs the worker class name. It then passes the label
 * "setForegroundAsync" and a TaggedAction built from the updater, worker id, info and context to
 * s2.t.a, and returns what g4.a_2.c yields for that result.
 */
internal suspend fun launchForegroundUpdate(
    worker: ListenableWorker,
    workSpec: WorkSpec,
    foregroundUpdater: c3.p_2,
    context: Context
): Any? {
    // A null ForegroundInfo ends the call here with IllegalStateException, before any log or
    // update.
    val foregroundInfo = t2.f0.a(worker.foregroundInfoAsync, worker) as ForegroundInfo?
        ?: throw IllegalStateException(
            "Worker was marked important (${workSpec.workerClassName}) but did not provide ForegroundInfo",
        )
    s2.z.d().a(c3.o_2.a, "Updating notification for " + workSpec.workerClassName)
    val update = s2.t.a(
        foregroundUpdater.a.a,
        "setForegroundAsync",
        TaggedAction(1, foregroundUpdater, worker.id, foregroundInfo, context)
    )
    return g4.a_2.c(update)
}

internal suspend fun resetBackgroundState(
    sessionStateManager: SessionStateManager,
    backgroundSession: SessionRef?,
    sessionFlowSession: SessionRef,
    now: Long?
): Any? {
    // A null backgroundSession sets no limit. Otherwise it must equal sessionFlowSession, or the
    // reset is refused.
    if (backgroundSession != null && sessionFlowSession != backgroundSession) {
        throw SessionMismatchException()
    }

    return sessionStateManager.resetBackground(sessionFlowSession, now)
}

internal suspend fun refreshLocalCopies(
    session: SessionRef,
    response: Session,
    provider: LocalCopyRepository,
    name: String
): Any? {
    // The response is turned into a SessionRef and compared before refresh, so copies are never
    // refreshed from a response that belongs to another session.
    if (session != sessionRefOf(response)) {
        throw SessionMismatchException()
    }
    return provider.refresh(name, response)
}

/**
 * Writes the requests under filesDir/manual-outbox and narrows writeAll's result to Int. Example:
 * three requests and a thrown exception give 3.
 */
internal suspend fun runCachedDownload(
    cacheDownloadDelegate: ManualOutboxRepository,
    browseDownloadRequest: List<Any?>,
    resultPostOffice: OutboxObserver
): Int {
    // On failure every item is reported as pending
    return runCatching {
        val storage = File(cacheDownloadDelegate.context.filesDir, "manual-outbox")
        OutboxWriter.writeAll(
            storage,
            browseDownloadRequest,
            OutboxProgress(cacheDownloadDelegate, resultPostOffice, 5),
            OutboxTask(cacheDownloadDelegate, null, 4)
        ).toInt()
    }.getOrElse { browseDownloadRequest.size }
}

internal suspend fun refreshStateAfterTransfer(
    stateSyncManager: ManualTransferRepository,
    nextSessionId: String,
    target: File
): Any? {
    // The channel and its e2e state are obtained before the lock is requested. The lock key is
    // built per session id, so id "abc" gives "inbox:abc".
    val fileTransfer = stateSyncManager.openChannel()
    val e2eState: ManualTransferE2eState = stateSyncManager.loadE2eState(fileTransfer, false)
    val capabilityResultKey = "inbox:$nextSessionId"
    return stateSyncManager.withChannelLock(
        fileTransfer,
        capabilityResultKey,
        InboxTask(stateSyncManager, fileTransfer, nextSessionId, e2eState, target, null, 1)
    )
}

internal suspend fun cancelDeviceJoin(
    cancelJoin: suspend (String, CancelDeviceJoinRequest) -> Any?,
    sessionId: String,
    deviceId: String,
    joinRequestId: String
): Any? {
    // Only the session id loses its hyphens, so "12-34-ab" is sent as "1234ab". deviceId and
    // joinRequestId pass through unchanged.
    return cancelJoin(sessionId.replace("-", ""), CancelDeviceJoinRequest(deviceId, joinRequestId))
}

internal suspend fun trackConstraints(
    tracker: f3.b_2,
    workSpec: WorkSpec,
    stopReason: AtomicInteger,
    future: r4.a_2
) {
    // The reason is stored before the future is cancelled, so code that reacts to the cancellation
    // can already read it from stopReason.
    val reason = (e3.f_2.a(tracker, workSpec) as Number).toInt()
    stopReason.set(reason)
    future.cancel(true)
}

internal suspend fun runConstrainedWorker(
    worker: ConstraintTrackingWorker,
    delegate: ListenableWorker,
    tracker: f3.b_2,
    workSpec: WorkSpec
): Any? {
    // Forwards all four arguments unchanged and returns the result as is.
    return ConstraintTrackingWorker.d(worker, delegate, tracker, workSpec)
}

internal suspend fun showSnackbarIfAny(
    message: String?,
    snackbarHostState: SnackbarHostState,
    viewModel: MainViewModel,
    uiState: State<home.MainUiState>
) {
    // Nothing is shown for a null or blank message, or while the startup timeout or a blocking
    // dialog is on screen. errorMessage is then left untouched.
    if (message == null || message.isBlank() || uiState.value.startupFlowTimedOut || uiState.value.blockingDialogShown) {
        return
    }
    val localizedMessage = localizeMessage(message)
    // A blank localization falls back to the raw message.
    snackbarHostState.showSnackbar(message = localizedMessage.ifBlank { message })
    // showSnackbar suspends until the snackbar is dismissed, so errorMessage is cleared only
    // afterwards. A cancellation while it is showing skips the clear.
    viewModel.updateState(viewModel.uiState.value.copy(errorMessage = null))
}

@Suppress("UNCHECKED_CAST")
internal suspend fun importSecureShare(
    viewModel: MainViewModel,
    metadata: SecureShareImportMetadata
) {
    // The import runs on IO first. The session is checked only after it finishes, because the
    // session may change during the import.
    withContext(
        Dispatchers.IO,
        ImportSecureShareTask(viewModel, metadata, null) as suspend CoroutineScope.() -> Any?
    )
    // With no active session, or one that is no longer current, the import list is not reloaded.
    val session = viewModel.sessionRepository.activeSessionRef() ?: return
    if (!viewModel.isCurrentSession(session)) {
        return
    }
    val imports = withContext(
        Dispatchers.IO,
        androidx.lifecycle.q_2(viewModel, null, 6) as suspend CoroutineScope.() -> List<Any?>
    )
    // The state is read after the reload, so changes made meanwhile are kept.
    val state = viewModel.uiState.value
    viewModel.updateState(state.copy(secureShareImports = imports))
}

/**
 * Captures the clipboard on IO and sends it right away when no confirmation is needed. Otherwise
 * it parks the payload for confirmation. isSendingClipboard is always cleared for the session that
 * is still current, whatever the outcome.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun sendClipboard(
    viewModel: MainViewModel,
    session: SessionRef,
    context: Context,
    clipData: ClipData?
) {
    try {
        // Checking before the capture avoids reading the clipboard for a session that has already
        // been left.
        if (!viewModel.isCurrentSession(session)) {
            return
        }
        val result = withContext(
            Dispatchers.IO,
            CaptureClipboardTask(context, clipData, null, 1) as suspend CoroutineScope.() -> Result<CapturedClipboard>
        )
        // A second check is needed because the session may change during the IO capture.
        if (!viewModel.isCurrentSession(session)) {
            // The session changed meanwhile: release whatever was captured
            val discarded = result.getOrNull()
            (discarded as? CapturedClipboardBytes)?.bytes?.fill(0)
            (discarded as? CapturedClipboardPayload)?.payload?.close()
            return
        }
        result.fold(
            onSuccess = { captured ->
                when (captured) {
                    is CapturedClipboardBytes -> viewModel.sendClipboardBytes(captured.bytes)
                    is CapturedClipboardPayload -> {
                        // Only a payload that needs no confirmation and is not sensitive is sent
                        // at once. use closes the payload after its content is handed over.
                        if (!captured.payload.needsConfirmation() && !captured.isSensitive) {
                            captured.payload.use { viewModel.sendClipboardContent(it.content) }
                        } else {
                            // The payload, its session and a new transfer id are stored together
                            // so the later confirmation can send it under that id.
                            viewModel.pendingClipboardSession = session
                            viewModel.setPendingClipboard(PendingClipboard(captured.payload))
                            val transferId = MainViewModel.newTransferId()
                            // Sensitive captures get a marked transfer id, and the UI state
                            // records the sensitivity for the confirmation prompt.
                            viewModel.pendingTransferId =
                                if (captured.isSensitive) TransferIds.markSensitive(transferId) else transferId
                            viewModel.requestClipboardConfirmation()
                            viewModel.updateState(viewModel.uiState.value.copy(clipboardSensitive = captured.isSensitive))
                        }
                    }
                }
            },
            onFailure = { error ->
                val nothingToSend = clipData == null || clipData.itemCount == 0
                val message = if (nothingToSend) {
                    "[clipboard_nothing_to_send]"
                } else {
                    "Clipboard format could not be captured safely. Copy a supported selection and try again. [clipboard_capture_failed]"
                }
                if (!nothingToSend) {
                    // Only real capture failures are reported, not an empty clipboard. Any
                    // exception thrown while reporting is swallowed so the user still sees the
                    // message.
                    try {
                        k4_2.j(com.google.firebase.messaging.k0_2(error, 4))
                    } catch (_: Exception) {
                    }
                }
                viewModel.reportClipboardError(message)
                viewModel.updateState(viewModel.uiState.value.copy(clipboardActionError = message))
            }
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not shown as a clipboard read failure.
        throw e
    } catch (e: Exception) {
        // The error is written only while this session is still current.
        if (viewModel.isCurrentSession(session)) {
            viewModel.updateState(
                viewModel.uiState.value.copy(
                    errorMessage = "Could not read the clipboard. Copy the item again and retry. [clipboard_read_failed]",
                    clipboardActionError = "Could not read the clipboard. Copy the item again and retry. [clipboard_read_failed]"
                )
            )
        }
    } finally {
        // Runs on success, failure and cancellation alike, so the sending flag cannot stay set for
        // the current session.
        if (viewModel.isCurrentSession(session)) {
            viewModel.updateState(viewModel.uiState.value.copy(isSendingClipboard = false))
        }
    }
}

@Suppress("UNCHECKED_CAST")
internal suspend fun loadHomeData(
    scope: CoroutineScope,
    viewModel: MainViewModel,
    session: SessionRef
): Triple<Any?, Any?, Any?> {
    // All three async blocks start before any await, so they run at the same time in scope. An
    // exception from any of them is rethrown by its await, in the order session, view model,
    // extra.
    val sessionData = scope.async(block = SessionLoadTask(viewModel, session, null, 1) as suspend CoroutineScope.() -> Any?)
    val viewModelData = scope.async(block = ViewModelTask(viewModel, null, 2) as suspend CoroutineScope.() -> Any?)
    val extraData = scope.async(block = b8.e_2(viewModel, null) as suspend CoroutineScope.() -> Any?)
    return Triple(sessionData.await(), viewModelData.await(), extraData.await())
}

/**
 * With an indefinite duration this returns only when the action is pressed or the snackbar is
 * dismissed. The SnackbarResult tells the caller which one happened.
 */
internal suspend fun launchStartupNotice(
    snackbarHostState1: SnackbarHostState,
    messageFormatter: State<(Any?) -> String>,
    value: Any?,
    actionLabel: String
): SnackbarResult {
    return snackbarHostState1.showSnackbar(
        message = messageFormatter.value(value),
        actionLabel = actionLabel,
        duration = SnackbarDuration.Indefinite
    )
}

internal suspend fun showPairingMessage(
    messageState: State<String?>,
    snackbarHostState: SnackbarHostState,
    viewModel: PairingViewModel
) {
    // Null means nothing to show. friendlyMessage returning null falls back to the raw text.
    val value = messageState.value ?: return
    snackbarHostState.showSnackbar(message = friendlyMessage(value) ?: value)
    // The message is cleared only after the snackbar is done.
    viewModel.message.value = null
}

internal suspend fun showDevicesMessage(
    messageState: State<String?>,
    snackbarHostState: SnackbarHostState,
    viewModel: DevicesViewModel
) {
    // Same pattern as the pairing message: it shows the friendly text or the raw text, then clears
    // the message after dismissal.
    val value = messageState.value ?: return
    snackbarHostState.showSnackbar(message = friendlyMessage(value) ?: value)
    viewModel.message.value = null
}

internal suspend fun logTransferError(
    fileTransferRepo: FileTransferRepository,
    transfer: Transfer,
    message: String,
    logCategory: SessionRef
) {
    // finishTransfer sits in finally, so it runs even when runTransfer throws or is cancelled.
    try {
        val entry = TransferTask(fileTransferRepo, message, logCategory, transfer, null, 7)
        fileTransferRepo.runTransfer(transfer, entry)
    } finally {
        fileTransferRepo.finishTransfer(transfer, TransferCallback(fileTransferRepo, 15))
    }
}

@Suppress("UNCHECKED_CAST")
internal suspend fun downloadIncomingFile(
    fileTransferRepo: FileTransferRepository,
    transferModel: IncomingTransfer,
    applicationContext: Context,
    outUri: Uri
) {
    val session = transferModel.session
    val sessionStore = fileTransferRepo.sessionStore
    try {
        // A null download result returns at once, with no save and no notice.
        sessionStore.markDownloading(session)
        val result = fileTransferRepo.localCopies.download(transferModel.id, session) ?: return
        // The download result is written to outUri on IO, and the session is updated with the
        // first notice only after that write completes.
        withContext(
            Dispatchers.IO,
            SaveDownloadTask(fileTransferRepo, transferModel, applicationContext, outUri, result, null, 0)
                as suspend CoroutineScope.() -> Any?
        )
        sessionStore.update(session, DownloadNotice(fileTransferRepo, applicationContext, 1))
    } catch (e: CancellationException) {
        // Cancellation is rethrown, so only real failures are reported and noticed.
        throw e
    } catch (e: Exception) {
        // When the session has been removed from the store, the failure is neither reported nor
        // shown.
        if (sessionStore.find(session) != null) {
            k4_2.j(ReportEvent(3))
            sessionStore.update(session, DownloadNotice(fileTransferRepo, applicationContext, 2))
        }
    }
}

internal suspend fun connectRemoteDevice(
    viewModel: RemoteViewModel,
    device: RemoteDeviceInfo,
    controller: DevicesController,
    request: RemoteRequest
) {
    // Only the device id is passed directly. The repository, controller, view model, device and
    // request reach the link manager inside the callback objects.
    viewModel.linkManager.connect(
        device.deviceId,
        RepositoryCallback(viewModel.repository, 26),
        TaggedAction(19, controller, viewModel, device, request),
        TaggedCallback(controller, 29)
    )
}

internal suspend fun sendDeviceRequest(
    viewModel: app.ui.sharedfolder.BrowseViewModel,
    session: Session,
    apiService: DeviceApiRepository
) {
    // A failure to mark the device as seen is ignored, so acceptBrowseRoot still runs.
    runCatching {
        // Instant.toString gives an ISO-8601 UTC timestamp.
        val now = Instant.now().toString()
        apiService.markSeen(now)
    }
    acceptBrowseRoot(viewModel, session)
}

internal suspend fun acceptBrowseRoot(
    viewModel: app.ui.sharedfolder.BrowseViewModel,
    session: Session
) {
    // The root URI is applied only while this session is still the view model's current one.
    if (viewModel.currentSession() == session) {
        val uiState = viewModel.uiState
        uiState.value = uiState.value.copy(rootUri = viewModel.repository.rootUri(session.id))
    }
}

internal suspend fun withActiveSession(
    coordinator: SyncCoordinator,
    block: suspend (Session) -> Unit
) {
    val environment = coordinator.environment
    val sessionStore: SessionStore = environment.sessionStore
    // The stored active session is reused while the store can still find it. Otherwise a new
    // session is created, and it is registered as active before block runs.
    val session = coordinator.activeSession?.let { sessionStore.find(it) } ?: sessionStore.create()
    coordinator.activeSession = session
    environment.tracker.setActive(session, false)
    block(session)
}

internal suspend fun syncDeviceForSession(
    session: Session,
    coordinator: SyncCoordinator,
    event: DeviceEvent,
    devices: List<Any?>
) {
    // Only the event's device is passed on, together with the session and the device list.
    coordinator.syncDevice(session, event.device, devices)
}

internal suspend fun animateToEntry(
    scope: CoroutineScope,
    transitionState: SeekableTransitionState<r1.i_2>,
    entry: r1.i_2,
    transition: Transition<r1.i_2>
) {
    // If the state is not at the entry, it animates there. If it already is, the seek fraction is
    // animated back to zero instead.
    if (transitionState.currentState != entry) {
        transitionState.animateTo(entry)
    } else {
        // Already at the target: animate the seek fraction back to zero
        val totalDuration = transition.totalDurationNanos / 1000000
        animate(
            transitionState.fraction,
            0f,
            animationSpec = tween((transitionState.fraction * totalDuration).toInt()),
            block = s1.y_2(scope, transitionState, entry)
        )
    }
}

internal suspend fun notifyEmailVerified(
    refreshAccount: suspend () -> Boolean,
    sharedPrefsRepo: SessionStore,
    pendingVerifications: MutableIntState,
    showEmailVerifiedDialog: MutableState<Boolean>
) {
    // When the counter is zero or below, the account is not refreshed. The counter is only read
    // here, never changed.
    if (pendingVerifications.intValue <= 0) {
        return
    }
    // A false refresh leaves the dialog state unchanged. A true one shows the dialog only if the
    // stored email_verified flag is true, and false is the default.
    if (refreshAccount()) {
        showEmailVerifiedDialog.value = sharedPrefsRepo.preferences().getBoolean("email_verified", false)
    }
}
