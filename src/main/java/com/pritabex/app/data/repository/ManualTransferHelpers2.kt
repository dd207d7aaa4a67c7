/*
 * Stateless helpers that turn a server list of manual transfers into local rows and checks.
 * Receiver rows (CachedFile) and sender rows (OutboxItem) take their transfer fields from the
 * server copy, while selected fields come from any existing local row. collectTransferIds yields
 * the live id set that collectStaleFileIds compares against. isDownloadedLocally has the same
 * shape as its hasCommittedDownload predicate. hasTransferAllowance asks the API for the account
 * quota and answers true, false or null when the answer is unknown.
 */
package com.pritabex.app.data.repository

import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.model.ManualTransferDto
import java.io.File
import java.util.concurrent.CancellationException

object ManualTransferHelpers2 {
    /** Transfer ids visible in this sync response. */
    fun collectTransferIds(rows: List<ManualTransferDto>): HashSet<String> {
        // Blank ids are skipped and repeated ids collapse into one entry, so the set may be
        // smaller than the row count.
        val ids = HashSet<String>()
        rows.asSequence()
            .filter { it.id.isNotBlank() }
            .forEach { ids.add(it.id) }
        return ids
    }

    /**
     * A local download counts as committed only when the row is downloaded, neither dismissed
     * nor deleted, and its local file still exists.
     */
    fun isDownloadedLocally(file: CachedFile): Boolean {
        // The cheap flag checks run before the filesystem is touched; a null path, a missing file
        // or a directory all give false.
        if (file.isDownloaded && !file.locallyDismissed && !file.isDeleted) {
            val localPath = file.localPath
            if (localPath != null && File(localPath).isFile) {
                return true
            }
        }
        return false
    }

    /** Builds the inbox row for a transfer, keeping local download state, dismissal and note. */
    fun buildCachedFile(transfer: ManualTransferDto, local: CachedFile?): CachedFile =
        CachedFile(
            id = transfer.id,
            originalFileName = transfer.originalFileName,
            relativePath = transfer.originalFileName,
            size = transfer.sizeBytes,
            contentHash = transfer.contentHash,
            version = 1,
            uploadedAtUtc = transfer.createdAtUtc,
            isDeleted = false,
            folderId = null,
            isDownloaded = local?.isDownloaded ?: false,
            localPath = local?.localPath,
            isNew = local?.isNew ?: true,
            locallyDismissed = local != null && local.locallyDismissed && 1 <= local.version,
            ownerScope = local?.ownerScope.orEmpty(),
            receiverDeviceId = transfer.receiverDeviceId,
            noteText = transfer.noteText?.takeIf { it.isNotBlank() } ?: local?.noteText,
        )

    /**
     * Sender-side row follows the server projection, while keeping the bundle, target recipient,
     * source URI, dismissal and relay outcome from the local row.
     */
    fun buildOutboxItem(
        transfer: ManualTransferDto,
        local: OutboxItem?,
        ownerScope: String?,
    ): OutboxItem =
        OutboxItem(
            fileRecordId = transfer.id,
            originalFileName = transfer.originalFileName,
            relativePath = transfer.originalFileName,
            sizeBytes = transfer.sizeBytes,
            uploadedAtUtc = transfer.createdAtUtc,
            ackCount = if (transfer.status == "downloaded") 1 else 0,
            deviceCount = 1,
            status = when (transfer.status) {
                "downloaded" -> "delivered"
                "expired" -> "expired"
                else -> "sent"
            },
            bundleId = local?.bundleId ?: ownerScope?.let { "single:$it" },
            targetDeviceId = transfer.receiverDeviceId.takeIf { it.isNotEmpty() },
            targetRecipientUserId = if (transfer.receiverDeviceId.isEmpty()) {
                // The row targets a user only when no receiver device is named, and a locally
                // stored recipient wins over the server counterpart; for example, receiverDeviceId
                // "" with no local row takes counterpartUserId, which may itself be null.
                local?.targetRecipientUserId ?: transfer.counterpartUserId
            } else {
                // A device-targeted row carries no recipient user, so at most one of
                // targetDeviceId and targetRecipientUserId is set.
                null
            },
            targetDeviceName = transfer.receiverDeviceName,
            deliveredAtUtc = transfer.downloadedAtUtc,
            sourceUri = local?.sourceUri,
            locallyDismissed = local?.locallyDismissed ?: false,
            expiresAtUtc = transfer.expiresAtUtc,
            relayOutcome = local?.relayOutcome ?: "accepted",
        )

    /**
     * Returns rows absent from liveIds that have no download flag, a blank local path and a false
     * predicate; the predicate runs only after the field checks pass. For example, with liveIds
     * {A}, row A is kept, and row B (not downloaded, null path) is returned.
     */
    fun collectStaleFileIds(
        existing: List<CachedFile>,
        liveIds: Set<String>,
        hasCommittedDownload: (CachedFile) -> Boolean,
    ): List<String> =
        existing
            // Rows missing from the server snapshot are pruned only when nothing was downloaded
            // for them locally.
            .filter { it.id !in liveIds && !it.isDownloaded && it.localPath.isNullOrBlank() }
            .filter { !hasCommittedDownload(it) }
            .map { it.id }

    /**
     * Gives null rather than false when the answer is unknown: an unsuccessful response, a missing
     * quota, a userId from another account, or any non-cancellation exception.
     */
    suspend fun hasTransferAllowance(api: PritaBexApi, identity: DeviceIdentity): Boolean? =
        try {
            val response = api.getMeQuota(identity)
            try {
                val body = response.body()
                val quota = body?.transferAllowance
                if (response.isSuccessful &&
                    quota != null &&
                    body?.userId.let { it.isNullOrBlank() || it == identity.accountId }
                ) {
                    // A negative limit means unlimited: limit -1, remaining 0 gives true, while
                    // limit 10, remaining 0 gives false.
                    quota.limit < 0 || quota.remaining > 0
                } else {
                    null
                }
            } finally {
                // Runs whether the check returns or throws, so any error body is closed before
                // leaving.
                response.errorBody()?.close()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that it is not turned into the unknown null result by
            // the catch below.
            throw e
        } catch (e: Exception) {
            null
        }
}
