/*
 * Identifies a selected file by tab, id, owning session and generation.
 */
package app.ui.files

import app.clipboard3.ClipboardSessionIdentity

data class FilesSelection(
    val tab: Int,
    val id: String,
    val owner: ClipboardSessionIdentity,
    val generation: Long,
)
