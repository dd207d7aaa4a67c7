/*
 * Runs one of two checks, picked by which constructor built the object and recorded in kind. With
 * kind 0 it works under the repository mutex. It confirms that the account's cached file record is
 * still downloaded, not dismissed and not deleted, and that its local file is the expected
 * complete file, then passes that file to onVerified. With kind 1 it gathers each outbox item's
 * admission from local prepared state and checks the batch binding between two session checks.
 * Only the fields of the chosen constructor are set, and invoke's `!!` reads depend on kind
 * matching them.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.model.ManualOwnBatchAdmittedBinding

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.SessionMismatchException
import app.clipboard3.computeSessionKey as accountIdOf

class ManualOutboxBatchLambda : suspend (CoroutineScope) -> Boolean {
    /**
     * Set to 0 by the file-verification constructor and 1 by the batch constructor; invoke treats
     * any value other than 0 as the batch case.
     */
    val kind: Int

    /**
     * Kind 0 inputs; they stay null when the batch constructor is used.
     */
    var authSnapshot: AuthSessionSnapshot? = null
    var repository: ManualTransferRepository? = null
    var cachedFile: CachedFile? = null
    var expectedFile: File? = null
    var onVerified: ((File) -> Unit)? = null

    /**
     * Kind 1 inputs; they stay null when the file-verification constructor is used.
     */
    var batch: ManualTransferBatchMarker? = null
    var items: List<OutboxItem>? = null
    var admissionService: ManualTransferE2eRepository? = null
    var binding: ManualOwnBatchAdmittedBinding? = null

    constructor(
        batch: ManualTransferBatchMarker,
        items: List<OutboxItem>,
        admissionService: ManualTransferE2eRepository,
        binding: ManualOwnBatchAdmittedBinding,
    ) {
        kind = 1
        this.batch = batch
        this.items = items
        this.admissionService = admissionService
        this.binding = binding
    }

    constructor(
        authSnapshot: AuthSessionSnapshot,
        repository: ManualTransferRepository,
        cachedFile: CachedFile,
        expectedFile: File,
        onVerified: (File) -> Unit,
    ) {
        kind = 0
        this.authSnapshot = authSnapshot
        this.repository = repository
        this.cachedFile = cachedFile
        this.expectedFile = expectedFile
        this.onVerified = onVerified
    }

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        when (kind) {
            0 -> {
                val authSnapshot = authSnapshot!!
                // If no account id can be computed from the snapshot, the result is false before
                // the mutex is taken or any field is read.
                val accountId = accountIdOf(authSnapshot) ?: return false
                val repository = repository!!
                val cachedFile = cachedFile!!
                val expectedFile = expectedFile!!
                val onVerified = onVerified!!
                // The auth check, database read, file checks and callback all run while
                // repository.mutex is held, and the block's value becomes invoke's result.
                return repository.mutex.withLock {
                    repository.sessionStore.requireAuth(authSnapshot)
                    // The lookup is keyed by both id and account, so a record owned by another
                    // account comes back null and leads to false.
                    val file = repository.fileDao.getById(cachedFile.id, accountId)
                    // Starts true and is cleared by each failed check, so true survives only when
                    // every condition holds and runIfAuth raises no SessionMismatchException.
                    var verified = true
                    if (file != null && repository.matchesCachedFile(file, cachedFile) && !file.locallyDismissed
                        && !file.isDeleted && file.isDownloaded
                    ) {
                        val localPath = file.localPath
                        if (localPath != null) {
                            val localFile = File(localPath)
                            // The stored file must be the expected one inside the account's cache and complete.
                            if (repository.isInsideIncoming(localFile, accountId)
                                && localFile.canonicalFile == expectedFile.canonicalFile
                                && localFile.isFile && localFile.length() == file.size
                            ) {
                                // If the session has changed, onVerified is skipped and the result
                                // is false.
                                try {
                                    repository.sessionStore.runIfAuth(authSnapshot) { onVerified(localFile) }
                                } catch (e: SessionMismatchException) {
                                    verified = false
                                }
                            } else {
                                verified = false
                            }
                        } else {
                            verified = false
                        }
                    } else {
                        verified = false
                    }
                    verified
                }
            }
            else -> {
                val items = items!!
                val batch = batch!!
                val admissionService = admissionService!!
                // A null admission key ends the check with false before any local state or keys
                // are read.
                val batchId = BatchUploader.admissionKey(batch, items) ?: return false
                // stateFor supplies the storage root and the relay, participant and device values
                // that are passed to the binding check below.
                val stateFor = admissionService.resolveScope()
                val keySet = admissionService.loadLocalKeySet(stateFor).publicKeySet
                // Sorting with SortOrder(2) makes the admissions order independent of the order of
                // the given items; each state file is read from
                // outbox/<sha256Base64Text(fileRecordId)>/state.json under stateFor.root.
                val admissions = items.sortedWith(SortOrder(2))
                    .map { item ->
                        val message = admissionService.readLocalState(File(stateFor.root, "outbox/${admissionService.sha256Base64Text(item.fileRecordId)}/state.json"), ManualTransferE2eRepository.Prepared::class.java)
                        message.envelope.admission
                    }
                // The session is checked before and again after verifyOwnBatchBinding, and the
                // result is returned only after the second check.
                admissionService.ensureSessionMatches(stateFor)
                val result = ApiResponseHelpers.verifyOwnBatchBinding(
                    binding!!, batch, batchId, stateFor.relay, stateFor.participant, stateFor.device, keySet,
                    admissions, admissionService.currentEpochSeconds()
                )
                admissionService.ensureSessionMatches(stateFor)
                return result
            }
        }
    }
}
