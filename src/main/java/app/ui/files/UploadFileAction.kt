/*
 * Suspend callable that uploads or retries one outbox file. A file already marked queued is
 * retried directly with replace forced to true, and its errors propagate to the caller. Any other
 * file is retried while a foreground transfer lease is held, and any failure other than
 * cancellation is reported through runOnSession. The shared status ref records the stage that was
 * reached.
 */
package app.ui.files

import android.content.Context
import app.clipboard3.AuthSessionSnapshot
import app.clipboard2.ForegroundTransferLease
import app.clipboard2.LeaseHelper
import com.pritabex.app.data.repository.TransferStage
import kotlin.jvm.internal.Ref

internal class UploadFileAction(
    private val viewModel: FilesViewModel,
    private val fileId: String,
    private val status: Ref.ObjectRef<TransferStage>,
    private val context: Context,
    private val session: AuthSessionSnapshot,
    private val replace: Boolean,
    private val request: FileSendOperation
) : suspend () -> Unit? {

    override suspend fun invoke(): Unit? {
        val repository = viewModel.fileRepository
        if (viewModel.outboxItems.value.any { it.fileRecordId == fileId && it.status == "queued" }) {
            status.element = TransferStage.Upload
            return repository.retryTransfer(fileId, true).getOrThrow().let { Unit }
        }
        val fileName = viewModel.outboxItems.value
            .firstOrNull { it.fileRecordId == fileId }
            ?.originalFileName
            ?: "file"
        val notification = Ref.ObjectRef<Any?>()
        val result = runCatching {
            notification.element = LeaseHelper.acquireLease(context, viewModel.tokenStore, session, fileName)
            // The finally block stops the lease even when the retry throws. If acquireLease itself
            // throws, notification stays null and nothing is stopped.
            try {
                status.element = TransferStage.Upload
                repository.retryTransfer(fileId, replace).getOrThrow()
            } finally {
                (notification.element as ForegroundTransferLease?)?.let { LeaseHelper.stopTransfer(context, it) }
            }
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            // Cancellation is rethrown rather than reported, so a cancelled coroutine never shows
            // up as an upload failure.
            if (error is kotlinx.coroutines.CancellationException) throw error
            viewModel.runOnSession(request.ui) { viewModel.reportFailure(error, status.element, fileName) }
            return Unit
        }
        // null comes back only after a successful leased upload. The queued path and the
        // reported-failure path both return Unit.
        return null
    }

}
