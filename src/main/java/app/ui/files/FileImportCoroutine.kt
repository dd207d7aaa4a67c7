package app.ui.files

import android.content.Context
import android.net.Uri
import app.worker.Async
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
    // The account check runs before the file is opened, so nothing is read for a stale session.
    tokenStore.requireIdentity(account)
    // A null stream becomes an error asking the user to select the file again.
    val stream = context.contentResolver.openInputStream(source)
        ?: throw RepositoryException("source_unreadable", false, "The selected file cannot be opened. Select it again.", null)
    return stream.use {
        // Shared by the import step and the failure and cleanup steps.
        var handle: EncryptedTransferHandle? = null
        // The handle stays null if staging throws before assigning it, so both the abandon and
        // release steps can receive null.
        Async.runWithCleanup(
            { abandonImport(handle, context, request, displayName) },
            { releaseTransferHandle(handle, context) },
            {
                handle = stageEncryptedImport(source, stream, displayName, contactUserId, account, context)
            },
        )
    }
}
