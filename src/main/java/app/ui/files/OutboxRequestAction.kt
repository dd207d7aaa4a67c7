package app.ui.files

import com.pritabex.app.data.repository.OutboxEntry

internal class OutboxRequestAction(
    private val mode: Int,
    private val entry: OutboxEntry,
    private val request: PendingRequest,
    private val viewModel: FilesViewModel
) : suspend () -> Unit {

    override suspend fun invoke() {
        val repository = viewModel.outboxRepository
        // Mode 0 sends the entry, and any other mode deletes it. Success means only that the
        // result holds no exception.
        when (mode) {
            0 -> {
                val result = repository.send(entry)
                if (result.exceptionOrNull() == null) {
                    // completeRequest runs on every path, so the pending request is always
                    // resolved with a success or failure callback.
                    viewModel.completeRequest(request, ViewModelAction(viewModel, 23))
                } else {
                    viewModel.completeRequest(request, ViewModelAction(viewModel, 24))
                }
            }
            else -> {
                val result = repository.delete(entry)
                if (result.exceptionOrNull() == null) {
                    viewModel.completeRequest(request, ViewModelCallback(viewModel, 7))
                } else {
                    viewModel.completeRequest(request, ViewModelCallback(viewModel, 8))
                }
            }
        }
    }

}
