/*
 * Reads a user-picked content URI and uploads it under a foreground lease, then reports the result
 * through the view model. Progress is a shared reference, so reportFailure sees the stage that was
 * set last.
 */
package app.ui.files

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import app.clipboard2.ForegroundTransferLease
import app.clipboard2.LeaseHelper
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.repository.TransferStage
import com.pritabex.app.data.repository.RepositoryException
import kotlin.jvm.internal.Ref
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardSessionIdentity

internal suspend fun readFileCoroutine(
    viewModel: FilesViewModel,
    identity: ClipboardSessionIdentity,
    resolver: ContentResolver,
    uri: Uri,
    progress: Ref.ObjectRef<TransferStage>,
    appContext: Context,
    uiToken: AuthSessionSnapshot,
    displayName: String,
    expectedSessionId: String,
    target: CachedDevice?,
    sendSession: FileSendOperation,
) {
    viewModel.tokenStore.requireIdentity(identity)
    // A null stream throws before the runCatching block, so this error reaches the caller and not
    // reportFailure.
    val stream = resolver.openInputStream(uri) ?: throw RepositoryException(
        "source_unreadable",
        false,
        "The selected file cannot be opened. Select it again.",
        null,
    )
    stream.use { input ->
        progress.element = TransferStage.ForegroundService
        val err = Ref.ObjectRef<String?>()
        // The foreground lease keeps the upload alive while it runs and is stopped after it.
        var lease: ForegroundTransferLease? = null
        runCatching {
            // If acquiring the lease throws, lease stays null and the finally block has nothing to
            // stop.
            lease = LeaseHelper.acquireLease(appContext, viewModel.tokenStore, uiToken, displayName)
            try {
                // getOrThrow turns a failed Result into a thrown exception, so it reaches
                // onFailure in the fold.
                uploadStreamSuspendLambda(progress, viewModel, input, displayName, expectedSessionId, uri, target, identity, err, appContext).getOrThrow()
            } finally {
                lease?.let { LeaseHelper.stopTransfer(appContext, it) }
            }
        }.fold(
            onSuccess = { viewModel.runWithSession(sendSession.ui, ShareToast(viewModel, appContext, 3)) },
            onFailure = { cause ->
                if (cause is kotlinx.coroutines.CancellationException) throw cause
                viewModel.runWithSession(sendSession.ui) {
                    viewModel.reportFailure(cause, progress.element, displayName)
                }
            },
        )
    }
}
