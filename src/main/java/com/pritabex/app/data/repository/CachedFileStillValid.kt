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

/**
 * The inbox row of [transferId] for [session], read on the caller's context; null when the session
 * has no key or the row is gone, so there is nothing left to finish.
 */
class ContactClipboardReceiveCoroutine(
    private val session: AuthSessionSnapshot,
    private val repository: ManualTransferRepository,
    private val transferId: String,
    @Suppress("UNUSED_PARAMETER") completion: kotlin.coroutines.Continuation<Any?>?,
) : suspend (kotlinx.coroutines.CoroutineScope) -> CachedFile? {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope): CachedFile? {
        val ownerScope = computeSessionKey(session) ?: return null
        return repository.fileDao.getById(transferId, ownerScope)
    }
}
