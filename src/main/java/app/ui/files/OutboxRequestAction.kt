/*
 * Suspend callable that settles one incoming contact file offer through the repository. Mode 0
 * accepts the offer with the entry's owner, and any other mode declines it by transfer id. In both
 * cases the outcome goes back through runOnSession with the given request, using a success or
 * failure callback depending on whether the repository result carried an exception.
 */
package app.ui.files

import com.pritabex.app.data.repository.ContactFileOffer as OutboxEntry

internal class OutboxRequestAction(
    private val mode: Int,
    private val entry: OutboxEntry,
    private val request: FileUiOperation,
    private val viewModel: FilesViewModel
) : suspend () -> Unit {

    override suspend fun invoke() {
        val repository = viewModel.fileRepository
        when (mode) {
            0 -> {
                val result = repository.acceptContactOffer(entry.transfer, entry.owner)
                if (result.exceptionOrNull() == null) {
                    // runOnSession runs on every path, so the pending request is always
                    // resolved with a success or failure callback.
                    viewModel.runOnSession(request, FilesViewModelAction(viewModel, 23))
                } else {
                    viewModel.runOnSession(request, FilesViewModelAction(viewModel, 24))
                }
            }
            else -> {
                // Declining uses only the transfer id, so the entry's owner plays no part here.
                val result = repository.declineManualOffer(entry.transfer.id)
                if (result.exceptionOrNull() == null) {
                    viewModel.runOnSession(request, ContactStateResetCallback(viewModel, 7))
                } else {
                    viewModel.runOnSession(request, ContactStateResetCallback(viewModel, 8))
                }
            }
        }
    }

}
