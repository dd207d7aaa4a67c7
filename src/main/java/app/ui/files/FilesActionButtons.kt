/*
 * Provides two Compose pieces for the share-link flow. The first is a button that passes the
 * picked selection and the caller's busy, error and handoff states to the view model when clicked.
 * The second is a dialog body that places the handoff content inside a scrolling container.
 */
package app.ui.files

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.foldpair.app.R
import app.ui.components.DialogScrollBody

@Composable
fun ShareLinkConfirmButton(
    selection: ShareLinkPickerSelection,
    viewModel: FilesViewModel,
    context: Context,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    handoffState: MutableState<ShareLinkHandoff?>
) {
    // Nothing runs until the click, and the lambda uses the selection from the latest composition.
    TextButton(
        onClick = { viewModel.createShareLinkHandoff(selection, context, busyState, errorState, handoffState) }
    ) { Text(stringResource(R.string.share_link_qr_toast)) }
}

@Composable
fun ShareLinkHandoffDialogBody(
    crypto: ShareLinkHandoff,
    onUrlSelected: (ShareLinkHandoff) -> Unit,
    onDismiss: () -> Unit,
    onCopy: (ShareLinkHandoff) -> Unit,
    onDone: () -> Unit,
    showSnackbar: State<ShareLinkHandoffState>
) {
    DialogScrollBody {
        // Builds the content object from all six arguments in order, then calls its invoke() with
        // that object as the receiver.
        with(ShareLinkHandoffContent(crypto, onUrlSelected, onDismiss, onCopy, onDone, showSnackbar)) { invoke() }
    }
}

/** The file picked for a new share link, with the expiry and download limit chosen for it. */
data class ShareLinkPickerSelection(
    val fileUri: Uri,
    val expiryHours: Int,
    val downloadLimit: Int?,
)
