/*
 * Identifies a folder by id; owner, display name and default scope may be null.
 */
package com.pritabex.app.data.model

data class FolderInfo(
    val folderId: String,
    val userId: String?,
    val displayName: String?,
    val defaultScope: String?
)
