package com.pritabex.app.data.db

import androidx.room.Dao

/** Share-link uploads in progress, kept so an interrupted upload can resume. */
@Dao
interface ShareLinkUploadIntentDao {
    suspend fun upsert(intent: ShareLinkUploadIntent)

    /** The most recently updated 'created' or 'uploading' intent for the same file and options. */
    suspend fun findActive(
        ownerAccountId: String,
        sha256: String,
        fileName: String,
        sizeBytes: Long,
        expiresInHours: Int,
        downloadLimit: Int?,
        passwordHash: String?,
    ): ShareLinkUploadIntent?

    suspend fun listActiveForAccount(ownerAccountId: String, limit: Int): List<ShareLinkUploadIntent>

    suspend fun markUploading(
        operationId: String,
        ownerAccountId: String,
        uploadId: String,
        chunkSizeBytes: Long,
        totalChunks: Int,
        updatedAt: String,
    ): Int

    suspend fun recordError(operationId: String, ownerAccountId: String, errorCode: String, updatedAt: String): Int

    suspend fun delete(operationId: String, ownerAccountId: String): Int
}
