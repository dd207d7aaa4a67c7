/*
 * Value type for a folder id, whose equality follows folderId.
 */
package com.pritabex.app.data.repository

data class SharedFolderWriteScope(@JvmField val folderId: String)
