package app.ui.remotefiles

import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.repository.RepositoryFailure
import com.pritabex.app.data.repository.RepositorySuccess
import app.ui.files.FilesActionTask
import kotlin.jvm.internal.Ref
import app.clipboard3.RemoteSession
import app.clipboard3.SessionHandle

// Downloads the entry from the selected device; on success the result is stored and handed on,
// on failure an action task reporting it is posted to the session.
internal fun downloadEntryAction(
    viewModel: RemoteBrowseViewModel,
    remoteSession: RemoteSession,
    deviceHolder: DeviceSelection,
    browseEntry: BrowseEntry,
    resultRef: Ref.ObjectRef<Any?>,
    onDownloaded: suspend (Any?, RemoteSession, CompletionCallback) -> Unit,
    transferId: Long,
    completedRef: Ref.BooleanRef,
    onFailure: (Any?) -> Unit,
): suspend (SessionHandle) -> Unit = {
    val repository = viewModel.repository
    repository.requireValidSession(remoteSession, true)
    val deviceId = deviceHolder.device.deviceId
    val path = browseEntry.path
    val name = browseEntry.name
    // Unknown or empty sizes are passed as null
    val size = browseEntry.sizeBytes.takeIf { it > 0L }
    val result = viewModel.repository.downloadFile(
        deviceId,
        path,
        name,
        remoteSession,
        null,
        size,
        DownloadProgressCallback(viewModel, transferId, browseEntry),
    )
    when (result) {
        is RepositorySuccess -> {
            val value = result.value
            // The value is stored before onDownloaded runs, so the caller can read it through
            // resultRef even if that call suspends or throws.
            resultRef.element = value
            // The completion callback is built on completedRef, so completion shows up in the flag
            // the caller already holds.
            onDownloaded(value, remoteSession, CompletionCallback(completedRef, 0))
        }
        is RepositoryFailure -> repository.updateSession(remoteSession, FilesActionTask(8, onFailure, result))
    }
}
