package app.ui.files

import app.clipboard3.AuthSessionSnapshot

/** A request for one file, bound to the session it was made under. */
data class OwnedFileRequest(val fileId: String, val snapshot: AuthSessionSnapshot)
