// FilesReviewActionButton and RemoteFileEntryActions of FilesActionButtons.kt (with the imports only they use):
// nothing in the app calls them. Kept as they stand, out of the build.
package app.ui.files

import com.pritabex.app.data.repository.FileReview
import com.pritabex.app.data.repository.RemoteFetchProgress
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

