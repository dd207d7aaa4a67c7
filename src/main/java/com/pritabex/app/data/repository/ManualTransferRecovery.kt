package com.pritabex.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import androidx.work.WorkManager
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardSessionIdentity
import kotlinx.coroutines.flow.MutableStateFlow
import app.clipboard3.SessionStore
import com.pritabex.app.data.db.OutboxDao
import com.pritabex.app.data.db.OutboxItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executor

/**
 * Handles owner-change detection, file quarantine, and stale file sweeping.
 */
class ManualTransferRecovery(
    internal val outboxDao: OutboxDao,
    internal val tokenStore: SessionStore,
    internal val context: Context,
) {
    /**
     * Kotlin's Mutex is not reentrant, so quarantineBatch and recoverQuarantinePrefs take no lock
     * of their own and rely on callers that already hold it.
     */
    internal val mutex = Mutex()
    /**
     * Besides the owner fields, this file holds the per-item quarantine-source and
     * quarantine-destination entries that recovery replays.
     */
    /** The identity whose own-device files were last imported into the inbox. */
    val autoImportedIdentity = MutableStateFlow<ClipboardSessionIdentity?>(null)

    internal val ownerPrefs: SharedPreferences =
        context.getSharedPreferences("manual-transfer-owner", Context.MODE_PRIVATE)

    // ── Owner isolation ─────────────────────────────────────────────────

    fun currentOwnerKey(): String? {
        return computeOwnerKey(tokenStore.authState)
    }

    /**
     * Ensures local outbox state is safe to continue under [currentOwnerKey]; never destroys rows synchronously.
     * Returns false when the current owner is missing or blocked.
     */
    suspend fun recoverAfterAccountChange(): Boolean {
        mutex.withLock {
            // Moves recorded by an interrupted run are finished first, so the outbox rows reflect
            // them before any owner decision is made.
            recoverQuarantinePrefs()
            val currentOwner = currentOwnerKey()
            val activeOwner = ownerPrefs.getString("active-owner", null)
            val blockedOwner = ownerPrefs.getString("blocked-owner", null)
            val action =
                when {
                    // This is checked before any owner comparison, so a blocked owner is never
                    // kept or adopted even if it matches active-owner.
                    currentOwner == null || blockedOwner == currentOwner -> OwnerAction.IsolateAndBlock
                    activeOwner == null -> OwnerAction.Adopt
                    activeOwner == currentOwner -> OwnerAction.Keep
                    else -> OwnerAction.IsolateAndAdopt
                }

            return when (action) {
                OwnerAction.Adopt, OwnerAction.Keep -> {
                    ownerPrefs.edit().putString("active-owner", currentOwner).apply()
                    true
                }
                OwnerAction.IsolateAndAdopt -> {
                    scheduleSessionCleanup(context)
                    // Dismissed rows are included, so nothing left by the previous owner stays at
                    // an unquarantined path.
                    val displacedOwnerEntries = outboxDao.getAllIncludingDismissed()
                    quarantineBatch(displacedOwnerEntries)
                    // Owner fields are written only after every row has been quarantined.
                    ownerPrefs
                        .edit()
                        .putString("active-owner", currentOwner)
                        .remove("blocked-owner")
                        .remove("blocked-owner-generation")
                        .apply()
                    true
                }
                OwnerAction.IsolateAndBlock -> {
                    scheduleSessionCleanup(context)
                    val displacedOwnerEntries = outboxDao.getAllIncludingDismissed()
                    // The owner fields are left as they are, so every later call keeps returning
                    // false for this owner.
                    quarantineBatch(displacedOwnerEntries)
                    false
                }
            }
        }
    }

    private enum class OwnerAction {
        Adopt,
        Keep,
        IsolateAndAdopt,
        IsolateAndBlock,
    }

    /** Posts the session cleanup to the main executor of the application context. */
    internal fun scheduleSessionCleanup(context: Context) {
        // A no-op callback, so the result of clearing session artifacts is ignored here.
        val onComplete: (Boolean) -> Unit = {}
        val applicationContext = context.applicationContext
        val executor = ContextCompat.getMainExecutor(applicationContext)
        executor.execute { clearSessionArtifacts(applicationContext, executor, onComplete) }
    }

    /** Cancels the transfer work queued for the displaced owner, then reports on the executor. */
    private fun clearSessionArtifacts(context: Context, executor: Executor, onComplete: (Boolean) -> Unit) {
        val cleared = runCatching { WorkManager.getInstance(context).cancelUniqueWork("pritabex_auto_download") }.isSuccess
        executor.execute { onComplete(cleared) }
    }

    /** The blocked-owner record of session, when its owner is both the active and the blocked one. */
    suspend fun findBlockedOwner(session: AuthSessionSnapshot): ManualTransferBlockedOwner? =
        mutex.withLock { tokenStore.runIfAuth(session) { OwnerBlockLambda(this, session, 0).invoke() as ManualTransferBlockedOwner? } }

    /**
     * Clears the block of session's owner once the relay accepted it again; false when the
     * record changed since [findBlockedOwner] read it.
     */
    suspend fun releaseBlockedOwner(session: AuthSessionSnapshot, blocked: ManualTransferBlockedOwner): Boolean =
        mutex.withLock {
            tokenStore.runIfAuth(session) {
                val ownerKey = computeOwnerKey(session)
                if (ownerKey == null || blocked.ownerScope != ownerKey) return@runIfAuth false
                if (ownerPrefs.getString("active-owner", null) == ownerKey &&
                    ownerPrefs.getString("blocked-owner", null) == ownerKey &&
                    ownerPrefs.getString("blocked-owner-generation", null) == blocked.generation
                ) {
                    check(ownerPrefs.edit().remove("blocked-owner").remove("blocked-owner-generation").commit())
                    true
                } else {
                    false
                }
            }
        }

    suspend fun <T> runIfOwner(
        expectedOwnerKey: String?,
        block: suspend () -> T,
    ): T? {
        mutex.withLock {
            // Compared under the lock, so block never runs after the owner has changed since the
            // caller read expectedOwnerKey.
            if (currentOwnerKey() != expectedOwnerKey) {
                return null
            }
            return block()
        }
    }

    /**
     * Drops the retained source copies of a batch the relay holds: each row's file is deleted and
     * its path cleared. Null when the owner changed.
     */
    suspend fun clearSenderBundle(bundle: ManualTransferBatchMarker): Boolean? =
        runIfOwner(bundle.ownerScope) {
            for (row in outboxDao.getByBundleId(bundle.buildKey())) {
                val path = row.localPath ?: continue
                File(path).delete()
                outboxDao.clearLocalPath(row.fileRecordId)
            }
            true
        }

    /**
     * Removes a batch whose cancellation needs no relay answer: its files, then its rows, while
     * the rows are still exactly retained. Null when the owner changed.
     */
    suspend fun clearCancelledBundle(bundle: ManualTransferBatchMarker, retained: List<OutboxItem>): Boolean? =
        runIfOwner(bundle.ownerScope) {
            retained.forEach { row -> row.localPath?.let { File(it).delete() } }
            outboxDao.deleteFreshCanceledBatch(bundle.buildKey(), retained) { currentOwnerKey() == bundle.ownerScope }
            true
        }

    suspend fun runWithOwner(session: AuthSessionSnapshot): ManualTransferBlockedOwner? {
        return withContext(Dispatchers.IO) {
            runWithOwnerLocked(session)
        }
    }

    suspend fun runWithOwnerLocked(session: AuthSessionSnapshot): ManualTransferBlockedOwner? {
        return mutex.withLock {
            tokenStore.runIfAuth(session) {
                // A session without a valid owner key creates nothing and yields null.
                computeOwnerKey(session)?.let { ownerKey ->
                    ManualTransferBlockedOwner(ownerScope = ownerKey, generation = ManualTransferRepository.UNKNOWN_BATCH)
                }
            }
        }
    }

    // ── Quarantine: durable file tracking for transaction rollback ──────

    suspend fun quarantineItem(item: OutboxItem) {
        mutex.withLock { quarantineBatch(listOf(item)) }
    }

    suspend fun quarantineBatchItem(batch: ManualTransferBatchMarker) {
        // Quarantines every row whose bundleId parses to a record with the same clientBatchId as
        // batch.
        mutex.withLock { quarantineBatch(outboxDao.getAllBatchItems().filter { otherItem -> ManualTransferHelpers.parseBatchRecord(otherItem.bundleId)?.clientBatchId == batch.clientBatchId }) }
    }

    fun newQuarantineFile(originalPath: String): File {
        val dir = File(context.filesDir, "manual-outbox-quarantine")
        dir.mkdirs()
        // The UUID prefix keeps two files with the same name from colliding in the shared
        // directory.
        return File(dir, "${UUID.randomUUID()}_$originalPath")
    }

    /**
     * Moves an orphaned file into the quarantine directory.
     * Does NOT delete it.
     */
    suspend fun quarantineOrphan(file: File) {
        mutex.withLock {
            if (!file.isFile) return
            val dest = newQuarantineFile("orphan_${file.name}")
            val quarantineKey = "orphan-${UUID.randomUUID()}"
            // If the entry cannot be committed, the file is left where it is.
            if (recordQuarantine(file, dest, quarantineKey)) {
                moveFileIfPossible(file, dest)
                clearQuarantineEntry(quarantineKey)
            }
        }
    }

    /** Moves the specific file paths of [items] into the quarantine directory and updates their DB paths */
    suspend fun quarantineBatch(items: List<OutboxItem>) {
        if (items.isEmpty()) return
        for (item in items) {
            var currentPath = item.localPath
            val sourceFile = item.localPath?.let { File(it) }
            if (sourceFile != null && sourceFile.isFile) {
                val quarantineDir = File(context.filesDir, "manual-outbox-quarantine")
                quarantineDir.mkdirs()
                
                // If the file is somehow already in the quarantine directory, simply use its path without moving
                if (sourceFile.parentFile?.absolutePath == quarantineDir.absolutePath) {
                    // Already quarantined, so no entry is recorded and only the row is updated.
                    currentPath = sourceFile.absolutePath
                } else {
                    val dest = newQuarantineFile(sourceFile.name)
                    // The entry is committed before the move, so a crash between the move and the
                    // row update is replayed by recoverQuarantinePrefs.
                    if (recordQuarantine(sourceFile, dest, item.fileRecordId)) {
                        val movedFile = moveFileIfPossible(sourceFile, dest)
                        currentPath = movedFile.absolutePath
                    } else {
                        // The commit failed, so the file stays put and the row keeps pointing at
                        // it.
                        currentPath = sourceFile.absolutePath
                    }
                }
            }
            // The row is updated even when the file is missing, keeping its original localPath,
            // which may be null.
            outboxDao.quarantineBatchItem(item.fileRecordId, currentPath, "Transfer paused because the signed-in account changed")
            clearQuarantineEntry(item.fileRecordId)
        }
    }

    /** Stores the mapping (original file -> quarantine file) for a specific outbox item.
     *  Returns true if the SharedPreferences entry was successfully committed. */
    fun recordQuarantine(original: File, quarantine: File, itemId: String): Boolean {
        // commit() writes synchronously, so the entry is on disk before the caller moves the file.
        return ownerPrefs.edit()
            .putString("quarantine-source:$itemId", original.absolutePath)
            .putString("quarantine-destination:$itemId", quarantine.absolutePath)
            .commit()
    }

    /** Completes quarantine moves recorded in SharedPreferences whose database update did not finish,
     *  then updates the matching outbox rows and clears the recorded entries. */
    suspend fun recoverQuarantinePrefs() {
        val itemsToRecover = ownerPrefs.all.keys
            .filter { it.startsWith("quarantine-destination:") }
            .map { it.removePrefix("quarantine-destination:") }

        for (itemId in itemsToRecover) {
            val source = ownerPrefs.getString("quarantine-source:$itemId", null)
            val dest = ownerPrefs.getString("quarantine-destination:$itemId", null)
            if (source != null && dest != null) {
                // moveFileIfPossible returns dest if it already exists, so replaying a move that
                // had finished is harmless.
                val destMovedFile = moveFileIfPossible(File(source), File(dest))
                val item = outboxDao.getById(itemId)
                if (item != null) {
                    outboxDao.quarantineBatchItem(item.fileRecordId, destMovedFile.absolutePath, "Transfer paused because the signed-in account changed")
                }
                // Cleared even when the row is gone, so a deleted item is not replayed forever.
                clearQuarantineEntry(itemId)
            } else {
                // An entry with only one half cannot be replayed and is dropped.
                clearQuarantineEntry(itemId)
            }
        }
    }

    /** Removes the quarantine tracking entry for a specific item after it has been
     *  committed to the database, so recovery does not replay the move. */
    fun clearQuarantineEntry(itemId: String) {
        ownerPrefs.edit()
            .remove("quarantine-source:$itemId")
            .remove("quarantine-destination:$itemId")
            .commit()
    }

    /** Moves stale orphaned files from the outbox directory that have no corresponding database entry */
    suspend fun sweepStaleFiles() {
        val outboxDir = File(context.filesDir, "manual-outbox")
        if (!outboxDir.isDirectory) return

        // 1. Fetch all local paths recorded in the outbox to know what is critical
        val knownPaths =
            buildSet {
                outboxDao.getLocalPaths().forEach { add(File(it).absolutePath) }
            }

        // 2. Destination for stale files
        val quarantineDir = File(context.filesDir, "manual-outbox-quarantine")

        // 60 * 60 * 1000 = 3,600,000 ms, so only files untouched for at least an hour are swept.
        val cutoffTime = System.currentTimeMillis() - 60 * 60 * 1000L

        outboxDir.listFiles()?.forEach { file ->
            // Skip non-queued files and files newer than the cutoff (60 minutes)
            if (!file.isFile || !file.name.startsWith("queued_") || file.lastModified() >= cutoffTime) {
                return@forEach
            }

            // Skip files tracked by the outbox
            if (file.absolutePath in knownPaths) {
                return@forEach
            }

            // Move stale/discarded files to the quarantine directory safely
            quarantineDir.mkdirs()
            // The mtime prefix separates orphans of the same name swept at different times.
            val destFile = File(quarantineDir, "orphan_${file.lastModified()}_${file.name}")
            // If the destination exists, or the rename fails, the file stays in the outbox
            // directory.
            if (!destFile.exists()) file.renameTo(destFile)
        }
    }

    companion object {
        @JvmStatic
        fun computeOwnerKey(session: AuthSessionSnapshot): String? {
            // A blank token or session id gives no owner, which recoverAfterAccountChange treats
            // as blocked.
            val accessToken = session.accessToken?.trim()?.takeIf(String::isNotEmpty) ?: return null
            val sessionId = session.sessionId?.trim()?.takeIf(String::isNotEmpty) ?: return null
            // deviceKey must be present but is not hashed, so changing it alone does not change
            // the key.
            if (session.deviceKey.isNullOrBlank()) return null
            // The access token is hashed, so a new token yields a different key. The result is 64
            // lowercase hex characters. A null userId is hashed as the text "null".
            return MessageDigest.getInstance("SHA-256")
                .digest(
                    "$accessToken|$sessionId|${session.userId}"
                        .toByteArray(Charsets.UTF_8),
                )
                .joinToString("") { byte -> "%02x".format(byte) }
        }

        /** Moves [source] to [dest] unless [dest] already is a file; returns the file that holds the data. */
        @JvmStatic
        fun moveFileIfPossible(source: File, dest: File): File {
            dest.parentFile?.mkdirs()
            // renameTo returns false on failure, such as a move across file systems, and then
            // source is returned unchanged.
            if (dest.isFile || source.isFile && source.renameTo(dest)) {
                return dest
            }
            return source
        }

        /** Synchronously completes recorded quarantine moves and quarantines every outbox item on session exit. */
        @JvmStatic
        fun quarantineAllForSessionExit(recovery: ManualTransferRecovery): Unit = runBlocking {
            // This runs synchronously without taking the mutex.
            val outboxDao = recovery.outboxDao
            val prefs = recovery.ownerPrefs
            val itemsToRecover = prefs.all.keys
                .filter { it.startsWith("quarantine-destination:") }
                .map { it.removePrefix("quarantine-destination:") }

            for (itemId in itemsToRecover) {
                val source = prefs.getString("quarantine-source:$itemId", null)
                val dest = prefs.getString("quarantine-destination:$itemId", null)
                if (source != null && dest != null) {
                    val movedPath = moveFileIfPossible(File(source), File(dest)).absolutePath
                    if (outboxDao.getByIdForSessionExit(itemId) != null) {
                        outboxDao.quarantineForSessionExit(itemId, movedPath, "Transfer paused because the signed-in account changed")
                    }
                }
                // Cleared even when the entry was incomplete or the row no longer exists.
                recovery.clearQuarantineEntry(itemId)
            }

            for (item in outboxDao.getAllForSessionExit()) {
                val sourceFile = item.localPath?.let { File(it) }
                var currentPath = item.localPath
                if (sourceFile != null && sourceFile.isFile) {
                    val parentPath = sourceFile.parentFile?.absolutePath
                    val quarantineDir = File(recovery.context.filesDir, "manual-outbox-quarantine")
                    quarantineDir.mkdirs()
                    if (parentPath != quarantineDir.absolutePath) {
                        val dest = recovery.newQuarantineFile(sourceFile.name)
                        // Unlike quarantineBatch, a failed commit throws IllegalStateException
                        // here instead of leaving the file in place.
                        check(recovery.recordQuarantine(sourceFile, dest, item.fileRecordId))
                        currentPath = moveFileIfPossible(sourceFile, dest).absolutePath
                    }
                }
                outboxDao.quarantineForSessionExit(item.fileRecordId, currentPath, "Transfer paused because the signed-in account changed")
                recovery.clearQuarantineEntry(item.fileRecordId)
            }
        }
    }
}
