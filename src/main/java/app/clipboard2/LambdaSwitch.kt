package app.clipboard2

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.viewModelScope
import app.ui.clipboard.ClipboardDialog
import app.ui.clipboard.ClipboardUiState
import app.ui.clipboard.ClipboardViewModel
import app.ui.contacts.ContactsViewModel
import app.ui.devices.DevicesViewModel
import app.ui.files.FilesViewModel
import app.ui.files.FileUiOperation
import app.ui.files.FilesViewModelAction
import app.ui.files.ShareLinkHandoff
import app.ui.files.getDialogVisible
import com.foldpair.app.R
import com.pritabex.app.data.api.dto.CreateContactInviteResponseDto
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.model.PendingJoinRequest
import com.pritabex.app.data.model.ShareLinkSummary
import com.pritabex.app.data.repository.ClipboardNotice
import com.pritabex.app.data.repository.ClipboardPayload
import com.pritabex.app.data.repository.ContextLambda
import com.pritabex.app.data.repository.RepositoryLambda
import com.pritabex.app.data.repository.SecureShareImportMetadata
import com.pritabex.app.service.NotificationActionWorker
import com.pritabex.app.service.ShareReceiverActivity
import com.pritabex.app.service.SyncForegroundService
import com.pritabex.app.service.SyncWorker
import common.CapturedLambda
import formatting.describePayload
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import app.clipboard3.ClipboardSessionIdentity

/**
 * A callback without parameters whose behaviour is selected by [caseIndex];
 * [receiver] and [argument] are the values it works on.
 */
