// Cases of ActionLambda that nothing in the app constructs; their owners hold the logic; kept as they stand, out of the build.
package app.clipboard

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.ensureActive
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.BasicTooltipState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.layout.LazyLayoutMeasureScope
import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.pritabex.app.MainActivity
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.model.RemoteDeviceInfo
import com.pritabex.app.data.repository.ManualTransferCoroutine
import com.pritabex.app.data.repository.FileNames
import com.pritabex.app.data.repository.FolderFailureReason
import com.pritabex.app.data.repository.ChecksumFunction
import com.pritabex.app.data.repository.StreamOpener
import com.pritabex.app.data.repository.RefusedOutcome
import app.ui.clipboard.ClipboardDisposableEffect
import app.ui.clipboard.ClipboardViewModel
import app.clipboard2.ItemActionDispatcher
import app.ui.clipboard.RecentSelection
import app.ui.clipboard.ResetClipboardStateAction
import app.ui.common.ComposeBuilderLambda
import app.ui.common.RemoteLookupLambda
import app.ui.files.FilesViewModel
import app.ui.files.IncomingFileAction
import app.auth.FieldSelector as KeySelector
import app.clipboard2.DeviceListItemRenderer
import app.clipboard2.ListItemGetter as ItemContentTypeLambda
import app.clipboard2.ItemActionDispatcher as ItemKeyLambda
import app.ui.main.MainScreenState
import app.ui.remotefiles.CacheFile
import app.ui.remotefiles.ComposableSingletons
import app.ui.remotefiles.RemoteBrowseViewModel
import app.ui.remotefiles.RemoteErrorMessages
import app.ui.remotefiles.RemoteFileDownloader
import app.ui.remotefiles.RequestToken
import app.ui.remotefiles.ResultMessageMapper
import app.ui.remotefiles.SnackbarEffect
import app.ui.savedclips.SavedClipsViewModel
import app.ui.savedclips.SavedClipsUiState
import app.ui.sharedfolder.SharedFolderBrowserUi
import app.ui.sharedfolder.SharedFolderListingState
import app.ui.sharedfolder.RemoteMessage
import app.ui.sharedfolder.BrowserError
import kotlin.jvm.internal.Ref

        /**
         * For the device list, the list goes into owner and the name into value, matching the
         * casts in kind 7.
         */
        constructor(
            senderName: String,
            devices: List<*>,
            onRequest: (Any?) -> Any?,
        ) : this(devices, senderName, onRequest, 7)
                0 -> {
                    val store = owner as ClipboardKeySetStore
                    val deviceId = value as String
                    val pubkey = extra as String
                    val encoded = p1 as String
                    val scopes = ClipboardKeySetStore.disabledScopes
                    // Without the preferences nothing is written and nothing is marked. The caller
                    // gets the exception instead of false.
                    val prefs = store.openPreferences().getOrNull()
                        ?: throw IllegalStateException("Protected custody unavailable")
                    val scope = store.importScope + ClipboardKeySetStore.digestScope(deviceId, pubkey)
                    // A failed or throwing commit marks the scope so it is not trusted later.
                    val committed = try {
                        prefs.edit().putString("${ClipboardKeySetStore.digestScope(deviceId, pubkey)}record_v3", encoded).commit()
                    } catch (e: Throwable) {
                        scopes.add(scope)
                        throw e
                    }
                    // A commit that returns false marks the scope the same way a throwing one
                    // does. Only a true result leaves it unmarked.
                    if (!committed) scopes.add(scope)
                    return committed
                }
                7 -> {
                    val devices = owner as List<*>
                    val onRequest = extra as (Any?) -> Any?
                    val senderName = value as String
                    val scope = p1 as LazyListScope
                    // Row keys come from keyOf over the same list that is measured, so the count
                    // and the keys always describe one snapshot of devices.
                    val keyOf = ChecksumFunction(26)
                    scope.items(
                        devices.size,
                        ItemKeyLambda(0, keyOf, devices),
                        ItemContentTypeLambda(devices, 0),
                        composableLambdaInstance(
                            802480018, true,
                            DeviceListItemRenderer(devices, onRequest, senderName, 0)
                        )
                    )
                    return Unit
                }
                8 -> {
                    val vm = owner as ClipboardViewModel
                    val onClipboard = value as (Any?) -> Any?
                    val receivedStore = extra as MutableState<Any?>
                    val selected = p1 as RecentSelection
                    val event: ClipboardRecentEvent = selected.event
                    vm.applyRecent(
                        selected.id,
                        ItemActionDispatcher(event, onClipboard, receivedStore, vm, selected, 0)
                    )
                    return Unit
                }
                9 -> {
                    val lifecycleOwner = owner as androidx.lifecycle.w_2
                    val vm = value as FilesViewModel
                    val context = extra as Context
                    // The observer is registered as soon as this runs. The returned effect is
                    // handed the same owner and observer instance.
                    val observer = androidx.core.view.n_2(2, vm, context)
                    lifecycleOwner.lifecycle.a(observer)
                    return ClipboardDisposableEffect(3, lifecycleOwner, observer)
                }
                10 -> {
                    val vm = owner as FilesViewModel
                    val ctx = value as Context
                    val pending = extra as MutableState<IncomingFileAction?>
                    val uri = p1 as Uri?
                    val action = pending.value
                    // The pending action is cleared before the Uri is checked. A cancelled pick
                    // (null Uri) therefore drops it too, and each action is used at most once.
                    pending.value = null
                    if (uri != null && action != null) {
                        // The launched work keeps the application context, which outlives the
                        // activity that delivered the result.
                        val applicationContext = ctx.applicationContext
                        vm.viewModelScope.launch(block = a8.s0_2(
                            vm,
                            action,
                            applicationContext,
                            uri,
                            null,
                            20
                        ))
                    }
                    return Unit
                }
                11 -> {
                    val vm = owner as FilesViewModel
                    val launcher = value as e.l_2
                    val pending = extra as MutableState<IncomingFileAction?>
                    val selected = p1 as CachedFile
                    val upload = vm.actionFor(selected.id, selected.ownerScope)
                    pending.value = upload
                    // The picker opens only when the view model produced an action. If the file
                    // has no original name, "file" is suggested.
                    if (pending.value != null) {
                        launcher.a(selected.originalFileName ?: "file")
                    }
                    return Unit
                }
                12 -> {
                    val scope = owner as CoroutineScope
                    val host = value as SnackbarHostState
                    val ctx = extra as Context
                    val msg = p1 as String
                    scope.launch(block = SnackbarEffect(host, ctx, msg, null, 0))
                    return Unit
                }
                13 -> {
                    val items = owner as State<List<*>>
                    val browse = value as RemoteBrowseViewModel
                    val current = extra as CacheFile
                    val scope = p1 as LazyListScope
                    // The header is emitted before the rows, so it always stays first in the list.
                    scope.item(null, null, ComposableSingletons.headerItem)
                    val list = items.value
                    // Rows are built from the list read from the State at this call. They are not
                    // re-read while the items are being added.
                    val keyOf = KeySelector(4)
                    scope.items(
                        list.size,
                        ItemKeyLambda(11, keyOf, list),
                        ItemContentTypeLambda(list, 12),
                        composableLambdaInstance(
                            802480018,
                            true,
                            DeviceListItemRenderer(list, browse, current, 1)
                        )
                    )
                    return Unit
                }
                14 -> {
                    val vm = owner as RemoteBrowseViewModel
                    val current = value as CacheFile
                    val onError = extra as (Any?) -> Any?
                    val entry = p1 as BrowseEntry
                    val tok = current.token
                    val onSaved = androidx.compose.runtime.snapshots.b_2(onError, 2)
                    val download = RemoteFileDownloader(vm, entry, onSaved, onError, null)
                    // The download is started from inside the store transaction, together with the
                    // token that was current when this ran.
                    vm.store.transact(
                        ItemActionDispatcher(
                            vm,
                            tok,
                            entry,
                            download,
                            onError
                        )
                    )
                    return Unit
                }
                15 -> {
                    val release = owner as ResetClipboardStateAction
                    val token = value as RequestToken?
                    val vm = extra as RemoteBrowseViewModel
                    val mac = p1 as String?
                    release.invoke()
                    // The release above has already run, so a missing address or token still
                    // releases. Connect runs only when the lookup finds a paired device.
                    if (mac != null && token != null) {
                        val paired = vm.store.transact(RemoteLookupLambda(vm, token, mac, 17)) as RemoteDeviceInfo?
                        if (paired != null) {
                            vm.connect(paired, token)
                        }
                    }
                    return Unit
                }
                16 -> {
                    val state = owner as State<SavedClipsUiState>
                    val clipsVm = value as SavedClipsViewModel
                    val context = extra as Context
                    val scope = p1 as LazyListScope
                    val clips = state.value.clips
                    val keyOf = KeySelector(5)
                    scope.items(
                        clips.size,
                        ItemKeyLambda(12, keyOf, clips),
                        ItemContentTypeLambda(clips, 13),
                        composableLambdaInstance(
                            802480018, true,
                            ComposeBuilderLambda(
                                1,
                                clips,
                                clipsVm,
                                context,
                                state
                            )
                        )
                    )
                    return Unit
                }
                18 -> {
                    val toast = owner as (Any?) -> Any?
                    val ctx = value as Context
                    val visible = extra as MutableState<Boolean>
                    val err = p1 as BrowserError
                    // When the browser is not visible, errors are dropped and no toast is shown.
                    if (SharedFolderBrowserUi.isVisible(visible)) {
                        val message = when (err) {
                            BrowserError.SessionChanged -> ctx.getString(com.foldpair.app.R.string.sf_session_changed)
                            BrowserError.SessionExpired -> ctx.getString(com.foldpair.app.R.string.sf_session_expired)
                            is RemoteMessage -> RemoteErrorMessages.resolveErrorMessage(
                                ctx,
                                err.message
                            )
                            else -> throw NoWhenBranchMatchedException()
                        }
                        toast.invoke(message)
                    }
                    return Unit
                }
                19 -> {
                    val context = owner as Context
                    val browseVm = value as BrowseViewModel
                    val onMessage = extra as (Any?) -> Any?
                    val picked = p1 as Uri?
                    val uri = picked ?: return Unit
                    val resolver = context.contentResolver
                    // The provider's display name is tried first. A failing or empty query falls
                    // back to the last path segment. If both are missing, the label becomes "".
                    val displayName = try {
                        resolver.query(
                            uri,
                            arrayOf("_display_name"),
                            null,
                            null,
                            null
                        )?.use { if (it.moveToFirst()) it.getString(0) else null }
                    } catch (e: Throwable) {
                        null
                    } ?: uri.lastPathSegment?.substringAfterLast('/')
                    val openStream = StreamOpener(resolver, uri, 4)
                    val finish = ResultMessageMapper(onMessage, context, 4)
                    // Uploads are only started from a loaded folder listing, and never while an
                    // earlier upload job is still active.
                    val browseState = browseVm.listing.value as? SharedFolderListingState
                        ?: return Unit
                    val currentUpload = browseVm.uploadJob
                    if (currentUpload != null && currentUpload.isActive) return Unit
                    // With no breadcrumbs, the target falls back to "0".
                    val parentTarget = browseState.crumbs.lastOrNull()?.path ?: "0"
                    val label = displayName?.trim().orEmpty()
                    val existingNames = browseState.entries.map { it.name }
                    // The name is made unique against the current entries before validation. An
                    // invalid result is reported through finish and starts no job.
                    if (FileNames.resolve(parentTarget, FileNames.uniqueName(label, existingNames)) == null) {
                        finish.invoke(RefusedOutcome(FolderFailureReason.InvalidName, null))
                        return Unit
                    }
                    // The session token is captured before launch, so the job works against the
                    // session that was current when the file was picked.
                    val upstream = browseVm.sessionToken
                    // The uploading flag is set before the job is assigned, so it is already true
                    // when the coroutine starts.
                    browseVm.uploading.value = true
                    browseVm.uploadJob = browseVm.viewModelScope.launch(
                        browseVm.dispatcher,
                        block =
                        ManualTransferCoroutine(
                            browseVm,
                            browseState,
                            upstream,
                            parentTarget,
                            label,
                            existingNames,
                            finish,
                            openStream,
                            null
                        ),
                    )
                    return Unit
                }
                else -> {
                    val activity = owner as MainActivity
                    val pendingCode = value as MutableState<String>
                    val shownState = extra as MutableState<Boolean>
                    val code = p1 as String
                    // The code is stored before the intent is consumed, so it is kept even though
                    // the intent no longer carries it.
                    pendingCode.value = code
                    activity.consumeDeepLinkFromActivityIntent()
                    MainScreenState.setShown(shownState, false)
                    return Unit
                }
