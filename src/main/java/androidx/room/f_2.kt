/*
 * Loads data for two view models' actions and writes the results back into their state.
 * loadRecipients runs a load on the IO dispatcher, drops the result if the session or payload
 * changed meanwhile, and either opens the recipient picker or refreshes an already-open one.
 * runFileOperation refreshes the file repository, syncs the outbox and then the inbox, and may
 * recheck access. It then refreshes devices, restarts the import job when a new peer appears, and
 * fetches files and share links for the given operation.
 */
package androidx.room

import androidx.lifecycle.viewModelScope
import app.clipboard3.ClipboardSessionIdentity
import app.ui.clipboard.ClipboardLoadCoroutine
import app.ui.clipboard.ContactClipboardViewModel
import app.ui.clipboard.ContentNode
import com.pritabex.app.data.repository.ApiErrorParser
import com.pritabex.app.data.repository.ApiResponseHelpers
import com.pritabex.app.data.repository.DeliveryStatus
import com.pritabex.app.data.repository.ManualTransferRepository
import app.ui.components.DefaultValueSupplier
import app.ui.contacts.ActionLambda
import app.ui.files.ClipCopyLambda
import app.ui.files.FetchSuspendLambda
import app.ui.files.FilesViewModel as FileShareViewModel
import app.ui.files.FileUiOperation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.pritabex.app.data.db.CachedDevice
import recipients.retainSelectedRecipients

/**
 * Coroutine bodies for [app.ui.files.FileShareViewModel] and [app.ui.clipboard.ContactClipboardViewModel] actions.
 */
class f_2 {

    /**
     * With enabled false, this opens the picker and shows any load error. With enabled true, it
     * only refreshes a picker that is already open and idle.
     */
    internal suspend fun loadRecipients(viewModel: ContactClipboardViewModel, session: ClipboardSessionIdentity, source: ContentNode, enabled: Boolean, targetId: String) {
        // The state holder is kept rather than its value, so each later read of original.value
        // sees the state as it is at that moment.
        val original = viewModel.uiState
        try {
            @Suppress("UNCHECKED_CAST")
            val loaded = withContext(Dispatchers.IO) { ClipboardLoadCoroutine(viewModel, targetId, 0).invokeSuspend() as Pair<List<CachedDevice>, Set<String>> }
            val recipients = loaded.first
            val hidden = loaded.second
            // The identity check (!==) discards results loaded for a payload that has since been
            // replaced, even by an equal one. The finally block still runs.
            if (!viewModel.isCurrentOwner(session) || viewModel.payload !== source) {
                return
            }
            if (!enabled) {
                // The second element of the loaded pair becomes the earlier selection that is kept
                // against the new device list.
                viewModel.updateState(original.value.copy(error = null, recipientPickerOpen = true, recipientDevices = recipients, selectedRecipientDeviceIds = retainSelectedRecipients(hidden, recipients, targetId), deliveryStatus = DeliveryStatus.Idle, recipientDeliveryStates = emptyMap()))
                return
            }
            val current = original.value
            // This refresh is skipped while publishing or once delivery has left Idle, so a send
            // in progress keeps its device list and selection.
            if (current.recipientPickerOpen && !current.isPublishing && current.deliveryStatus == DeliveryStatus.Idle) { viewModel.updateState(current.copy(recipientDevices = recipients, selectedRecipientDeviceIds = retainSelectedRecipients(current.selectedRecipientDeviceIds, recipients, targetId))) }
        } catch (th: CancellationException) {
            // Cancellation is rethrown so the broad Exception handler below does not swallow it.
            throw th
        } catch (e: Exception) {
            if (viewModel.isCurrentOwner(session) && !enabled) { viewModel.updateState(original.value.copy(error = "Could not load recipient devices. Check the connection and retry. [recipients_unavailable]", sendIssue = "Could not load recipient devices. Check the connection and retry. [recipients_unavailable]")) }
        } finally {
            // This runs after either early return and after a failure, so the preparing flag is
            // always cleared when enabled is false.
            if (!enabled) {
                viewModel.updateState(original.value.copy(isPreparingRecipients = false))
            }
        }
    }

    suspend fun runFileOperation(viewModel: FileShareViewModel, enabled: Boolean, session: ClipboardSessionIdentity?, operation: FileUiOperation?) {
        try {
            val repository = viewModel.fileRepository
            // Exceptions are not caught here, so they reach the caller, but the finally block
            // still runs runOnSession.
            repository.refresh(enabled)
            repository.syncOutbox()
            repository.syncInbox()
            if (session != null && viewModel.isOwner(session)) {
            val error = viewModel.errorMessage.value
            val failures = viewModel.outboxItems.value
            // An access recheck runs only if the current error, or some failed outbox item's
            // error, is an access error.
            val failedExpired = ApiErrorParser.isAccessError(error) || failures.any {
                it.status == "failed" && ApiErrorParser.isAccessError(it.errorMessage)
            }
            val hasFailedItems = failedExpired
            if (hasFailedItems) {
                val checked = ManualTransferRepository.checkAccess(repository.client, session)
                // A null result leaves hasAccess unchanged. Ownership is checked again because the
                // session may change during the suspending check.
                if (checked != null && viewModel.isOwner(session)) {
                    viewModel.hasAccess.value = checked
                    if (checked && ApiErrorParser.isAccessError(viewModel.errorMessage.value)) {
                        viewModel.errorMessage.value = null
                    }
                }
            }
            }
            val deviceRepository = viewModel.deviceRepository
            deviceRepository.refreshDevices()
            if (session != null) {
                val availableDeviceIds = ApiResponseHelpers.peerDeviceIds(session.deviceId, viewModel.deviceRepository.devices.value)
                // The lock makes the device-set swap and the counter reset one step. For example,
                // known {a,b} and available {b,c} leave {c}, so an import runs. Available {a}
                // leaves nothing, so dropping a device does not start one.
                val shouldImport = synchronized(viewModel.importTracker) {
                    val previousDeviceIds = viewModel.importTracker.knownDeviceIds
                    viewModel.importTracker.knownDeviceIds = availableDeviceIds
                    // Reset the retry counters whenever a device appears that was not seen before.
                    val changed = previousDeviceIds == null || availableDeviceIds.minus(previousDeviceIds).isNotEmpty()
                    if (changed) { viewModel.importTracker.attempts = 0
                        viewModel.importTracker.failures = 0 }
                    changed
                }
                if (shouldImport) {
                    // Any earlier import job is cancelled first, so at most one import launched
                    // here is running.
                    viewModel.importJob?.cancel(null)
                    viewModel.importJob = viewModel.viewModelScope.launch(block = ClipCopyLambda(0L, viewModel, session, null))
                }
            }
            val fetchedFiles = withContext(Dispatchers.IO, FetchSuspendLambda(viewModel, null, 1))
            val files = fetchedFiles
            val links = viewModel.shareLinkRepository.loadShareLinks(50, session)
            // The fetched files and links are passed to the operation only when one is given.
            operation?.let { viewModel.runWithSession(it, ActionLambda(viewModel, files, links, 8)) }
        } finally {
            operation?.let { viewModel.runOnSession(it, DefaultValueSupplier(13)) }
        }
    }
}
