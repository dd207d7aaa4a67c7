/*
 * Wraps one entry download in the session store's suspending lock and cleans up after it. A
 * DownloadEntryAction gets the listing, entry, block and request id along with two shared holders
 * it may fill. Whether the locked run returns or throws, the finally block reads those holders to
 * decide about the file, then runs the request cleanup under the plain lock.
 */
package app.ui.remotefiles

import com.pritabex.app.data.repository.ApiResponseHelpers.deletePartialFile
import com.pritabex.app.data.model.BrowseEntry
import java.io.File
import kotlin.jvm.internal.Ref
import app.clipboard3.AuthSessionSnapshot

internal class BrowseFetchLambda(
    private val viewModel: RemoteBrowseViewModel,
    private val session: AuthSessionSnapshot,
    private val listing: FileListState,
    private val entry: BrowseEntry,
    private val block: suspend (Any?, Any?, Any?) -> Any?,
    private val requestId: Long,
    private val onResult: (() -> BrowseResult) -> Unit,
) {

    suspend operator fun invoke() {
        val store = viewModel.tokenStore
        // The holders outlive the locked call, so the finally block sees whatever file and flag
        // the action stored, or their defaults if it stored none.
        val fileRef = Ref.ObjectRef<File>()
        val cancelledRef = Ref.BooleanRef()
        try {
            store.runSuspendLocked(
                DownloadEntryAction(
                    viewModel = viewModel,
                    session = session,
                    listing = listing,
                    entry = entry,
                    fileRef = fileRef,
                    block = block,
                    requestId = requestId,
                    cancelledRef = cancelledRef,
                    onResult = onResult,
                    continuation = null,
                ),
            )
        } finally {
            // Runs on success and on failure alike: drop the file unless the flag was set, then release the request.
            if (!cancelledRef.element) {
                val file = fileRef.element
                deletePartialFile(file)
            }
            store.runLocked(RequestCleanupLambda(requestId, viewModel, 1))
        }
    }
}
