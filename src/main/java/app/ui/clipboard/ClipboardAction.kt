/*
 * Packs five untyped argument slots and an integer kind into one zero-argument function object, so
 * one class can serve as several UI callbacks. invoke switches on kind, casts the slots to the
 * types that branch expects and runs it. The branches copy a recent clipboard event, decide
 * whether a saved-clips list can scroll back, open a file picker, start a security or send
 * operation for a contact, submit a join invite, tear down sync state on leave, or combine several
 * boolean checks. Slot position, not parameter name, decides what each argument means.
 */
package app.ui.clipboard

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import app.auth.JoinViewModel
import app.auth.JoinUiState
import app.clipboard.SecureStoreProvider
import app.data.queries.SavedClipRetention
import app.clipboard3.Analytics
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.ClipboardSnapshot
import app.ui.files.ContactFilePickerIntent
import app.ui.events.EventConfirmation as FilesLoadedState
import app.ui.files.FilesViewModel
import app.ui.files.FilesViewModelAction
import app.ui.files.SendTargetSupplier
import app.ui.events.EventConfirmation as SnapshotStale
import app.ui.remotefiles.FileListState
import app.ui.remotefiles.RemoteBrowseViewModel
import app.ui.remotefiles.RequestToken
import app.ui.savedclips.SavedClipsUiState
import app.ui.settings.SettingsViewModel
import com.foldpair.app.R
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.service.SyncForegroundService
import contacts.Contact
import kotlinx.coroutines.launch
import androidx.activity.result.ActivityResultLauncher
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Slots are typed Any? and cast only inside invoke, so a slot holding the wrong type for its kind
 * throws ClassCastException when the callback runs, not when it is built.
 */
