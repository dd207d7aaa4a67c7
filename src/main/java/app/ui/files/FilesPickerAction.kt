/*
 * Callable click handler that starts a file pick for a contact, but only when an owner is selected
 * and the view model accepts it as an owner. On that path it records a pending offer, clears any
 * earlier pick result and hides the owner dialog before launching the system picker. Otherwise it
 * hides the dialog and shows a message instead.
 */
package app.ui.files

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.clipboard3.ClipboardSessionIdentity as FileOwner
import contacts.Contact
import com.foldpair.app.R
import java.util.UUID

internal class FilesPickerAction(
    private val viewModel: FilesViewModel,
    private val context: Context,
    private val contact: Contact,
    private val filePicker: ActivityResultLauncher<Array<String>>,
    private val selectedOwner: State<FileOwner?>,
    private val ownerDialogVisible: MutableState<Boolean>,
    private val pendingOffer: MutableState<ContactFilePickerIntent?>,
    private val pendingOfferId: MutableState<String?>,
    private val pickResult: MutableState<Any?>
) : () -> Unit {

    override fun invoke() {
        val selected = selectedOwner.value
        if (selected != null && viewModel.isOwner(selected)) {
            // One random UUID is used both as the offer's generation and as pendingOfferId, so the
            // two always match for this launch.
            val offerId = UUID.randomUUID().toString()
            pendingOffer.value = ContactFilePickerIntent(
                recipientUserId = contact.contactUserId,
                generation = offerId,
                owner = selected
            )
            pendingOfferId.value = offerId
            pickResult.value = null
            ownerDialogVisible.value = false
            filePicker.launch(arrayOf("*/*"))
        } else {
            ownerDialogVisible.value = false
            viewModel.setMessage(context.getString(R.string.files_msg_acct_contact))
        }
    }

}
