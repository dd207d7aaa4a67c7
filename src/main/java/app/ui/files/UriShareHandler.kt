/*
 * Sends a picked list of file URIs by using up the pending share state held in Compose state
 * holders. The handler copies and clears the pending values, then compares them with the identity
 * in the view model's token store. When there is a direct receiver and the identity is unchanged,
 * SendTargetSupplier gets a send ticket under the store lock and the transfer is launched in the
 * view model's scope. When a contact intent matches, the URIs and intent are kept for later;
 * otherwise a message is shown.
 */
package app.ui.files

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import com.foldpair.app.R
import kotlinx.coroutines.launch
import app.clipboard3.ClipboardSessionIdentity

class UriShareHandler(
    val viewModel: FilesViewModel,
    val context: Context,
    val receiverDeviceId: MutableState<String?>,
    val accountId: MutableState<String?>,
    val userId: MutableState<String?>,
    val sessionToken: MutableState<String?>,
    val sessionTime: MutableState<Long?>,
    val pendingShareIntent: MutableState<ContactFilePickerIntent?>,
    val pendingTarget: MutableState<String?>,
    val processingFlag: MutableIntState,
    val pendingUris: MutableState<List<Uri>?>,
    val pendingIntentState: MutableState<ContactFilePickerIntent?>
) : (List<Uri>) -> Unit {
    override fun invoke(uris: List<Uri>) {
        val tokenStore = viewModel.tokenStore
        val receiverId = receiverDeviceId.value
        val pendingAcct = accountId.value
        val pendingUser = userId.value
        val pendingToken = sessionToken.value
        val pendingEpoch = sessionTime.value
        val pendingIntent = pendingShareIntent.value
        val pendingTargetId = pendingTarget.value
        // The pending values are cleared before any check, so each pick uses them up once, even
        // when nothing is sent.
        receiverDeviceId.value = null
        accountId.value = null
        userId.value = null
        sessionToken.value = null
        sessionTime.value = null
        pendingShareIntent.value = null
        pendingTarget.value = null
        // If getIdentity throws, the result is null, which counts as a changed identity.
        val storedIdentity = runCatching { tokenStore.getIdentity() }.getOrNull()
        // Any field mismatch, or a missing epoch, means the pending values belong to a different
        // session.
        val identityChanged = storedIdentity == null ||
            storedIdentity.accountId != pendingAcct ||
            storedIdentity.deviceId != pendingUser ||
            storedIdentity.relayUrl != pendingToken ||
            pendingEpoch == null ||
            storedIdentity.epoch != pendingEpoch
        // Exactly one of a direct receiver or a pending contact intent must be present.
        if (uris.isNotEmpty() && (receiverId != null) != (pendingIntent != null)) {
            // This is set whenever the list is non-empty and exactly one target is present,
            // including when the message branch follows.
            processingFlag.intValue = 1
            if (storedIdentity != null && !identityChanged && receiverId != null) {
                if (uris.isNotEmpty()) {
                    // The ticket is null if no session is valid or beginOperation returns null,
                    // and then no transfer starts.
                    val target = tokenStore.runLocked<FileSendOperation?>(SendTargetSupplier(viewModel, storedIdentity, 1))
                    if (target != null) {
                        val channel = target.ui.id
                        val applicationContext = context.applicationContext
                        viewModel.viewModelScope.launch {
                            TransferJobParams(applicationContext, receiverId, uris, target, viewModel, channel, storedIdentity).invoke()
                        }
                    }
                }
            } else if (pendingIntent == null || pendingIntent.owner != storedIdentity || pendingIntent.recipientUserId != pendingTargetId) {
                viewModel.setMessage(context.getString(R.string.files_msg_acct_contact_files))
            } else {
                // The contact flow reads these two holders to finish the send.
                pendingUris.value = uris
                pendingIntentState.value = pendingIntent
            }
        }
        pendingTarget.value = null
    }
}

/**
 * Run under the session store lock: the send ticket for [identity] with its session, or null when
 * that identity is no longer signed in. The files screen shows the send as running until the
 * ticket's job ends.
 */
class SendTargetSupplier(
    val viewModel: FilesViewModel,
    val identity: ClipboardSessionIdentity,
    val kind: Int,
) : () -> FileSendOperation? {
    override fun invoke(): FileSendOperation? {
        val session = viewModel.tokenStore.validSessionOf() ?: return null
        val ui = viewModel.beginOperation(identity, "send", allowConcurrent = true) ?: return null
        // The syncing flag is set only after both lookups succeed; a null from either leaves it
        // unchanged.
        viewModel.syncing.value = true
        return FileSendOperation(session, ui)
    }
}
