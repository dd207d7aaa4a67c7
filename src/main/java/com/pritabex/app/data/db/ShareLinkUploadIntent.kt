/*
 * Holds one Room row per share-link upload operation, recording its owner, file details, sharing
 * limits, upload progress and status text.
 */
package com.pritabex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows are keyed by operationId, so each operation can have at most one row.
 */
@Entity(tableName = "share_link_upload_intents")
data class ShareLinkUploadIntent(
    @PrimaryKey val operationId: String,
    val ownerAccountId: String,
    val contentHash: String,
    val fileName: String,
    val sizeBytes: Long,
    val expiresInHours: Int,
    val maxDownloads: Int?,
    val recipientEmail: String?,
    val uploadId: String?,
    val chunkSizeBytes: Long?,
    val totalChunks: Int?,
    val status: String,
    val createdAtUtc: String,
    val updatedAtUtc: String,
    val lastError: String?,
)
