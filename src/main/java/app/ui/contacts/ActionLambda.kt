package app.ui.contacts

import com.pritabex.app.data.repository.ApiResponseHelpers.isCollaboratorLimitReached
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.viewModelScope
import com.foldpair.app.R
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.db.SavedClip
import com.pritabex.app.data.model.RemoteDeviceInfo
import com.pritabex.app.data.model.formatRelayUtcTimestamp
import com.pritabex.app.data.repository.ContactIdentityRepairReview
import com.pritabex.app.data.repository.ContactKeyResetSuccess
import com.pritabex.app.data.repository.ContextAction
import com.pritabex.app.data.repository.CreatedShareLink
import com.pritabex.app.data.repository.RemoteBrowseFailure
import com.pritabex.app.data.repository.RemoteBrowseResult
import com.pritabex.app.data.repository.RemoteBrowseSuccess
import com.pritabex.app.data.repository.TransferStage
import com.pritabex.app.data.repository.OwnDeviceFileApproval
import com.pritabex.app.data.repository.SyncCallback
import com.pritabex.app.data.repository.SyncFailure
import com.pritabex.app.data.repository.TransferErrors
import com.pritabex.app.util.OwnedIncomingFileProvider
import app.auth.JoinUiState
import app.auth.JoinViewModel
import app.ui.files.FileHistoryClearIntent
import app.ui.files.FileSelectionFilter
import app.ui.files.FilesViewModel
import app.ui.files.ShareLinkHandoffState
import app.ui.files.ShareLinkHandoff
import app.ui.remotefiles.RemoteBrowseViewModel
import app.ui.remotefiles.RequestToken
import app.ui.savedclips.SavedClipsViewModel
import app.ui.settings.SettingsUiState
import app.ui.settings.SettingsViewModel
import contacts.Contact
import io.sentry.Sentry
import io.sentry.SentryLevel
import java.io.File
import kotlin.jvm.internal.Ref
import app.clipboard3.ClipboardSessionIdentity
import retrofit2.Response

