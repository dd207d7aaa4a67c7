package com.pritabex.app.data.repository

import app.clipboard3.AuthSessionSnapshot

/** Folder id resolved for a session. */
data class ScopeFolder(
    val session: AuthSessionSnapshot,
    val folderId: String,
)
