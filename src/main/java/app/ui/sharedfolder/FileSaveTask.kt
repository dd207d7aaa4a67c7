/*
 * Saves a downloaded temporary file under the entry's original name, for use as the follow-up
 * action of FileDownloadTask. The session snapshot it receives is forwarded as targetPin, and
 * allowOverwrite is always false. The result is passed to onSuccess or onError only while the view
 * model's autoRefresh flag is set.
 */
package app.ui.sharedfolder

import app.clipboard2.ItemActionDispatcher
import app.clipboard3.AuthSessionSnapshot
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.repository.RemoteBrowseSuccess
import com.pritabex.app.data.repository.RemoteBrowseFailure
import java.io.File

class FileSaveTask(
    private val owner: BrowseViewModel,
    private val entry: BrowseEntry,
    private val onSuccess: ItemActionDispatcher,
    private val onError: (RemoteMessage) -> Unit
) : suspend (AuthSessionSnapshot, File) -> Boolean {

    override suspend fun invoke(
        scope: AuthSessionSnapshot,
        file: File
    ): Boolean {

        val driver = owner.driver
        val repository = driver.browseRepository

        // Because invoke returns false on every path, FileDownloadTask always deletes the
        // temporary file afterwards, whether this save succeeded or failed.
        when (
            val result =
                repository.saveDownloadedFile(
                    temporaryFile = file,
                    sourceName = entry.name,
                    targetPin = scope,
                    allowOverwrite = false
                )
        ) {

            is RemoteBrowseSuccess -> {
                if (owner.autoRefresh) {
                    onSuccess(result.value)
                }
            }

            is RemoteBrowseFailure -> {
                if (owner.autoRefresh) {
                    onError(RemoteMessage(result.message))
                }
            }
        }

        // The temporary file is never kept by the caller
        return false
    }
}
