// Cases 0, 1, 4, 6, 8-10, 12 and 18 of LambdaSwitch.invoke (with the imports the remaining cases do not use): nothing in the app
// constructs LambdaSwitch with these kind numbers. Kept as they stand, out of the build.
package app.clipboard2

import androidx.lifecycle.viewModelScope
import app.ui.clipboard.ClipboardDialog
import app.ui.clipboard.ClipboardUiState
import app.ui.clipboard.ClipboardViewModel
import com.pritabex.app.data.repository.ClipboardNotice
import com.pritabex.app.data.repository.ClipboardPayload
import com.pritabex.app.data.repository.ContextLambda
import com.pritabex.app.data.repository.RepositoryLambda
import com.pritabex.app.service.NotificationActionWorker
import common.CapturedLambda
import formatting.describePayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import app.clipboard3.ClipboardSessionIdentity
import com.pritabex.app.service.ShareReceiverActivity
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
