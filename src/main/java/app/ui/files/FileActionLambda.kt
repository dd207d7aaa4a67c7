/*
 * Routes one file-screen action, chosen by kind, to its handler. Kinds 0 to 2 start a download of
 * a CachedFile through the view model, kinds 3 and 4 hand a local File to another app through a
 * FileProvider content URI, kind 5 opens a share link, and any other kind copies a link to the
 * clipboard. Kinds 1 and 2 pass a new instance of this class, with kind 4 or 3, as the export
 * handler for the downloaded file. Share, view and copy failures become messages through
 * setMessage.
 */
package app.ui.files

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import app.ui.clipboard.MappingFunction
import com.foldpair.app.R
import com.pritabex.app.data.db.CachedFile
import java.io.File

class FileActionLambda(
    val viewModel: FilesViewModel,
    val context: Context,
    val kind: Int,
) : (Any?) -> Unit {

    /**
     * Same object with context and view model in swapped order; the kind 1 and 2 branches build
     * their export handlers through it.
     */
    constructor(context: Context, viewModel: FilesViewModel, kind: Int) : this(viewModel, context, kind)

    override fun invoke(value: Any?) {
        when (kind) {
            // Kind 0 is the only download that passes the context and the file's own name, falling
            // back to "file" when originalFileName is null.
            0 -> viewModel.downloadFile(
                fileId = (value as CachedFile).id,
                expectedSessionId = value.ownerScope,
                context = context,
                displayName = value.originalFileName ?: "file",
                exportHandler = { MappingFunction(24).invoke(it) },
            )
            // Kind 1 downloads with no context and hands the result to kind 4, which opens the
            // File in a viewer.
            1 -> viewModel.downloadFile(
                fileId = (value as CachedFile).id,
                expectedSessionId = value.ownerScope,
                context = null,
                displayName = "file",
                exportHandler = FileActionLambda(context, viewModel, 4),
            )
            // Kind 2 is the same download, handed to kind 3 so the result goes to the share
            // chooser.
            2 -> viewModel.downloadFile(
                fileId = (value as CachedFile).id,
                expectedSessionId = value.ownerScope,
                context = null,
                displayName = "file",
                exportHandler = FileActionLambda(context, viewModel, 3),
            )
            // A null File skips the branch silently. Any exception, such as a file outside the
            // FileProvider paths or no app to receive it, shows the share-sheet message.
            3 -> (value as File?)?.let { file ->
                try {
                    val fileUri = FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        file,
                    )
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = context.contentResolver.getType(fileUri) ?: "*/*"
                        putExtra(Intent.EXTRA_STREAM, fileUri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    context.startActivity(Intent.createChooser(intent, "Share file"))
                } catch (e: Exception) {
                    viewModel.setMessage(context.getString(R.string.files_msg_share_sheet))
                }
            }
            4 -> (value as File?)?.let { file ->
                try {
                    val fileUri = FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        file,
                    )
                    val mimeType = context.contentResolver.getType(fileUri) ?: "*/*"
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(fileUri, mimeType)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    context.startActivity(intent)
                } catch (e: Exception) {
                    viewModel.setMessage(context.getString(R.string.files_msg_no_app))
                }
            }
            5 -> viewModel.openShareLink(
                context,
                value as String,
                false,
            )
            else -> {
                // Every kind other than 0 to 5 lands here and expects the value to be a URL
                // string. A missing clipboard service and a thrown exception both count as not
                // copied.
                val url = value as String
                val copied = try {
                    val clipboard = context.getSystemService(ClipboardManager::class.java)
                    if (clipboard == null) {
                        false
                    } else {
                        clipboard.setPrimaryClip(
                            ClipData.newPlainText("Sampleapp share link", url)
                        )
                        true
                    }
                } catch (e: Exception) {
                    false
                }
                viewModel.setMessage(
                    context.getString(
                        if (copied) {
                            R.string.files_link_copied
                        } else {
                            R.string.files_link_copy_failed
                        }
                    )
                )
            }
        }
    }
}