/** Runs one of several UI callbacks, selected by [index], on the captured arguments. */
class ActionLambda(
    @JvmField val receiver: Any?,
    @JvmField val firstArg: Any?,
    @JvmField val secondArg: Any?,
    @JvmField val index: Int,
) : () -> Any? {

    /**
     * Arguments are stored swapped: isCreating goes to firstArg and inputText to secondArg, which
     * is the order branch 1 reads them in.
     */
    constructor(viewModel: ContactsViewModel, inputText: MutableState<String>, isCreating: MutableState<Boolean>) : this(viewModel, isCreating, inputText, 1)

    /**
     * Each index expects fixed types for receiver, firstArg and secondArg. A mismatch throws
     * ClassCastException. Indexes 14 and 17 return a crumb or null, the else branch returns the
     * file-open result, and all others return Unit.
     */
    override fun invoke(): Any? {
        return when (this.index) {
            0 -> {
                val onSave = receiver as (String, String?) -> Unit
                val contact = firstArg as Contact
                val label = secondArg as MutableState<String>
                val trimmed = label.value.trim()
                // A label that is empty or only whitespace is passed as null, not as an empty
                // string.
                onSave.invoke(contact.contactUserId, if (trimmed.isNotEmpty()) trimmed else null)
                Unit
            }
            1 -> {
                val viewModel = receiver as ContactsViewModel
                val inputText = secondArg as MutableState<String>
                val isCreating = firstArg as MutableState<Boolean>
                // The text is read before the field is cleared below, so the task gets what the
                // user typed, not "".
                val value = inputText.value
                viewModel.acceptInvite(value)
                inputText.value = ""
                isCreating.value = false
                Unit
            }
            2 -> {
                val item = receiver as OutboxItem
                val onAction = firstArg as () -> Unit
                val confirmVisible = secondArg as MutableState<Boolean>
                val relayOutcome = item.relayOutcome
                // A relay outcome of "accepted" or "ambiguous" asks for confirmation first. Any
                // other outcome, including null, runs the action at once.
                if (relayOutcome != "accepted" && relayOutcome != "ambiguous") {
                    onAction.invoke()
                } else {
                    confirmVisible.value = true
                }
                Unit
            }
            3 -> {
                val viewModel = receiver as FilesViewModel
                val selectedIndex = firstArg as MutableIntState
                val clearIntent = secondArg as MutableState<FileHistoryClearIntent?>
                val identity = viewModel.tokenStore.currentIdentity()
                // With no current identity the intent is null, so no clear is requested.
                clearIntent.value = if (identity != null) FileHistoryClearIntent(selectedIndex.intValue, identity) else null
                Unit
            }
            4 -> {
                val viewModel = receiver as FilesViewModel
                val approval = firstArg as OwnDeviceFileApproval
                val label = secondArg as String
                viewModel.startShareLink(approval.owner, label, approval.keysKept)
                Unit
            }
            5 -> {
                val viewModel = receiver as FilesViewModel
                val identity = firstArg as ClipboardSessionIdentity
                val result = secondArg as Result<*>
                val fetchError = viewModel.fetchError
                // Results for an identity that is no longer current are dropped, so a stale grant
                // cannot change the visible state.
                if (viewModel.tokenStore.isCurrentIdentity(identity)) {
                    viewModel.pendingOwnGrant.value = null
                    viewModel.ownGrantDialogVisible.updateState(null, false)
                    val value = fetchError.value as String?
                    // Clear errors that only meant "waiting for keys"
                    if (TransferErrors.keyWaitCodes.contains(TransferErrors.extractErrorCode(value))) {
                        fetchError.value = null
                        viewModel.fetchErrorHint.value = null
                    }
                    // The message shows whether the auto grant imported or setup is still
                    // unfinished. It is set even when no key-wait error was cleared.
                    viewModel.statusMessage.value = viewModel.appContext.getString(
                        if (result.isSuccess) R.string.files_own_auto_grant_imported else R.string.files_own_auto_grant_setup_unfinished
                    )
                }
                Unit
            }
            6 -> {
                val viewModel = receiver as FilesViewModel
                val outcome = firstArg as SyncCallback
                val review = secondArg as ContactIdentityRepairReview
                val statusMessage = viewModel.statusMessage
                val message = when (outcome) {
                    is ContactKeyResetSuccess -> {
                        // orphanRekey decides whether to warn that contacts will see a key change
                        // or that old keys were kept.
                        if (review.orphanRekey) {
                            "New contact keys are ready on this device. Your contacts will see a key change."
                        } else {
                            "Contact identity restored. Old keys were kept. Set up contact files, then retry."
                        }
                    }
                    is SyncFailure -> {
                        val retryNotBeforeUtc = outcome.retryNotBeforeUtc
                        val code = outcome.code
                        when (code) {
                            "orphan_rekey_cooldown" -> {
                                // A null result means no retry time could be formatted, so a
                                // message without a time is shown.
                                val time = formatRelayUtcTimestamp(retryNotBeforeUtc)
                                if (time != null) {
                                    "New contact keys can be set up after $time."
                                } else {
                                    "New contact keys cannot be set up yet. Wait for the security hold to end."
                                }
                            }
                            "state_conflict" -> {
                                // A status refresh starts before the message is returned, so the
                                // message reports work already under way.
                                viewModel.refresh(true)
                                "Contact keys changed on another device. Refreshing status."
                            }
                            "contact_keys_quarantined" -> {
                                val time = formatRelayUtcTimestamp(retryNotBeforeUtc)
                                if (time != null) {
                                    "This device received your contact keys recently. Key changes will be available after $time."
                                } else {
                                    "This device received your contact keys recently. Try again later."
                                }
                            }
                            else -> {
                                // Unknown codes are reported with the code appended, and the user
                                // sees a generic paused message.
                                Sentry.captureMessage("android_files_identity_repair_paused:" + code, SentryLevel.WARNING)
                                viewModel.appContext.getString(R.string.files_repair_paused)
                            }
                        }
                    }
                }
                statusMessage.value = message
                Unit
            }
            7 -> {
                val viewModel = receiver as FilesViewModel
                val link = firstArg as CreatedShareLink
                val identity = secondArg as ClipboardSessionIdentity
                viewModel.shareLinkHandoff.updateState(null, ShareLinkHandoff(link, FileSelectionFilter(viewModel, identity, 1)))
                viewModel.statusMessage.value = viewModel.appContext.getString(R.string.files_link_created)
                Unit
            }
            8 -> {
                val viewModel = receiver as FilesViewModel
                val matches = firstArg as List<*>
                val result = secondArg as Result<*>
                viewModel.matches.value = matches
                val matchResult = viewModel.matchResult
                val current = matchResult.value
                // On failure the previous match result is kept. On success it is replaced, which
                // can set it to null. The matches list is set either way.
                matchResult.value = if (result.isFailure) current else result.getOrNull()
                Unit
            }
            9 -> {
                (receiver as FilesViewModel).reportFailure(
                    firstArg as Exception,
                    (secondArg as Ref.ObjectRef<TransferStage>).element,
                    null
                )
                Unit
            }
            10 -> {
                val viewModel = receiver as FilesViewModel
                val context = firstArg as Context
                val files = secondArg as List<*>
                val statusMessage = viewModel.statusMessage
                val resources = context.resources
                // The count picks the plural form and is also formatted into the text. For
                // example, 1 gives the singular and 3 gives "3 …".
                val quantity = files.size
                statusMessage.value = resources.getQuantityString(
                    R.plurals.files_msg_files_added_to_outbox,
                    quantity,
                    files.size
                )
                Unit
            }
            11 -> {
                (receiver as FilesViewModel).reportFailure(
                    firstArg as Throwable,
                    (secondArg as Ref.ObjectRef<TransferStage>).element,
                    null
                )
                Unit
            }
            12 -> {
                val handoff = receiver as ShareLinkHandoff
                val launch = firstArg as Function1<Any?, Any?>
                val onFailed = secondArg as () -> Unit
                // onFailed runs only when tryLaunch returns true.
                if (handoff.tryLaunch(ShareLinkHandoffState.ShareSheetLaunchFailed, launch)) {
                    onFailed.invoke()
                }
                Unit
            }
            13 -> {
                val viewModel = receiver as JoinViewModel
                val response = firstArg as Response<*>
                val errorBody = secondArg as String
                val uiState = viewModel.uiState
                val current = uiState.value as JoinUiState
                val successful = response.isSuccessful
                val code = response.code()
                val resolveString: (Int) -> String = { id -> viewModel.appContext.getString(id) }
                // Success clears the pending invite and owner name. Failure keeps them and sets an
                // error: the seat-limit text when the collaborator limit is reached, otherwise the
                // generic activation error.
                val (next, activated) = if (successful) {
                    current.copy(isLoading = false, pendingMembershipFolderId = null, pendingMembershipUserId = null) to true
                } else {
                    current.copy(
                        isLoading = false,
                        error = resolveString.invoke(
                            if (isCollaboratorLimitReached(code, errorBody)) R.string.join_err_owner_out_of_seats
                            else R.string.join_err_activation_failed
                        ) as String,
                    ) to false
                }
                // Only the HTTP code is logged, not the error body.
                if (!response.isSuccessful) {
                    Log.w("Harborlink/Join", "activation HTTP " + response.code())
                }
                // The UI state is written before signInBusy is set, so sign-in starts from a state
                // with isLoading false.
                uiState.value = next
                if (activated) {
                    viewModel.signInBusy.value = true
                }
                Unit
            }
            14 -> {
                val viewModel = receiver as RemoteBrowseViewModel
                val token = firstArg as RequestToken
                val device = secondArg as RemoteDeviceInfo
                // A token with no live session gives null. Otherwise the result is the first crumb
                // for this device, or null.
                if (viewModel.findSession(token) != null) {
                    viewModel.crumbs.firstOrNull { it.deviceId == device.deviceId }
                } else {
                    null
                }
            }
            15 -> {
                val onDismiss = receiver as () -> Unit
                val onFile = firstArg as (File) -> Unit
                val file = secondArg as File
                // The dismiss runs before the file is delivered, so the handler runs with the
                // dialog already closed.
                onDismiss.invoke()
                onFile.invoke(file)
                Unit
            }
            16 -> {
                val result = receiver as RemoteBrowseResult<*>
                val onSuccess = firstArg as (Any?) -> Unit
                val onError = secondArg as (Any?) -> Unit
                // Result types other than RemoteBrowseSuccess and RemoteBrowseFailure call neither callback.
                when (result) {
                    is RemoteBrowseSuccess -> onSuccess.invoke(result.value)
                    is RemoteBrowseFailure -> onError.invoke(result.message)
                }
                Unit
            }
            17 -> {
                val viewModel = receiver as RemoteBrowseViewModel
                val token = firstArg as RequestToken
                val deviceId = secondArg as String
                if (viewModel.findSession(token) != null) {
                    viewModel.crumbs.firstOrNull { it.deviceId == deviceId }
                } else {
                    null
                }
            }
            // 18 was the analytics library's touch capture (the real library runs it).
            19 -> {
                (receiver as SavedClipsViewModel).copyToClipboard(firstArg as SavedClip, ContextAction(secondArg as Context, 1))
                Unit
            }
            20 -> {
                val viewModel = receiver as SettingsViewModel
                val uiState = firstArg as State<SettingsUiState>
                val showFreePlanNotice = secondArg as MutableState<Boolean>
                // A plan is acted on only when it is known and has no error. Otherwise the code
                // keeps watching for it.
                if (uiState.value.planError == null && uiState.value.plan != null) {
                    // The plan name is compared without regard to case. A free plan shows the
                    // notice instead of starting the operation.
                    if (uiState.value.plan.equals("free", ignoreCase = true)) {
                        viewModel.clearError()
                        showFreePlanNotice.value = true
                    } else {
                        viewModel.startOperation(null)
                    }
                } else {
                    viewModel.startWatching()
                }
                Unit
            }
            else -> {
                // Every index not listed above, not just 21, ends up here.
                (secondArg as OwnedIncomingFileProvider).openFile(receiver as Uri, firstArg as String)
            }
        }
    }
}
