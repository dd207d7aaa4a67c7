package com.pritabex.app.data.db

import androidx.room.Dao

/**
 * Inbox file metadata, partitioned by ownerScope. Every read and write except countUnownedFiles and
 * deleteAll is limited to one scope.
 */
@Dao
interface CachedFileDao {
    suspend fun upsert(cachedFile: CachedFile)

    suspend fun upsertAll(files: List<CachedFile>)

    suspend fun delete(ownerScope: String, fileId: String)

    suspend fun markDownloaded(ownerScope: String, fileId: String, localPath: String)

    suspend fun markLocalCopyMissing(ownerScope: String, fileId: String)

    suspend fun markLocallyDismissed(ownerScope: String, fileId: String)

    suspend fun markSeen(ownerScope: String, fileId: String)

    suspend fun dismissAll(ownerScope: String)

    suspend fun getInboxFiles(ownerScope: String): List<CachedFile>

    suspend fun getById(fileId: String, ownerScope: String): CachedFile?

    suspend fun getLocalPaths(ownerScope: String): List<String>

    suspend fun getDownloadedFiles(ownerScope: String): List<CachedFile>

    suspend fun countUnownedFiles(): Int

    suspend fun countNewFiles(ownerScope: String): Int

    suspend fun getNewFileIds(ownerScope: String): List<String>

    suspend fun getPendingDownloadIds(ownerScope: String): List<String>

    suspend fun deleteAll()
}
