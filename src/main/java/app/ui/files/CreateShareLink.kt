/*
 * Creates a share link for one file under the given identity and reports the outcome. The display
 * name is read first, and then the repository creates the link. On success, the code sends an
 * analytics event, records the result, and reloads and applies the link list, with each UI step
 * passed through runWithSession with the callback. On failure, the code only shows the error.
 */
package app.ui.files

import android.content.Context
import android.net.Uri
import app.clipboard3.Analytics
import app.clipboard3.ClipboardSessionIdentity

internal suspend fun CreateShareLink(
    viewModel: FilesViewModel,
    scope: ClipboardSessionIdentity,
    fileUri: Uri,
    expiryHours: Int,
    sizeLimit: Int?,
    owner: kotlinx.coroutines.CoroutineScope,
    context: Context,
    callback: FileUiOperation,
) {
    // The name is read inside runIfIdentity with this scope, which ties it to the same identity
    // passed to createShareLink; an unreadable name fails the create.
    val fileName = viewModel.tokenStore.runIfIdentity(scope) {
        viewModel.queryDisplayName(context, fileUri)
    }.orEmpty()
    // onProgress is a no-op, so this create reports no progress; the outcome is handled by the
    // fold below.
    viewModel.shareLinkRepository.createShareLink(
        sourceUri = fileUri,
        originalFileName = fileName,
        deviceIdentity = scope,
        expiryHours = expiryHours,
        downloadLimit = sizeLimit,
        onProgress = {},
    ).fold(
        onSuccess = { result ->
            val sizeBytes = result.response.sizeBytes
            Analytics.capture(
                event = "share_link_created",
                properties = mapOf(
                    "origin_surface" to "files_screen",
                    "expiry_set" to (expiryHours > 0),
                    "size_bucket" to when {
                        // The buckets exclude their upper bound. For example, exactly 10240 bytes
                        // lands in 10kb_1mb, and a size of 0 or less lands in 0b.
                        sizeBytes <= 0L -> "0b"
                        sizeBytes < 10240L -> "lt_10kb"
                        sizeBytes < 1048576L -> "10kb_1mb"
                        sizeBytes < 104857600L -> "1mb_100mb"
                        else -> "gt_100mb"
                    },
                ),
            )
            viewModel.runWithSession(callback) {
                viewModel.recordShareResult(result, scope)
            }
            val links = viewModel.shareLinkRepository.loadShareLinks(
                limit = 50,
                deviceIdentity = scope,
            )
            viewModel.runWithSession(callback) {
                viewModel.applyShareLinks(links)
            }
        },
        onFailure = { error ->
            viewModel.runWithSession(callback) {
                viewModel.showShareFailure(error)
            }
        },
    )
}
