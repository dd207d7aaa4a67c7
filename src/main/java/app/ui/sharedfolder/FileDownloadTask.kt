/*
 * Downloads one remote browse entry into a local file and can hand that file to a follow-up
 * action. run calls repository.downloadFile and reports failures through callback. Its finally
 * block deletes the file unless the action returned true. It also clears the view model's
 * selection and error state if they still point at this entry, even when the download throws or is
 * cancelled.
 */
package app.ui.sharedfolder

import app.clipboard.ActionLambda
import app.clipboard3.AuthSessionSnapshot
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.repository.RemoteBrowseSuccess
import com.pritabex.app.data.repository.RemoteBrowseFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.io.File

class FileDownloadTask(
    private val owner: BrowseViewModel,
    private val provider: ListingState,
    private val entry: BrowseEntry,
    private val target: AuthSessionSnapshot,
    private val key: String,
    private val action: suspend (AuthSessionSnapshot, File) -> Boolean,
    private val callback: (RemoteMessage) -> Unit
) {

    suspend fun run(scope: CoroutineScope) {

        val driver = owner.driver
        val repository = driver.browseRepository

        val pathState = owner.selectedSourcePathState
        val errorState = owner.sourceSelectionErrorState

        var file: File? = null
        var autoReturn = false

        try {

            // This is the Job from the caller's coroutine context, which may be null if the scope
            // carries none, and it is passed to the progress tracker.
            val job = scope.coroutineContext[Job]

            // A size of zero or less becomes null. For example, a sizeBytes of 0 sends totalBytes
            // = null instead of a zero total.
            val result = repository.downloadFile(
                targetDeviceId = provider.device.deviceId,
                targetPath = entry.path,
                targetName = entry.name,
                totalBytes = entry.sizeBytes.takeIf { it > 0 },
                tracker = ActionLambda(job, owner, entry, 17),
                targetPin = target,
                outputPath = key
            )

            when (result) {

                is RemoteBrowseSuccess -> {

                    // The file is recorded before the action runs, so the finally block can still
                    // delete it if the action throws or returns false.
                    file = result.value

                    // Hand the file on only while the same location is still shown
                    if (owner.autoRefresh && owner.currentPath == key) {
                        autoReturn = action(target, result.value)
                    }
                }

                is RemoteBrowseFailure -> {
                    // With autoRefresh off, the failure is dropped silently, but the cleanup in
                    // finally still runs.
                    if (owner.autoRefresh) {
                        callback(RemoteMessage(result.message))
                    }
                }
            }

        } finally {

            // The downloaded file is removed unless the follow-up action kept it
            if (!autoReturn) {
                repository.deletePartialFile(file)
            }

            // The state is cleared only if the selected path is still this entry's path, so a
            // newer selection made during the download is left untouched.
            if (pathState.value == entry.path) {

                pathState.value = null
                errorState.value = null
            }
        }
    }
}
