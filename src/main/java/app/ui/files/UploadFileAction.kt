package app.ui.files

import android.content.Context
import app.clipboard3.AuthSessionSnapshot
import app.worker.Async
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

    /**
     * Returns whatever retryUpload gives for a queued file, Unit after a failure is reported, and
     * null after a successful upload.
     */
    override suspend fun invoke(): Unit? {
        val repository = viewModel.fileRepository
        // An upload that is already queued is retried instead of started again.
        if (repository.isUploadQueued(fileId)) {
            status.element = TransferStage.Upload
            return repository.retryUpload(fileId)
        }
        val fileName = viewModel.outboxItems.value
            .firstOrNull { it.fileRecordId == fileId }
            ?.originalFileName
            ?: "file"
        // The start and stop actions share this holder, so the stop action can reach what the
        // start action put there.
        val notification = Ref.ObjectRef<Any?>()
        val result = Async.runBracketed(
            UploadStartAction(notification, context, viewModel, session, fileName, 0),
            UploadStopAction(notification, context, 0),
            UploadFileTask(status, viewModel, fileId, replace, null)
        )
        val error = result.exceptionOrNull()
        if (error != null) {
            viewModel.runOnSession(request.ui, UploadFailureAction(viewModel, error, status, fileName, 0))
            return Unit
        }
        return null
    }

}
