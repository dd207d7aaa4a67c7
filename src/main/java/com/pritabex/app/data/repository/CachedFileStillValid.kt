package com.pritabex.app.data.repository

import com.pritabex.app.data.db.CachedFile
import kotlinx.coroutines.sync.withLock
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.computeSessionKey
import java.io.File

/**
 * Returns true if the stored row for [cachedFile] exists but its local copy is missing or does not match;
 * the row is then registered as missing with [onMissing].
 */
suspend fun checkCachedFileStillValid(request: AuthSessionSnapshot, repository: ManualTransferRepository, cachedFile: CachedFile, onMissing: () -> Any?): Boolean {
    val sessionKey = computeSessionKey(request) ?: return false
    repository.mutex.withLock {
        repository.sessionStore.requireAuth(request)
        val row = repository.fileDao.getById(cachedFile.id, sessionKey)
        // Only a row for the same file that is neither dismissed nor deleted is checked.
        if (row != null && repository.matchesCachedFile(row, cachedFile) && !row.locallyDismissed && !row.isDeleted) {
            val local = row.localPath?.let { File(it) }
            // Available only if the stored fields match the file on disk.
            val checksumValid = row.contentHash?.isNotBlank() == true
            val available = row.isDownloaded && local != null && repository.isInsideIncoming(local, sessionKey) && local.isFile && local.length() == row.size && checksumValid && ManualTransferRepository.sha256Of(local).equals(row.contentHash, ignoreCase = true)
            if (!available) { repository.fileDao.markLocalCopyMissing(sessionKey, row.id); onMissing(); return true }
            return false
        }
        return false
    }
}

/** [checkCachedFileStillValid] as the block a worker runs on its IO context. */
class CachedFileStillValid(
    private val request: AuthSessionSnapshot,
    private val repository: ManualTransferRepository,
    private val cachedFile: CachedFile,
    private val onMissing: () -> Any?,
    @Suppress("UNUSED_PARAMETER") completion: kotlin.coroutines.Continuation<Any?>?,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope): Boolean =
        checkCachedFileStillValid(request, repository, cachedFile, onMissing)
}
