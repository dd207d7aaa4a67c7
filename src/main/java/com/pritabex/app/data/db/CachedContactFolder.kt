/*
 * Room entity caching contact folders for each account; the composite key lets one folder id
 * appear once under each owning account.
 */
package com.pritabex.app.data.db

import androidx.room.Entity

@Entity(tableName = "contact_folder_cache", primaryKeys = ["ownerAccountId", "folderId"])
data class CachedContactFolder(
    val ownerAccountId: String,
    val folderId: String,
    val displayName: String,
    val role: String,
    val membershipStatus: String,
    val isOwner: Boolean,
    val joinedAtUtc: String?,
)
