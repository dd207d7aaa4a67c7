/*
 * Pairs an auth session snapshot with the file UI operation.
 */
package app.ui.files

import app.clipboard3.AuthSessionSnapshot

data class FileSendOperation(
    val session: AuthSessionSnapshot,
    val ui: FileUiOperation,
)
