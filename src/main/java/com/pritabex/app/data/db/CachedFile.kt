package com.pritabex.app.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Indexed file metadata from completed files. */
@Entity(
    tableName = "cached_files",
    indices = [
        Index("folderId"),
        Index("isDeleted"),
        Index(value = ["ownerScope", "receiverDeviceId", "id"]),
        Index("ownerScope"),
        Index("receiverDeviceId")
    ]
)
/**
 * One row per id. The composite index serves lookups that filter on ownerScope and
 * receiverDeviceId together. The defaults let a row be built from metadata alone: not downloaded,
 * no local path, marked new, not dismissed, in the empty scope, bound to no receiver.
 */
data class CachedFile(
    @PrimaryKey val id: String,
    val relativePath: String?,
    val originalFileName: String?,
    val size: Long,
    val contentHash: String?,
    val version: Int,
    val uploadedAtUtc: String?,
    val isDeleted: Boolean,
    val folderId: String?,
    /** True when bytes are present on this Android device (local copy). */
    val isDownloaded: Boolean = false,
    /** Local filesystem path when downloaded. */
    val localPath: String? = null,
    /** True while the file has not been seen as downloaded yet. */
    val isNew: Boolean = true,
    /** True if the user hid this item in the UI only. */
    val locallyDismissed: Boolean = false,
    /** Byte cache partition owning this row; empty by default. */
    val ownerScope: String = "",
    /** Receiver for this cache partition; null when not bound to one. */
    val receiverDeviceId: String? = null,
    val noteText: String? = null
)
