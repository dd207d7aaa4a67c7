package app.ui.files

import app.clipboard3.AuthSessionSnapshot

/** The session an import runs under, taken under the session store lock. */
data class SessionContext(val snapshot: AuthSessionSnapshot)
