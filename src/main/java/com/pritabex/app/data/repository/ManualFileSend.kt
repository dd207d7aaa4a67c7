/*
 * Copies a caller-supplied stream into a staged file, records it as a queued outbox item, then
 * either uploads it at once when a network is usable or leaves it queued and notifies background
 * dispatch. run reads the owner key once and does the enqueue and every cleanup through
 * coordinator.runIfOwner with that key, so a changed owner stops those steps. The session identity
 * is also required again between steps. Cancellation removes the staged file and its state, then
 * rethrows. Other errors are classified by the stage reached and recorded as an outbox failure, or
 * the file is quarantined when that record cannot be written.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.repository.ApiResponseHelpers.stageFile
import android.util.Log
import com.pritabex.app.data.db.OutboxItem
import java.io.File
import java.io.InputStream
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import app.clipboard3.ClipboardSessionIdentity
import worker.ManualTransferDispatch

private class ManualFileSend(
    private val recipientDeviceId: String,
    private val account: ClipboardSessionIdentity?,
    private val repository: ManualTransferRepository,
    private val recipientUserId: String,
    private val contentStream: InputStream,
    private val contentKey: String,
    private val scopeKey: String?,
    private val displayName: String,
    private val sourceLabel: String,
    private val keepOnFailure: Boolean,
    private val onComplete: (String) -> Unit,
) {
    suspend fun run(): Result<String> {
        val context = repository.context
        val coordinator = repository.localStore
        val database = repository.sessionStore
        // A device send needs an account, and any account given must still be the current
        // identity; otherwise run returns a failed Result without throwing.
        if (recipientDeviceId.isNotEmpty() && account == null || account != null && !database.isCurrentIdentity(account)) {
            return Result.failure(RepositoryException("session_changed", false, "The signed-in account changed before the contact file send.", null))
        }
        if (!repository.localStore.recoverAfterAccountChange()) return Result.failure(RepositoryException("session_changed", false, "Sign in again before sending files.", null))
        account?.let { database.requireIdentity(it) }
        val ownerKey = coordinator.currentOwnerKey()
            ?: return Result.failure(RepositoryException("session_changed", false, "Sign in again before sending files.", null))
        // This check sits outside the try, so an invalid recipient pair throws
        // IllegalArgumentException to the caller instead of becoming a failed Result.
        require(recipientUserId.isNullOrBlank() != recipientDeviceId.isNullOrBlank()) {
            "Select exactly one transfer recipient."
        }
        if (recipientDeviceId.isNotEmpty()) {
            // The first check in run already returned when a device id was given without an
            // account, so this non-null assertion holds here.
            val trustedAccount = account!!
            database.requireIdentity(trustedAccount)
            repository.downloader.requireTrustedDeviceRecipient(trustedAccount, recipientDeviceId)
            database.requireIdentity(trustedAccount)
        }
        // The same value is both the outbox record id and the staged file name.
        val id = "queued_${UUID.randomUUID()}"
        val stagingDirectory = File(context.filesDir, "manual-outbox").apply { mkdirs() }
        val file = File(stagingDirectory, id)
        // Stays Staging through staging and enqueue, so errors there are classified as staging
        // errors; it switches to Upload only once the item is queued.
        var stage = TransferStage.Staging
        return try {
            stageFile(file, contentStream)
            coroutineContext.ensureActive()
            account?.let { database.requireIdentity(it) }
            val recipientLabel = ManualTransferHelpers.sanitizeFileName(contentKey)
            val originalFileName = ManualTransferHelpers.sanitizeFileName(contentKey)
            val sizeBytes = file.length()
            val createdAt = Instant.now().toString()
            // With no scope key, items are grouped per owner under "single:" plus the owner key.
            val scope = scopeKey ?: "single:$ownerKey"
            // Empty ids become null, so only the chosen recipient is set on the item.
            val personId = recipientUserId.takeIf { it.isNotEmpty() }
            val deviceId = recipientDeviceId.takeIf { it.isNotEmpty() }
            val localPath = file.absolutePath
            val item = OutboxItem(
                fileRecordId = id,
                relativePath = recipientLabel,
                originalFileName = originalFileName,
                sizeBytes = sizeBytes,
                uploadedAtUtc = createdAt,
                deviceCount = 1,
                status = "queued",
                bundleId = scope,
                targetRecipientUserId = personId,
                targetDeviceId = deviceId,
                localPath = localPath,
                targetDeviceName = displayName,
                sourceUri = sourceLabel,
            )
            // Any result other than true throws IllegalStateException, which the Exception handler
            // below records as a failed send.
            check(
                coordinator.runIfOwner(ownerKey) {
                    database.enqueueOutboxWithQuota(
                        item = item,
                        account = account,
                        accountKey = if (account == null) repository.localSendQuotaKey else null,
                    )
                } == true,
            ) { "The signed-in account changed while preparing the transfer" }
            stage = TransferStage.Upload
            account?.let { database.requireIdentity(it) }
            // Upload right away and hand back the upload's own result.
            if (repository.hasUsableNetwork()) {
                // The upload runs under the completedTransfers lock and its own Result is
                // returned, so the dispatch notice below is skipped on this path.
                return repository.completedTransfers.withLock {
                    repository.uploadItems(id, keepOnFailure, onComplete)
                }
            }
            // Offline path: a failure to set the flag is ignored, the item stays queued, and the
            // id is returned as success.
            runCatching { repository.settings.setItemFlag(id, false) }
            ManualTransferDispatch.notifyEnqueued(context)
            Result.success(id)
        } catch (error: CancellationException) {
            // Cleanup has to finish even though the caller was cancelled.
            withContext(NonCancellable) {
                // Cleanup happens only while the same owner is still current; otherwise nothing is
                // removed before the cancellation is rethrown.
                coordinator.runIfOwner(ownerKey) {
                    file.delete()
                    id.removeRecipientUpdateStateOwnedBy(repository.selfClientId.getOrNull())
                    repository.sessionStore.deleteUserStateForItem(id)
                    val attachments = repository.sessionStore.clearManualMessageAttachmentOwnership(id)
                    repository.deleteOldOrphanedAttachmentFiles(attachments, repository.context)
                    repository.hydrateLocalState()
                }
            }
            throw error
        } catch (error: Exception) {
            val normalized = ApiErrorParser.classifyThrowable(error, stage)
            try {
                val persisted = coordinator.runIfOwner(ownerKey) {
                    repository.markOutboxFailed(id, normalized, file)
                    true
                }
                // If the failure could not be recorded under the original owner, the staged file
                // is quarantined rather than left in the outbox directory.
                if (persisted != true) coordinator.quarantineOrphan(file)
            } catch (persistError: CancellationException) {
                // Cancellation while recording the failure propagates instead of being logged.
                throw persistError
            } catch (persistError: Exception) {
                // Other errors while saving the status are only logged, and the classified error
                // is still returned.
                Log.w("FileRepository", "Manual send status could not be saved: id=$id code=${normalized.code}")
            }
            Result.failure(normalized)
        }
    }
}
