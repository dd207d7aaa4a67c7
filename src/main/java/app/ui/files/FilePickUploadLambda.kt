/*
 * Uploads the content picked for one target device. It checks the owner identity, finds the cached
 * device by id, then either hands several URIs to the repository as one manual batch or reads a
 * single URI on the IO dispatcher. The status and fileName refs are holders passed in by the
 * caller, and this code writes the current stage and the chosen name into them.
 */
package app.ui.files

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.InputStream
import com.pritabex.app.data.db.CachedDevice
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardSessionIdentity
import com.pritabex.app.data.repository.ManualTransferBatchInput
import com.pritabex.app.data.repository.StreamOpener
import com.pritabex.app.data.repository.TransferStage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public class FilePickUploadLambda(private val fileRepo: FilesViewModel, val owner: ClipboardSessionIdentity, val context: Context, val uris: List<Uri>, val status: Ref.ObjectRef<TransferStage>, val deviceId: String, val scope: kotlinx.coroutines.CoroutineScope, val fileName: Ref.ObjectRef<String>, val target: FileSendOperation, val uploadRequest: AuthSessionSnapshot) {
    public suspend operator fun invoke() {
        this.fileRepo.tokenStore.requireIdentity(this.owner)
        // Null when no cached device has this id; the batch then gets a null device name.
        val device: CachedDevice? = (this.fileRepo.devices.value as Iterable<CachedDevice>).find { it.deviceId == this.deviceId }
        val resolver: ContentResolver = this.context.contentResolver
        // Several picks are staged as one manual batch; a single pick is uploaded directly.
        if (this.uris.size > 1) {
            val batchInputs: List<ManualTransferBatchInput> = this.uris.map { uri ->
                runCatching { resolver.takePersistableUriPermission(uri, 1) }
                val name: String = fileRepo.queryDisplayName(this.context, uri) ?: "file"
                // The opener is a lambda, so each stream is opened only when the batch reads it.
                ManualTransferBatchInput(name, uri.toString()) { StreamOpener(resolver, uri, 3).invoke() as InputStream }
            }
            // Set before the batch call, so a failure report reads Staging unless the stage
            // changes meanwhile.
            this.status.element = TransferStage.Staging
            val result: Result<String> = fileRepo.fileRepository.sendManualTransferBatch(batchInputs, this.deviceId, device?.deviceName, this.owner)
            val operationKey = this.target.ui.key
            val error = result.exceptionOrNull()
            if (error == null) {
                fileRepo.runWithSession(this.target.ui, ShareToast(fileRepo, this.context, 3))
            } else {
                fileRepo.runWithSession(this.target.ui) { fileRepo.reportFailure(error, this.status.element, null) }
            }
        } else {
            // single() throws when the list is empty, so an empty pick ends here.
            val uri: Uri = this.uris.single()
            runCatching { resolver.takePersistableUriPermission(uri, 1) }
            val name: String = fileRepo.queryDisplayName(this.context, uri) ?: "file"
            this.fileName.element = name
            withContext(Dispatchers.IO) {
                readFileCoroutine(fileRepo, owner, resolver, uri, status, context, uploadRequest, name, deviceId, device, target)
            }
        }
    }
}
