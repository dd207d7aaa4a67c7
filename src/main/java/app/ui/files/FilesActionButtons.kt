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
import com.pritabex.app.data.repository.FileReview
import com.pritabex.app.data.repository.RemoteFetchProgress
import app.ui.components.DialogScrollBody
import app.ui.remotefiles.FileListState
import app.ui.remotefiles.RemoteBrowseViewModel
import app.ui.remotefiles.fileListContent

@Composable
fun FilesReviewActionButton(
    reviewId: String?,
    viewModel: FilesViewModel,
    review: FileReview,
    busy: State<Boolean>,
    requestPending: State<Boolean>,
    keyConfirmed: MutableState<Boolean>
) {
    val contactKey = review.contactKey
    // Only one button shows. A pending review id takes priority, then a missing contact key, then
    // importing the known key.
    if (reviewId != null) {
        // Accepting is only possible while a session exists for the review's owner.
        TextButton(
            onClick = { viewModel.acceptReview(review, reviewId) },
            enabled = !busy.value && viewModel.hasSession(review.owner)
        ) { Text(stringResource(R.string.files_review_accept)) }
    } else if (contactKey == null) {
        // This stays disabled while a key request is pending, so repeated taps can't send
        // duplicate requests.
        TextButton(
            onClick = { viewModel.requestContactKey(review) },
            enabled = !busy.value && !requestPending.value
        ) { Text(stringResource(R.string.files_review_request_key)) }
    } else {
        val isBusy = busy.value
        val confirmed = keyConfirmed.value
        // Importing needs a contact name and the user's confirmation of the key, not just the key
        // itself.
        TextButton(
            onClick = { viewModel.importContactKey(review) },
            enabled = contactKey != null && review.contactName != null && !isBusy && confirmed
        ) { Text(stringResource(R.string.files_review_import_key)) }
    }
}

@Composable
fun ShareLinkConfirmButton(
    selection: ShareLinkPickerSelection,
    viewModel: FilesViewModel,
    context: Context,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    handoffState: MutableState<ShareLinkHandoff?>
) {
    // This button has no enabled flag. Busy, error and handoff results come back through the
    // passed states.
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
        with(ShareLinkHandoffContent(crypto, onUrlSelected, onDismiss, onCopy, onDone, showSnackbar)) { invoke() }
    }
}

@Composable
fun RemoteFileEntryActions(
    entry: FileListState,
    viewModel: RemoteBrowseViewModel,
    context: Context,
    onToast: (String) -> Unit,
    pathState: State<String>,
    progressState: State<RemoteFetchProgress>
) {
    // Reading pathState and progressState here means the list recomposes when the path or fetch
    // progress changes. Every callback acts on this same entry.
    fileListContent(
        entry,
        pathState.value,
        progressState.value,
        { viewModel.openEntry(entry) },
        { name -> viewModel.renameEntry(entry, name) },
        { viewModel.delete(entry) },
        { target -> viewModel.downloadEntry(entry, target, onToast, context) },
        { target -> viewModel.saveEntryAs(entry, target, onToast, context) },
        { value -> viewModel.shareEntry(entry, value, onToast) }
    )
}

/** The file picked for a new share link, with the expiry and download limit chosen for it. */
data class ShareLinkPickerSelection(
    val fileUri: Uri,
    val expiryHours: Int,
    val downloadLimit: Int?,
)
