/*
 * Runs one file upload after an auth check and reports any non-cancellation failure together with
 * the transfer stage it reached. In every case it then removes its job from activeJobs and resets
 * the state. flushOutbox runs afterwards unless the coroutine was cancelled.
 */
package app.ui.files

import android.content.Context
import app.clipboard3.AuthSessionSnapshot
import com.pritabex.app.data.repository.TransferStage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

internal class TransferJobLambda(
    private val viewModel: FilesViewModel,
    private val tracker: AuthSessionSnapshot,
    private val session: FileSendOperation,
    private val key: String,
    private val context: Context,
    private val forceRefresh: Boolean,
) {
    suspend fun invoke(scope: CoroutineScope) {
        val ui: FileUiOperation = session.ui
        val jobs = viewModel.activeJobs;
        // Status shared with the upload action
        val resultRef1: Ref.ObjectRef<TransferStage> = Ref.ObjectRef()
        // The stage starts at ForegroundService, so a failure that happens before UploadFileAction
        // updates the ref is reported at that stage.
        resultRef1.element = TransferStage.ForegroundService

        try {
            val sessionStore = viewModel.tokenStore;
            val upload = UploadFileAction(
                viewModel,
                key,
                resultRef1,
                context,
                tracker,
                forceRefresh,
                session,
            );
            // The upload runs only while the session it was started under is still signed in.
            sessionStore.requireAuth(tracker)
            upload()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            viewModel.runWithSession(ui) {
                viewModel.reportFailure(error, resultRef1.element, null)
            }
        } finally {
            // Unregister this transfer's job and reset the UI state
            val currentContext: CoroutineContext = scope.coroutineContext;
            val keyPart = currentContext[Job];
            if (keyPart != null) {
                // The two-argument remove drops the entry only if the key still maps to this job,
                // so a newer job stored under the same key stays in place.
                jobs.remove(key, keyPart);
            }
            viewModel.runOnSession(
                ui,
                ContactStateResetCallback(viewModel, 14),
            );
        }
        viewModel.flushOutbox();
    }
}
