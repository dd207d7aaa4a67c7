/*
 * Does one of two jobs, picked by constructor. With kind 0 it returns Unit. When the stored outbox
 * items no longer match the batch bundle, it deletes their queued files from the manual-outbox
 * directory and clears their local paths, stopping at once if the current owner key changes. With
 * kind 1 it fetches the contact clipboard key set for the identity again and returns a Boolean
 * saying whether it still matches the expected state, revision, epoch, key-set hash and active key
 * owner.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.model.ContactClipboardKeySetResponse

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest

import com.pritabex.app.data.model.toPublicKeySet
import app.clipboard3.ClipboardSessionIdentity

class OutboxCleanupLambda : suspend () -> Any {
    val kind: Int

    var currentBatchCache: ManualTransferRecovery? = null
    var info: ManualTransferBatchMarker? = null

    var clipboardRepository: ContactClipboardRepository? = null
    var identity: ClipboardSessionIdentity? = null
    var expected: ContactClipboardKeySetResponse? = null
    var expectedKeySet: ContactClipboardPublicKeySet? = null
    var expectedKeyOwner: String? = null

    constructor(currentBatchCache: ManualTransferRecovery, info: ManualTransferBatchMarker) {
        kind = 0
        this.currentBatchCache = currentBatchCache
        this.info = info
    }

    constructor(
        clipboardRepository: ContactClipboardRepository,
        identity: ClipboardSessionIdentity,
        expected: ContactClipboardKeySetResponse,
        expectedKeySet: ContactClipboardPublicKeySet,
        expectedKeyOwner: String,
    ) {
        kind = 1
        this.clipboardRepository = clipboardRepository
        this.identity = identity
        this.expected = expected
        this.expectedKeySet = expectedKeySet
        this.expectedKeyOwner = expectedKeyOwner
    }

    override suspend fun invoke(): Any {
        when (kind) {
            0 -> {
                val info = info!!
                val currentBatchCache = currentBatchCache!!
                val outboxDao = currentBatchCache.outboxDao
                val outboxItems = outboxDao.getByBundleId(info.buildKey())
                // If the stored items still match the bundle, nothing is deleted.
                if (OutboxBundleValidator.matchesBundle(info.bundle(), outboxItems)) return Unit

                val outboxRoot = File(currentBatchCache.context.filesDir.canonicalFile, "manual-outbox")
                // If the outbox root is not already canonical or is a symbolic link, the cleanup
                // is skipped entirely.
                if (outboxRoot.canonicalFile != outboxRoot || Files.isSymbolicLink(outboxRoot.toPath())) return Unit

                for (item in outboxItems) {
                    // The owner key is checked again before the filter, before the delete and
                    // before the database update, and a change ends the whole loop rather than
                    // just skipping the item.
                    val accountId = info.ownerScope
                    if (currentBatchCache.currentOwnerKey() != accountId) return Unit
                    val localPath = item.localPath ?: continue

                    val file = File(localPath).absoluteFile ?: continue
                    val prefix = "queued_${info.clientBatchId}_"
                    // For example, with clientBatchId "b7" and itemCount 3, "queued_b7_2" gives
                    // index 2 and is removed, while "queued_b7_3" (out of range) and "queued_b7_x"
                    // (null index) are kept; substringAfter returns the whole name when the prefix
                    // is missing, so the startsWith check is still needed.
                    val suffixName = file.name.substringAfter(prefix)
                    val suffixIndex = suffixName.toIntOrNull()

                    // Only files directly inside the outbox directory named queued_<key>_<index> are removed.
                    if (file.parentFile?.canonicalFile != outboxRoot
                        || Files.isSymbolicLink(file.toPath())
                        || file.canonicalFile != File(outboxRoot, file.name)
                        || !file.name.startsWith(prefix)
                        || suffixIndex == null
                        || suffixIndex !in 0 until info.itemCount) {
                        continue
                    }

                    if (currentBatchCache.currentOwnerKey() != accountId) return Unit
                    // A file that is already gone still has its path cleared, but a non-file entry
                    // or a failed delete leaves the record untouched.
                    if (file.exists() && !(file.isFile && file.delete())) {
                        continue
                    }

                    if (currentBatchCache.currentOwnerKey() != accountId) return Unit
                    outboxDao.clearLocalPath(item.fileRecordId)
                }
                return Unit
            }
            else -> {
                val expected = expected!!
                val identity = identity!!
                val clipboardRepository = clipboardRepository!!
                val current: ContactClipboardKeySetResponse =
                    clipboardRepository.runForSession(identity) { clipboardRepository.fetchKeySet(identity) }
                clipboardRepository.finishSession(identity)
                // The key-set hashes are compared with MessageDigest.isEqual, and a missing active
                // key makes the owner comparison false.
                return current.state == "current"
                    && current.directoryRevision == expected.directoryRevision
                    && current.grantEpoch == expected.grantEpoch
                    && MessageDigest.isEqual(current.toPublicKeySet().hash(), expectedKeySet!!.hash())
                    && clipboardRepository.keyStore.activeKey()?.first == expectedKeyOwner
            }
        }
    }
}
