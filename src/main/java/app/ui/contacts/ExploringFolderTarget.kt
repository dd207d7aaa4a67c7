/*
 * Holds the owner identity, folder id, display name and upload permission of a folder target.
 */
package app.ui.contacts

import app.clipboard3.ClipboardSessionIdentity

data class ExploringFolderTarget(
    val owner: ClipboardSessionIdentity,
    val folderId: String,
    val displayName: String,
    val canUpload: Boolean,
)
