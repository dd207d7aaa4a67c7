/*
 * Runs CreateShareLink inside runWithSessionSuspend and turns any non-cancellation exception into
 * a generic share failure. Cancellation is rethrown so the coroutine still stops. In every
 * outcome, the finally block clears linkInProgress through runOnSession.
 */
package app.ui.files

import android.content.Context
import android.net.Uri
import java.util.concurrent.CancellationException
import app.clipboard3.ClipboardSessionIdentity

internal suspend fun ShareLinkRetry(
    viewModel: FilesViewModel,
    liveResults: FileUiOperation,
    owner: kotlinx.coroutines.CoroutineScope,
    scope: ClipboardSessionIdentity,
    fileUri: Uri,
    expiryHours: Int,
    context: Context,
    sizeLimit: Int?,
) {
    try {
        viewModel.runWithSessionSuspend(liveResults) {
            CreateShareLink(viewModel, scope, fileUri, expiryHours, sizeLimit, owner, context, liveResults)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        viewModel.runWithSession(liveResults) {
            viewModel.showShareFailure()
        }
    } finally {
        viewModel.runOnSession(liveResults) {
            viewModel.linkInProgress.value = false
        }
    }
}