internal class ClipboardAction(
    private val firstArg: Any?,
    private val secondArg: Any?,
    private val thirdArg: Any?,
    private val fourthArg: Any?,
    private val fifthArg: Any?,
    private val kind: Int,
) : () -> Any? {

    /**
     * Puts request in the second slot, firstState in the third, context in the fourth and
     * secondState in the fifth, the layout that branches 2, 3 and 4 read.
     */
    constructor(
        filesViewModel: FilesViewModel,
        request: Any?,
        context: Context,
        firstState: MutableState<*>,
        secondState: MutableState<*>,
        kind: Int,
    ) : this(filesViewModel, request, firstState, context, secondState, kind)

    /**
     * Places onResult second, request third, entry fourth and fetch fifth, and fixes kind at 6.
     */
    constructor(
        viewModel: RemoteBrowseViewModel,
        request: RequestToken,
        entry: BrowseEntry,
        fetch: suspend (Any?, Any?, Any?) -> Any?,
        onResult: (Any?) -> Unit,
    ) : this(viewModel, onResult, request, entry, fetch, 6)

    /**
     * Action branches return Unit; branch 1 and the final branch return a Boolean.
     */
    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val event = firstArg as ClipboardRecentEvent
                val onRawTextCopy = secondArg as (String) -> Unit
                val pendingImageCopyWriter = thirdArg as MutableState<((ClipboardRecentEvent) -> Unit)?>
                val viewModel = fourthArg as ClipboardViewModel
                val screenState = fifthArg as State<ClipboardUiState>
                // The content type match ignores case, so "IMAGE/PNG" also takes the image path;
                // an encrypted event matches neither condition and nothing is copied.
                if (event.contentType.equals("image/png", ignoreCase = true) &&
                    event.encrypted.not()) {
                    val writer = pendingImageCopyWriter.value
                    if (writer != null) {
                        // With no account owner, invoke returns Unit at once and the writer is not
                        // called; otherwise the copy runs through runForOwner for that owner.
                        val owner = screenState.value.accountOwner ?: return Unit
                        val launch = { writer(event) }
                        viewModel.runForOwner(owner, launch)
                    }
                } else if (event.encrypted.not()) {
                    // A null text copies nothing.
                    event.text?.let(onRawTextCopy)
                }
                Unit
            }
            1 -> {
                val itemsListState = firstArg as LazyListState
                val zonesListState = secondArg as LazyListState
                val bindingsListState = thirdArg as LazyListState
                val activeListTab = fourthArg as MutableIntState
                val uiState = fifthArg as State<SavedClipsUiState>
                // All three scroll flags and the clip list are read before the tab is chosen,
                // whichever tab is active.
                val tab = activeListTab.intValue
                val itemsCanScrollBack = itemsListState.canScrollBackward
                val zonesCanScrollBack = zonesListState.canScrollBackward
                val clipsEmpty = uiState.value.clips.isEmpty()
                val bindingsCanScrollBack = bindingsListState.canScrollBackward
                // Tab 2 also needs a non-empty clip list: with no clips it gives false even when
                // scrolled; any tab other than 0, 1 or 2 gives false.
                when (tab) {
                    0 -> itemsCanScrollBack
                    1 -> zonesCanScrollBack
                    2 -> clipsEmpty.not() && bindingsCanScrollBack
                    else -> false
                }
            }
            2 -> {
                val filesViewModel = firstArg as FilesViewModel
                val filePickerLauncher = secondArg as ActivityResultLauncher<Array<String>>
                val context = fourthArg as Context
                val pendingPickerIntentState = thirdArg as MutableState<FilesLoadedState?>
                val pendingSnapshotPickerIntentState = fifthArg as MutableState<SnapshotStale?>
                val pickerIntent = pendingPickerIntentState.value
                val staleIntent = pendingSnapshotPickerIntentState.value
                val owner = filesViewModel.tokenStore.currentIdentity()
                val nowMs = System.currentTimeMillis()
                // A new intent is made only when neither pending state holds one and a current
                // identity exists, so a second call while a picker request is pending launches
                // nothing.
                val intent = if (pickerIntent == null && staleIntent == null && owner != null) {
                    // The intent records the current time in milliseconds, a random id and the
                    // owner.
                    FilesLoadedState(nowMs, UUID.randomUUID().toString(), owner)
                } else {
                    null
                }
                if (intent != null) {
                    // The intent is stored before launch, so it is already pending whether launch
                    // returns or throws.
                    pendingPickerIntentState.value = intent
                    try {
                        filePickerLauncher.launch(arrayOf("*/*"))
                    } catch (error: Exception) {
                        // The state is cleared only if it still holds this intent, so a newer
                        // intent written in the meantime is kept.
                        if (pendingPickerIntentState.value == intent) {
                            pendingPickerIntentState.value = null
                        }
                        // Cancellation is rethrown once the state is cleaned up; any other failure
                        // shows the picker message instead.
                        if (error is CancellationException) throw error
                        filesViewModel.setMessage(
                            context.getString(R.string.files_msg_picker)
                        )
                    }
                }
                Unit
            }
            3 -> {
                val filesViewModel = firstArg as FilesViewModel
                val contact = secondArg as Contact
                val context = fourthArg as Context
                val ownerAtRequest = thirdArg as MutableState<ClipboardSessionIdentity?>
                val clearSecurityAfterLeave = fifthArg as MutableState<Boolean?>
                val expectedOwner = ownerAtRequest.value
                // The flag is reset to false before the owner check, so it is cleared on both
                // paths.
                clearSecurityAfterLeave.value = false
                // Needs an owner captured at request time that is still the current owner; a null
                // or changed owner shows the account security message.
                if (expectedOwner != null && filesViewModel.isOwner(expectedOwner)) {
                    val recipientUserId = contact.contactUserId
                    // A null result from beginOperation means no operation is started.
                    val request = filesViewModel.beginOperation(
                        expectedOwner,
                        "security",
                        onBusy = FilesViewModelAction(filesViewModel, 20)
                    )
                    if (request != null) {
                        // The action runs in viewModelScope, so its lifetime follows the view
                        // model rather than this callback.
                        filesViewModel.viewModelScope.launch {
                            filesViewModel.executeSecurityAction(request, recipientUserId, expectedOwner)
                        }
                    }
                } else {
                    filesViewModel.setMessage(
                        context.getString(R.string.files_msg_acct_security)
                    )
                }
                Unit
            }
            4 -> {
                val filesViewModel = firstArg as FilesViewModel
                val request = secondArg as ContactFilePickerIntent
                val context = fourthArg as Context
                val pendingPickedImages = thirdArg as MutableState<List<Any?>>
                val pendingFileRequest = fifthArg as MutableState<Any?>
                // The picked URIs are read before both states are cleared, so the pending request
                // is consumed once even when the owner check fails or the list is empty.
                val sourceUris = pendingPickedImages.value
                pendingFileRequest.value = null
                pendingPickedImages.value = emptyList()
                val requestOwner = request.owner
                if (filesViewModel.isOwner(requestOwner)) {
                    val contactUserId = request.recipientUserId
                    if (sourceUris.isNotEmpty()) {
                        // runLocked returns the operation or null; null means no send is started.
                        val operation = filesViewModel.tokenStore.runLocked(
                            SendTargetSupplier(filesViewModel, requestOwner, 1)
                        )
                        if (operation != null) {
                            val session = operation.session
                            // The application context is captured so the launched coroutine does
                            // not hold the Context passed to this callback.
                            val applicationContext = context.applicationContext
                            filesViewModel.viewModelScope.launch {
                                filesViewModel.executeSendFlow(
                                    applicationContext,
                                    contactUserId,
                                    sourceUris,
                                    operation,
                                    session,
                                    requestOwner,
                                )
                            }
                        }
                    }
                } else {
                    filesViewModel.setMessage(
                        context.getString(R.string.files_msg_acct_contact_files)
                    )
                }
                Unit
            }
            5 -> {
                val keyboardController = firstArg as SoftwareKeyboardController?
                val onSubmit = secondArg as (Any?) -> Unit
                val viewModel = thirdArg as JoinViewModel
                val onMessage = fourthArg as (Any?) -> Unit
                val uiState = fifthArg as State<Any?>
                // A null keyboard controller is skipped; the keyboard is hidden before the invite
                // is submitted.
                keyboardController?.hide()
                // The state value must be a JoinUiState; its current inviteLink is what gets
                // submitted.
                viewModel.submit((uiState.value as JoinUiState).inviteLink, onSubmit, onMessage)
                Unit
            }
            7 -> {
                val context = firstArg as Context
                val actualOwner = secondArg as AuthSessionSnapshot
                val viewModel = thirdArg as SettingsViewModel
                val result = fourthArg as SavedClipRetention
                val onLeave = fifthArg as String
                // Sync is stopped for that session and its unique work cancelled before the import
                // store and session caches are cleared; analytics capture and reset runs last.
                SyncForegroundService.stop(context, actualOwner)
                WorkManager.getInstance(context).cancelUniqueWork("pritabex_sync")
                viewModel.secureShareImportStore.clearScopeImports()
                // Session caches are cleared, keeping contact security data, with the given
                // retention.
                viewModel.database.clearSessionCachesPreservingContactSecurity(result)
                Analytics.captureAndReset(onLeave)
                Unit
            }
            else -> {
                val request = firstArg as () -> Any?
                val secureStore = secondArg as () -> Any?
                val currentSnapshot = thirdArg as () -> Any?
                val owner = fourthArg as ClipboardSnapshot
                // The && chain stops at the first false: request and secureStore are checked again
                // after the snapshot comparison, so if either turns false between calls the result
                // is false, and if the snapshot differs from owner, the later checks and revoked
                // are never called.
                val revoked = fifthArg as () -> Any?
                (request.invoke() as Boolean) &&
                    (secureStore.invoke() as Boolean) &&
                    currentSnapshot.invoke() == owner &&
                    (request.invoke() as Boolean) &&
                    (secureStore.invoke() as Boolean) &&
                    (revoked.invoke() as Boolean)
            }
        }
    }
}