class LambdaSwitch(
    val caseIndex: Int,
    val receiver: Any?,
    val argument: Any?
) : () -> Any? {
    /**
     * Each case casts receiver and argument to the types it expects, so a mismatched pair fails
     * with ClassCastException only when invoked, not when constructed.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // Any index outside 0 to 28, negatives included, falls to the last branch and is read as a
        // FilesViewModel with a Result.
        return when (caseIndex) {
            0 -> {
                val worker = receiver as NotificationActionWorker
                val id = argument as String
                worker.actionRepository.handleAction(id)
                Unit
            }
            1 -> {
                val activity = receiver as ShareReceiverActivity
                val metadata = argument as SecureShareImportMetadata
                activity.secureShareImportStore.save(metadata)
            }
            2 -> {
                val device = receiver as CachedDevice?
                val onDevice = argument as (CachedDevice) -> Unit
                // A null device skips the callback, and the result is Unit either way.
                if (device != null) {
                    onDevice(device)
                }
                Unit
            }
            3 -> (receiver as SyncForegroundService).withRuntimeState(argument as () -> Any?)
            4 -> {
                val worker = receiver as SyncWorker
                val owner = argument as ClipboardSessionIdentity
                val repository = worker.syncRepository
                var count = 0
                // A stale owner uploads nothing and the count stays 0.
                if (repository.session.isCurrentIdentity(owner)) {
                    val offers = repository.offersState.value as List<Any?>
                    // At most five distinct candidates taken from the owner's offers.
                    val candidates = offers.asSequence()
                        .filter(CapturedLambda(owner, 7) as (Any?) -> Boolean)
                        .map(RepositoryLambda(1) as (Any?) -> Any?)
                        .filter(RepositoryLambda(2) as (Any?) -> Boolean)
                        .distinct()
                        .take(5)
                        .map(RepositoryLambda(3) as (Any?) -> UploadCandidate)
                        .toList()
                    // Counts only uploads that returned true. For example, five candidates with
                    // three accepted gives 3.
                    count = candidates.count { candidate -> repository.uploader.upload(owner, candidate) }
                }
                count
            }
            5 -> {
                val context = receiver as CoroutineContext
                val worker = argument as SyncWorker
                // A cancelled context throws here, so neither preference is written after
                // cancellation.
                context.ensureActive()
                val settingsStore = worker.tokenStore
                val currentTimeMillis = System.currentTimeMillis()
                // These are two separate edits, each applied asynchronously. A reader between them
                // can see the new time together with the previous success flag.
                settingsStore.preferences().edit().putLong("last_background_delivery_at", currentTimeMillis).apply()
                // The flag is reset to false on every run, whatever its earlier value.
                settingsStore.preferences().edit().putBoolean("last_background_delivery_succeeded", false).apply()
                Unit
            }
            6 -> {
                val dialog = receiver as ClipboardDialog
                val dialogState = argument as MutableState<ClipboardDialog?>
                // Clears only when this dialog is still the one shown, so dismissing a replaced
                // dialog leaves the newer one open.
                if (dialogState.value == dialog) {
                    dialogState.value = null
                }
                Unit
            }
            7 -> {
                (receiver as ActivityResultLauncher<String>).launch("foldpair-" + (argument as ClipboardRecentEvent).id + ".png")
                Unit
            }
            8 -> {
                val viewModel = receiver as ClipboardViewModel
                val payload = argument as ClipboardPayload
                val text = describePayload(viewModel.context, payload)
                viewModel.setState(viewModel.uiState.value.copy(previewText = text, statusMessage = text))
                Unit
            }
            9 -> {
                val viewModel = receiver as ClipboardViewModel
                val notice = argument as ClipboardNotice
                viewModel.setState(
                    viewModel.uiState.value.copy(
                        noticeVisible = true,
                        noticeTitle = notice.title,
                        noticeDetail = notice.detail
                    )
                )
                Unit
            }
            10 -> {
                val viewModel = receiver as ClipboardViewModel
                val state = argument as ClipboardUiState
                val job = viewModel.viewModelScope.coroutineContext[Job]
                val activeRefresh = viewModel.activeRefresh
                // Refreshing is true only while the scope's job is active and a refresh for the
                // current owner is in progress.
                val refreshing = job != null && job.isActive && activeRefresh != null &&
                    viewModel.isCurrentOwner(activeRefresh.owner)
                // The saved snapshot only applies while the scope is active and it belongs to the current owner.
                var restored = viewModel.restoredSnapshot
                if (restored == null || viewModel.viewModelScope.coroutineContext[Job]?.isActive != true ||
                    !viewModel.isCurrentOwner(restored.owner)
                ) {
                    restored = null
                }
                val snapshot = restored?.state
                // With no usable snapshot, every session field resets to empty, null or false, so
                // data from another owner is never shown.
                viewModel.uiState.value = state.copy(
                    isRefreshing = refreshing,
                    owner = restored?.owner,
                    recentEvents = snapshot?.recentEvents ?: emptyList(),
                    pinnedEvents = snapshot?.pinnedEvents ?: emptyList(),
                    latest = snapshot?.latest,
                    latestUpdatedAt = snapshot?.latestUpdatedAt,
                    isExpanded = snapshot?.isExpanded ?: false,
                    selectedEvent = snapshot?.selectedEvent,
                    ownerDevices = snapshot?.ownerDevices ?: emptyList(),
                    selectedDeviceId = snapshot?.selectedDeviceId
                )
                Unit
            }
            11 -> {
                (receiver as (Any?) -> Unit)((argument as MutableState<*>).value)
                Unit
            }
            12 -> {
                val context = receiver as Context
                val importIds = listOf((argument as SecureShareImportMetadata).importId)
                val intent = Intent(context, ShareReceiverActivity::class.java)
                intent.action = "com.pritabex.app.action.REVIEW_SECURE_IMPORTS"
                // The intent always carries a one-element list holding this import's ID.
                intent.putStringArrayListExtra("com.pritabex.app.extra.SECURE_SHARE_IMPORT_IDS", ArrayList(importIds))
                context.startActivity(intent)
                Unit
            }
            13 -> {
                (receiver as (SecureShareImportMetadata) -> Unit)(argument as SecureShareImportMetadata)
                Unit
            }
            14 -> {
                val viewModel = receiver as ContactsViewModel
                (argument as MutableState<Any?>).value = null
                viewModel.reload()
                Unit
            }
            15 -> {
                val clipboard = receiver as ClipboardManager
                val invite = argument as CreateContactInviteResponseDto
                clipboard.setText(AnnotatedString(invite.joinUrl))
                Unit
            }
            16 -> {
                val context = receiver as Context
                val invite = argument as CreateContactInviteResponseDto
                val intent = Intent("android.intent.action.SEND")
                intent.type = "text/plain"
                intent.putExtra("android.intent.extra.TEXT", invite.joinUrl)
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.contacts_share_invite)))
                Unit
            }
            17 -> {
                val clipboard = receiver as ClipboardManager
                val text = argument as String
                clipboard.setText(AnnotatedString(text))
                Unit
            }
            18 -> {
                val viewModel = receiver as DevicesViewModel
                val context = argument as Context
                val copy = ContextLambda(context, 6)
                val pending = viewModel.pendingLink
                // Nothing happens without a pending link. A delivery that returns false clears
                // both the field and the observable state, while true keeps the link.
                if (pending != null && !viewModel.repository.deliverLink(pending, CapturedLambda(copy, 27))) {
                    viewModel.pendingLink = null
                    viewModel.pendingLinkState.value = null
                }
                Unit
            }
            19 -> {
                val request = receiver as PendingJoinRequest
                (argument as MutableState<PendingJoinRequest?>).value = request
                Unit
            }
            20 -> {
                val viewModel = receiver as DevicesViewModel
                val request = argument as PendingJoinRequest
                // Only one approval runs at a time: approveJoinRequest sets the pending request id
                // before launching, so a second call before the coroutine starts is also ignored.
                viewModel.approveJoinRequest(request, false)
                Unit
            }
            // Case 21 (PostHog's session-id listener call) stands in serializers/SerializerUtilsKt.kt.
            22 -> {
                val viewModel = receiver as FilesViewModel
                // The locked action runs only while the dialog is not visible.
                if (!getDialogVisible(argument as State<Boolean>)) {
                    viewModel.tokenStore.runLocked(FilesViewModelAction(viewModel, 7))
                }
                Unit
            }
            23 -> {
                val viewModel = receiver as FilesViewModel
                val expected = argument as ShareLinkHandoff
                // Clears the handoff only if it is still the expected one, so a newer handoff set
                // meanwhile survives.
                viewModel.shareLinkHandoff.compareAndSet(expected, null)
                Unit
            }
            24 -> {
                val viewModel = receiver as FilesViewModel
                val dialogVisible = argument as MutableState<Boolean>
                // The dialog closes first on every path, including the not-signed-in one.
                dialogVisible.value = false
                // checkSetup reports the not-signed-in and still-checking cases itself, and
                // otherwise starts a new check.
                viewModel.checkSetup()
                Unit
            }
            25 -> {
                (receiver as (String) -> Unit)(argument as String)
                Unit
            }
            26 -> {
                (receiver as (Any?) -> Unit)((argument as ShareLinkSummary).id)
                Unit
            }
            27 -> {
                val viewModel = receiver as FilesViewModel
                val operation = argument as FileUiOperation
                // Returns a Boolean that is true only when this operation's token is the one
                // recorded for its key, so an older operation on the same key gets false.
                viewModel.isOperationCurrent(operation)
            }
            28 -> {
                val viewModel = receiver as FilesViewModel
                val error = argument as Throwable
                // A null exception message falls back to the paused-repair string.
                val message = error.message ?: viewModel.appContext.getString(R.string.files_repair_paused)
                viewModel.setMessage(message)
                Unit
            }
            else -> {
                val viewModel = receiver as FilesViewModel
                val result = argument as Result<Nothing>
                val shareLinks = viewModel._shareLinks
                val current = shareLinks.value
                // A failed result keeps the current share links unchanged.
                shareLinks.value = result.getOrDefault(current)
                Unit
            }
        }
    }
}
