/*
 * Imports a list of chosen Uris as uploads to one contact and stops at the first failure. It first
 * refreshes the contacts snapshot and confirms that the contact is still among the visible
 * contacts. Then, for each Uri, it rechecks the signed-in identity, tries to keep read permission,
 * resolves a display name and runs fileImportCoroutine on the IO dispatcher. After every file
 * succeeds, the summary is shown through runWithSession on callback.ui.
 */
package app.ui.files

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pritabex.app.data.repository.ApiResponseHelpers
import com.pritabex.app.data.repository.FilesLoadedState
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardSessionIdentity
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FilesViewModel.fileSelectionImportTask(
    account: ClipboardSessionIdentity,
    uris: List<Uri>,
    scope: CoroutineScope,
    context: Context,
    callback: FileSendOperation,
    contactUserId: String,
    session: AuthSessionSnapshot,
) {
    val currentFile = contactsRepository
    if (!tokenStore.isCurrentIdentity(account)) throw IllegalStateException(
        "The signed-in account changed before file selection completed."
    )
    val refreshed = currentFile.refreshSnapshot(Instant.now().toString())
    // The identity is checked again after the suspending refresh. A snapshot that is not
    // FilesLoadedState is handled the same as a missing contact.
    if (!tokenStore.isCurrentIdentity(account) || refreshed !is FilesLoadedState) {
        throw IllegalStateException("This contact is no longer available. Refresh Contacts.")
    }
    val contact = ApiResponseHelpers.visibleContacts(refreshed.snapshot.contacts, currentFile.blockedContactIdsFlow.value)
        .firstOrNull { it.contactUserId == contactUserId }
        ?: throw IllegalStateException("This contact is no longer available. Refresh Contacts.")
    var imported = 0
    for (selected in uris) {
        // The identity is rechecked before each file. When this throws, files already uploaded
        // stay uploaded and no summary is shown.
        if (!tokenStore.isCurrentIdentity(account)) {
            throw IllegalStateException("The signed-in account changed.")
        }
        // A failure to persist the permission is swallowed, so it does not stop the import.
        runCatching { context.contentResolver.takePersistableUriPermission(selected, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        val displayName = queryDisplayName(context, selected)
            ?: "file"
        // getOrThrow turns a failed upload into an exception that ends the loop. When that
        // happens, imported counts only the files before it.
        withContext(Dispatchers.IO) {
            fileImportCoroutine(account, context, selected, session, displayName, contactUserId)
        }.getOrThrow()
        imported++
    }
    runWithSession(callback.ui) {
        showImportSummary(context, contact, imported)
    }
}
