/*
 * Runs one of several suspendable data actions on repositories, chosen by an integer kind, casting
 * the three untyped constructor arguments to whatever that branch expects. Session-bound branches
 * check the stored session or identity before writing through the outbox or upload-intent DAOs.
 * Batch branches compare rows and files against a ManualTransferBatchMarker's key, item count and
 * owner scope, then hand a TransferStateCheck to the DAO for the final write. Each branch returns
 * its own type, so callers must cast the result.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.db.ShareLinkUploadIntent
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.clipboard3.ClipboardSessionIdentity as SessionIdentity
import app.clipboard3.AuthSessionSnapshot as SessionToken

/** Suspendable outbox and session actions; [kind] selects which one [invoke] runs. */
class OutboxActionLambda(
    private val kind: Int,
    private val primary: Any?,
    private val secondary: Any?,
    private val tertiary: Any?,
) {
    /**
     * A kind with no branch throws IllegalStateException, and arguments of the wrong type fail
     * their cast with ClassCastException.
     */
    suspend fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val expected = secondary as SessionToken
                val recovery = primary as ManualTransferRepository
                recovery.sessionStore.requireAuth(expected)
                val items = recovery.outboxDao.dismissCompletedHistory()
                // The second check stops file removal and path clearing if the session changed
                // while history was being dismissed, though the dismissal itself has already
                // happened.
                recovery.sessionStore.requireAuth(expected)
                items.forEach { item ->
                    val removedPath = item.localPath
                    if (removedPath != null) {
                        val file = File(removedPath)
                        // Only files inside the app's own files directory are removed.
                        val inside = runCatching {
                            // The trailing separator keeps the files directory itself and siblings
                            // such as "files2" from matching; an IOException while canonicalizing
                            // counts as outside.
                            file.canonicalPath.startsWith(recovery.context.filesDir.canonicalPath + File.separator)
                        }.getOrDefault(false)
                        if (inside) file.delete()
                    }
                    // The path is cleared even when the file was outside or failed to delete, and
                    // per-item failures are swallowed so the loop continues.
                    runCatching { recovery.outboxDao.clearLocalPath(item.fileRecordId) }
                }
                // The count is of dismissed items, not of deleted files.
                items.size
            }

            1 -> {
                val retention = primary as ManualTransferRepository
                retention.sessionStore.requireIdentity(secondary as SessionIdentity)
                val releasedIds = retention.outboxDao.getSentManualTransferIds()
                    .filterNot { handle -> handle in (tertiary as Set<String>) }
                releasedIds
            }


            3 -> {
                val dao = primary as ManualTransferRepository
                (secondary as SessionIdentity?)?.let(dao.sessionStore::requireIdentity)
                dao.outboxDao.upsert(tertiary as OutboxItem)
                true
            }

            4 -> {
                val transition = primary as BatchRepository
                val batch = secondary as ManualTransferBatchMarker
                transition.outboxDao.updateBatchHoldIfCurrent(batch.buildKey(), tertiary as String, TransferStateCheck(transition, batch, 1))
            }

            5 -> {
                val preparation = tertiary as BatchRepository
                val items = secondary as List<OutboxItem>
                val workspace = primary as ManualTransferBatchMarker
                // The rows must be exactly this batch's rows.
                if (!(items.size == workspace.itemCount && items.all { it.bundleId == workspace.buildKey() })) return false
                val current = preparation.outboxDao.getByBundleId(workspace.buildKey())
                // Rows are matched by record id and compared with OutboxItem's equality, so any
                // changed field in the stored rows rejects the batch.
                if (current.size != items.size ||
                    current.associateBy(OutboxItem::fileRecordId) != items.associateBy(OutboxItem::fileRecordId)
                ) {
                    return false
                }
                val root = preparation.context.filesDir.canonicalFile
                val canonicalRoot = File(root, "manual-outbox")
                // The outbox folder must exist, be a real directory, and not be reached through a
                // symlink.
                if (!canonicalRoot.isDirectory || canonicalRoot.canonicalFile != canonicalRoot || Files.isSymbolicLink(canonicalRoot.toPath())) {
                    return false
                }
                // Each file must sit directly in the outbox folder under its own record id.
                val refs = items.map { item ->
                    val file = File(item.localPath ?: error("Required value was null.")).absoluteFile
                    // Every file is validated before any is deleted, so one bad row leaves all
                    // files in place.
                    if (file.parentFile?.canonicalFile != canonicalRoot ||
                        file.name != item.fileRecordId ||
                        file.canonicalFile != File(canonicalRoot, item.fileRecordId) ||
                        Files.isSymbolicLink(file.toPath()) ||
                        (file.exists() && !file.isFile)
                    ) {
                        return false
                    }
                    file
                }
                refs.forEach { ref ->
                    if (preparation.localStore.currentOwnerKey() != workspace.ownerScope) return false
                    if (ref.exists() && !ref.delete()) return false
                }
                // Rows are deleted only after every file is gone or was already absent.
                preparation.outboxDao.deleteFreshCanceledBatch(workspace.buildKey(), items, TransferStateCheck(preparation, workspace, 1))
                true
            }

            6 -> {
                val queue = secondary as BatchRepository
                // A missing row passes null to the parser.
                ManualTransferHelpers.parseBatchRecord(queue.outboxDao.getById(tertiary as String)?.bundleId)
            }


            8 -> (primary as FileApprovalRepository).api.getContactClipboardDeviceGrant(
                (secondary as OwnDeviceFileApproval).requestId,
                (tertiary as ContactClipboardScope).owner,
            )

            9 -> {
                val store = primary as ShareLinkRepository
                store.requireSession(secondary as SessionIdentity)
                store.uploadIntentDao.upsert(tertiary as ShareLinkUploadIntent)
                // Unit is returned explicitly so the branch yields a value rather than the DAO's
                // result.
                Unit
            }


            else -> error("kind $kind is not built by any caller")
        }
    }
}
