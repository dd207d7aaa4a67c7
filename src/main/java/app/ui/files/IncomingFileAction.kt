/*
 * Carries a file id together with an auth session snapshot as one value.
 */
package app.ui.files

import app.clipboard3.AuthSessionSnapshot

data class IncomingFileAction(
    val fileId: String,
    val session: AuthSessionSnapshot,
)
