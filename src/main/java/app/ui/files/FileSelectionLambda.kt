/*
 * Handles selections on the files screen, chosen by kind. Kind 0 fetches a CachedFile again, kind
 * 1 cancels an upload, and any other kind cancels a download for the given device id. Each branch
 * clears selectedFile before it acts, so the selection closes first.
 */
package app.ui.files

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import com.pritabex.app.data.db.CachedFile
import kotlinx.coroutines.launch
import app.clipboard3.computeSessionKey

class FileSelectionLambda(
    val viewModel: FilesViewModel,
    val selectedFile: MutableState<CachedFile?>,
    val kind: Int,
) : (Any?) -> Unit {

    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val file = value as CachedFile
                selectedFile.value = null
                val fileId = file.id
                val expectedSessionId = file.ownerScope
                // Without a valid session nothing is fetched, even for a file with no owner scope.
                val currentSession = viewModel.tokenStore.validSessionOf()
                // Only act when the file belongs to the current session (or has no owner scope).
                if (currentSession != null && (expectedSessionId == null || computeSessionKey(currentSession) == expectedSessionId)) {
                    // The file is fetched again into the inbox; a failed fetch leaves the row as it was.
                    viewModel.viewModelScope.launch {
                        // Failures other than cancellation are dropped. refresh(false) runs after
                        // both success and failure, so the list reloads either way.
                        runCatching { viewModel.fileRepository.downloadFile(currentSession, null, file.originalFileName ?: "file", fileId, viewModel.appContext) }
                            .onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }
                        viewModel.refresh(false)
                    }
                }
            }
            1 -> {
                val deviceId = value as String
                selectedFile.value = null
                viewModel.cancelTransfer(deviceId, upload = true)
            }
            else -> {
                val deviceId = value as String
                selectedFile.value = null
                viewModel.cancelTransfer(deviceId, upload = false)
            }
        }
    }
}
