/*
 * Uploads one selected content Uri to the given contact through fileRepository, after checking
 * that the account identity and auth session are still current. The input stream is closed by use
 * whether the upload returns or throws.
 */
package app.ui.files

import android.content.Context
import android.net.Uri
import com.pritabex.app.data.repository.RepositoryException
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardSessionIdentity

internal suspend fun FilesViewModel.fileImportCoroutine(
    account: ClipboardSessionIdentity,
    context: Context,
    source: Uri,
    request: AuthSessionSnapshot,
    displayName: String,
    contactUserId: String,
): Result<Unit> {
    tokenStore.requireIdentity(account)
    // A null stream becomes a RepositoryException with code source_unreadable rather than a null
    // result.
    val stream = context.contentResolver.openInputStream(source)
        ?: throw RepositoryException("source_unreadable", false, "The selected file cannot be opened. Select it again.", null)
    return stream.use {
        // The file is staged in the outbox for the contact, then sent; a failed send stays on its
        // outbox row.
        tokenStore.requireAuth(request)
        // Progress example: done 512 of total 2048 gives 25, and a total of zero gives null. The
        // upload's value is dropped by map, leaving Result<Unit>.
        fileRepository.upload(it, displayName, null, source.toString(), null, false, contactUserId, account) { done, total ->
            sendProgress.value = if (total > 0L) (done * 100L / total).toInt() else null
        }.map { }
    }
}
