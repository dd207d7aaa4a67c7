package app.ui.files

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.coroutineContext
import com.pritabex.app.data.repository.TransferStage
import java.util.concurrent.CancellationException
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardSessionIdentity

private suspend fun TransferJob(
    viewModel: FilesViewModel,
    sessionId: ClipboardSessionIdentity,
    fileUri: String,
    pickedFiles: List<*>,
    request: FileSendOperation,
    context: Context,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    state: AuthSessionSnapshot,
) {
    val callback = request.ui
    // Updated by the upload while it runs, so a failure can report where it stopped
    var stage: TransferStage = TransferStage.Source
    // Set by onItem during the upload, so a failure can name the item it was on.
    var failedItem: Any? = null
    try {
        // The upload runs only while the session it was picked under is still signed in.
        viewModel.tokenStore.requireAuth(state)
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
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it ends the coroutine instead of being shown as a transfer
        // failure.
        throw e
    } catch (e: Exception) {
        viewModel.runWithSession(callback) {
            viewModel.reportFailure(e, stage, failedItem as? String)
        }
    } finally {
        // Busy rows are cleared on success, failure and cancellation alike.
        viewModel.runOnSession(callback) {
            viewModel.syncing.value = false
        }
    }
    // Only reached after success or a handled failure, because cancellation leaves through the
    // rethrow.
    viewModel.flushOutbox()
}

/**
 * The send of files picked for one own device, started from the pick result. The job stays in
 * activeJobs under [key] while it runs, so it can be cancelled.
 */
internal class TransferJobParams(
    private val context: Context,
    private val receiverId: String,
    private val uris: List<Uri>,
    private val target: FileSendOperation,
    private val viewModel: FilesViewModel,
    private val key: String,
    private val identity: ClipboardSessionIdentity,
) {
    suspend fun invoke() {
        val job = coroutineContext[Job]
        job?.let { viewModel.activeJobs[key] = it }
        try {
            coroutineScope { TransferJob(viewModel, identity, receiverId, uris, target, context, this, target.session) }
        } finally {
            job?.let { viewModel.activeJobs.remove(key, it) }
        }
    }
}
