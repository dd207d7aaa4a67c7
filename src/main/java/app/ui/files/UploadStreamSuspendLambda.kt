/*
 * Starts an upload of a file stream through the view model's repository. It first marks the shared
 * stage holder as Upload, then forwards each transferred and total byte count to the view model.
 */
package app.ui.files

import android.content.Context
import android.net.Uri
import app.clipboard3.ClipboardSessionIdentity
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.repository.TransferStage
import java.io.InputStream
import kotlin.jvm.internal.Ref

internal suspend fun uploadStreamSuspendLambda(
    status: Ref.ObjectRef<TransferStage>,
    viewModel: FilesViewModel,
    stream: InputStream,
    name: String,
    mode: String?,
    uri: Uri,
    device: CachedDevice?,
    callback: ClipboardSessionIdentity,
    errorCode: Ref.ObjectRef<String?>,
    context: Context
): Result<Any?> {
    status.element = TransferStage.Upload
    // The URI is passed as text, along with the device name. With a null device the name is null
    // and the offline flag is false.
    return viewModel.fileRepository.upload(
        stream,
        name,
        mode,
        uri.toString(),
        device?.deviceName,
        // An offline target device is delivered later through the server.
        device != null && !device.isOnline,
        null,
        callback
    ) { transferred, total ->
        viewModel.updateUploadProgress(errorCode, context, transferred, total)
    }
}
