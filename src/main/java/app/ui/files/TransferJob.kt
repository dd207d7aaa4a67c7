package app.ui.files

import android.content.Context
import com.pritabex.app.data.repository.TransferStage
import java.util.concurrent.CancellationException
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardSessionIdentity

private suspend fun TransferJob(
    viewModel: FilesViewModel,
    sessionId: ClipboardSessionIdentity,
    fileUri: String,
    pickedFiles: List<*>,
    request: FileTransferRequest,
    context: Context,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    state: AuthSessionSnapshot,
) {
    val callback = request.operation
    // Updated by the upload while it runs, so a failure can report where it stopped
    var stage: TransferStage = TransferStage.Source
    // Set by onItem during the upload, so a failure can name the item it was on.
    var failedItem: Any? = null
    try {
        viewModel.tokenStore.runExclusive {
            state.withSession {
                viewModel.uploadPickedFiles(
                    sessionId,
                    context,
                    pickedFiles,
                    fileUri,
                    coroutineScope,
                    request,
                    onStage = { stage = it },
                    onItem = { failedItem = it },
                )
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it ends the coroutine instead of being shown as a transfer
        // failure.
        throw e
    } catch (e: Exception) {
        viewModel.runWithSession(callback) {
            viewModel.showTransferFailure(e, stage, failedItem)
        }
    } finally {
        // Busy rows are cleared on success, failure and cancellation alike.
        viewModel.runOnSession(callback) {
            viewModel.clearBusyRows(callback)
        }
    }
    // Only reached after success or a handled failure, because cancellation leaves through the
    // rethrow.
    viewModel.flushOutbox()
}
