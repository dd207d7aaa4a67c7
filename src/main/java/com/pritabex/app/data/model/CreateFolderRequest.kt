/*
 * Holds the one display name given to a new folder.
 */
package com.pritabex.app.data.model

data class CreateFolderRequest(
    val displayName: String,
)
