/*
 * Bundles a session identity with two string values, as passed to runWithSession.
 */
package app.ui.files

import app.clipboard3.ClipboardSessionIdentity

data class FileUiOperation(
    val owner: ClipboardSessionIdentity,
    val key: String,
    val id: String,
)
