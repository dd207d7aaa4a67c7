/*
 * Runs one of many small UI actions, picked by the integer index, on a receiver and two arguments
 * held in untyped fields. invoke() casts those three fields to the types each branch expects, so
 * the values stored must match the branch for that index or a ClassCastException is thrown. The
 * branches cover contact label saving, invite acceptance, outbox confirmation, file history
 * clearing, failure reporting, join activation, remote browse lookups and file opening. Most
 * branches return Unit. The remote browse lookups return a crumb or null, and the fallback branch
 * returns what openFile gives back.
 */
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
import com.pritabex.app.data.repository.CreatedShareLink
import com.pritabex.app.data.repository.RemoteBrowseFailure
import com.pritabex.app.data.repository.RemoteBrowseResult
import com.pritabex.app.data.repository.RemoteBrowseSuccess
import com.pritabex.app.data.repository.TransferStage
import com.pritabex.app.data.repository.OwnDeviceFileApproval
import com.pritabex.app.data.repository.SyncCallback
import com.pritabex.app.data.repository.SyncFailure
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
     * Stores isCreating in firstArg and inputText in secondArg, which is the reverse of the
     * parameter order, because branch 1 reads them from those fields.
     */
    constructor(viewModel: ContactsViewModel, inputText: MutableState<String>, isCreating: MutableState<Boolean>) : this(viewModel, isCreating, inputText, 1)

    /**
     * The result is Unit for most indices. Indices 14 and 17 return a matching crumb or null, and
     * any unmatched index returns the openFile result.
     */
    override fun invoke(): Any? {
        return when (this.index) {
            0 -> {
                val onSave = receiver as (String, String?) -> Unit
                val contact = firstArg as Contact
                val label = secondArg as MutableState<String>
                // A blank label is passed as null rather than as an empty string. For example, "
                // " gives null and " Bob " gives "Bob".
                val trimmed = label.value.trim()
                onSave.invoke(contact.contactUserId, if (trimmed.isNotEmpty()) trimmed else null)
                Unit
            }
            1 -> {
                val viewModel = receiver as ContactsViewModel
                val inputText = secondArg as MutableState<String>
                val isCreating = firstArg as MutableState<Boolean>
                // The text is read before the field is cleared, so acceptInvite gets what the user
                // typed and not the reset value.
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
                // Only the "accepted" or "ambiguous" outcomes show the confirmation. Any other
                // value, null included, runs the action at once.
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
                // With no current identity, any earlier clear intent is replaced by null rather
                // than kept.
                clearIntent.value = if (identity != null) FileHistoryClearIntent(selectedIndex.intValue, identity) else null
                Unit
            }
            4 -> {
                val viewModel = receiver as FilesViewModel
                val approval = firstArg as OwnDeviceFileApproval
                val label = secondArg as String
                // Only the approval's owner and keysKept flag go to enableContactFiles, together
                // with the label.
                viewModel.enableContactFiles(approval.owner, label, approval.keysKept)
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
                val launch = firstArg as (String) -> Boolean
                val onFailed = secondArg as () -> Unit
                // onFailed runs only when tryLaunch returns true for the ShareSheetLaunchFailed
                // state.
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
                // Resource ids are resolved through the view model's application context.
                val resolveString: (Int) -> String = { id -> viewModel.appContext.getString(id) }
                // Success clears loading and both pending membership ids and marks activation.
                // Failure keeps those ids and sets an error that reads as a seat-limit message
                // when isCollaboratorLimitReached accepts the code and body, or as a generic
                // activation failure otherwise.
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
                // Only failures are logged, with the HTTP code, for example "activation HTTP 403".
                if (!response.isSuccessful) {
                    Log.w("Harborlink/Join", "activation HTTP " + response.code())
                }
                // The UI state is written before signInBusy is set, so sign-in starts from a state
                // with isLoading false.
                uiState.value = next
                // Sign-in is flagged only when activation succeeded, so a failed response leaves
                // signInBusy untouched.
                if (activated) {
                    viewModel.signInBusy.value = true
                }
                Unit
            }
            14 -> {
                val viewModel = receiver as RemoteBrowseViewModel
                val token = firstArg as RequestToken
                val device = secondArg as RemoteDeviceInfo
                // The crumb search runs only while a session still exists for this token. A stale
                // token yields null even if a crumb matches the device id.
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
                // The dismiss callback runs before the file callback, so the file is handed on
                // after the dismissal.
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
                    // This works like index 14 but matches a plain device id string instead of a
                    // RemoteDeviceInfo.
                    viewModel.crumbs.firstOrNull { it.deviceId == deviceId }
                } else {
                    null
                }
            }
            // 18 was the analytics library's touch capture (the real library runs it).
            else -> {
                (secondArg as OwnedIncomingFileProvider).openFile(receiver as Uri, firstArg as String)
            }
        }
    }
}
