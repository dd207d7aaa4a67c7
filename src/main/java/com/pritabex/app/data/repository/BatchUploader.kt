/*
 * Reconciles locally queued multi-file transfer batches, stored as outbox rows grouped under a
 * bundle key, with the relay's record of sent batches. The public sync and cancel methods query
 * PritaBexApi and compare the answer with rows read through OutboxDao, then rewrite rows, move
 * them to another bundle key, or delete them along with their local files. Each path returns a
 * SyncOutcome: Success, Retry for transient or inconsistent answers, or AuthInvalid when the owner
 * reported by ManualTransferRecovery no longer matches the bundle's ownerScope or the relay
 * answers 401 or 403. The owner is checked again after suspending calls, and writes run inside
 * runIfOwner, whose null result is read as a lost owner. A RejectionGate backed by
 * SharedPreferences gates local cancellation per bundle key and is cleared after a success. The
 * extension functions at the end check listed transfers against each row's prepared state file.
 */
package com.pritabex.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import app.clipboard.ClipboardSecurityException
import app.clipboard.ManualTransferCrypto
import app.clipboard3.SessionStore
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.db.OutboxDao
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.model.ManualTransferBatchManifestV2
import com.pritabex.app.data.model.ManualTransferBatchPageV2
import com.pritabex.app.data.model.ManualTransferDto
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import java.io.File

/**
 * The context is used only to open the preferences file and is not kept as a property; every other
 * dependency is exposed as a public val.
 */
class BatchUploader(
    val api: PritaBexApi,
    val manualE2e: ManualTransferE2eRepository,
    val outboxDao: OutboxDao,
    val localStore: ManualTransferRecovery,
    val tokenStore: SessionStore,
    context: Context
) {
    /**
     * admissionKey yields a key only when the row count equals itemCount and every row has the
     * same non-blank target device. For example, three rows on device D give D, while rows split
     * over D and E, or two rows of a three-item bundle, give null.
     */
    companion object {
        /**
         * HTTP 401 and 403 mean a lost session. Every check against this set returns AuthInvalid
         * before the body is read, except in findAdmittedBatch, which throws a non-retryable
         * RepositoryException.
         */
        val authFailureCodes: Set<Int> = setOf(401, 403)

        /** A failure no retry can mend: a security check refused it, or the relay said so. */
        fun isTerminalFailure(error: Throwable): Boolean =
            error is ClipboardSecurityException || (error is RepositoryException && !error.retryable)

        /** A canceling batch that was never admitted: its cancellation needs no relay answer. */
        fun isCancelConfirmed(bundle: ManualTransferBatchMarker, rows: List<OutboxItem>): Boolean =
            bundle.state == "canceling" && bundle.freshAdmission && rows.size == bundle.itemCount

        /** The one receiver device of the batch rows, under which the relay keeps the admission. */
        fun admissionKey(bundle: ManualTransferBatchMarker, rows: List<OutboxItem>): String? =
            rows.takeIf { it.size == bundle.itemCount }
                ?.map { it.targetDeviceId }?.distinct()?.singleOrNull()?.takeIf { !it.isNullOrBlank() }
    }

    /**
     * The counters persist across restarts in a private preferences file, one int per bundle key,
     * and read as 0 when absent.
     */
    val recoveredHistoryPrefs: SharedPreferences = context.getSharedPreferences(
        "manual-batch-recovered-history-rejections", Context.MODE_PRIVATE
    )

    // Tracks recovered-history rejections per bundle id in recoveredHistoryPrefs.
    val failureGate = RejectionGate(
        { key: String -> recoveredHistoryPrefs.getInt(key, 0) },
        { key: String, count: Int -> recoveredHistoryPrefs.edit().putInt(key, count).apply() }
    )

    /**
     * Only server records whose imported row still exists locally are kept, and their count, not
     * itemCount, is passed as the expected row total. The lambda ties the DAO write to the same
     * owner check.
     */
    private suspend fun persistRecoveredHistory(
        generation: ManualTransferBatchMarker,
        pages: List<ManualTransferBatchPageV2>,
        serverRecords: ArrayList<Pair<ManualTransferDto, OutboxItem>>
    ) {
        val localRecords = mutableListOf<OutboxItem>()
        // The second element of each pair names the local row by fileRecordId; rows that no longer
        // exist are skipped without error.
        serverRecords.forEach { (_, imported) ->
            outboxDao.getById(imported.fileRecordId)?.let { localRecords += it }
        }
        // For example, three server records where one row has been deleted give an expected count
        // of 2 and two replacement pairs, each keyed by its old record id.
        outboxDao.applyBatchManifestV2(
            generation.buildKey(),
            generation.ownerScope,
            localRecords.size,
            serverRecords.filter { (_, imported) -> localRecords.any { it.fileRecordId == imported.fileRecordId } }
                .map { (dto, imported) -> imported.fileRecordId to ManualTransferRepository.toOutboxItem(dto, imported, null) }
        ) { localStore.currentOwnerKey() == generation.ownerScope }
    }

    /**
     * Writes reconciled rows of a recovered batch: each (old record id, row) pair replaces the
     * stored row, all itemCount of them, while the bundle's owner is still the signed-in one.
     */
    internal suspend fun persistRecoveredHistory(
        generation: ManualTransferBatchMarker,
        items: List<OutboxItem>,
        reconciled: List<Pair<String, OutboxItem>>
    ) {
        // Throws IllegalStateException before any write when the row list does not cover the whole
        // bundle, for example 2 rows for an itemCount of 3.
        check(items.size == generation.itemCount)
        outboxDao.applyBatchManifestV2(generation.buildKey(), generation.ownerScope, generation.itemCount, reconciled) {
            localStore.currentOwnerKey() == generation.ownerScope
        }
    }

    /**
     * Applies one relay manifest to a local bundle and maps the result. A clean apply resets the
     * rejection count and clears the sender bundle state. A reported conflict goes to
     * completeCancellation, as does a terminal error once the conflict flag is set. Any other
     * error yields Retry.
     */
    suspend fun syncBatchManifest(
        generation: ManualTransferBatchMarker,
        manifest: ManualTransferBatchManifestV2
    ): SyncOutcome {
        if (localStore.currentOwnerKey() != generation.ownerScope) return SyncOutcome.AuthInvalid
        // The manifest must also name the current account and this device as sender, so a manifest
        // listed for another account or device is never applied.
        if (manifest.ownerAccountId != tokenStore.accountId() ||
            manifest.senderDeviceId != tokenStore.deviceId) {
            return SyncOutcome.AuthInvalid
        }

        // This is set inside the owner block so the code after runCatching can tell a reported
        // conflict apart from an error thrown before any result.
        var conflicted = false
        val result = runCatching {
            localStore.runIfOwner(generation.ownerScope) {
                // The manifest's slots are applied to the bundle rows; false means they conflict.
                val recovered = BatchManifestApplyLambda(this, generation, manifest, kotlin.jvm.internal.Ref.BooleanRef())()
                if (!recovered) {
                    conflicted = true
                    false
                } else {
                    true
                }
            }
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            // runCatching also catches coroutine cancellation, so it is rethrown here to let the
            // caller's scope end.
            if (error is CancellationException) throw error
            // Only a recognized conflict hands the batch to the cancellation path.
            return if (conflicted && BatchUploader.isTerminalFailure(error)) {
                completeCancellation(generation)
            } else {
                SyncOutcome.Retry
            }
        }

        // An error has already returned above, so a null here can only come from runIfOwner
        // skipping the block for a changed owner.
        val recovered = result.getOrNull() ?: return SyncOutcome.AuthInvalid
        if (!recovered) {
            if (!conflicted) return SyncOutcome.Retry
            return completeCancellation(generation)
        }
        if (!conflicted) {
            // A successful apply resets the rejection count, so later cancellation attempts start
            // again from zero.
            failureGate.clear(generation.buildKey())
        }

        // A failure to clear the sender bundle state is ignored; the outcome depends only on the
        // owner check that follows.
        runCatching { localStore.clearSenderBundle(generation) }

        // The apply and the clean-up both suspend, so a sign-out in the meantime turns the result
        // into AuthInvalid.
        return if (localStore.currentOwnerKey() == generation.ownerScope) SyncOutcome.Success else SyncOutcome.AuthInvalid
    }

    /** True while the bundle's owner is still the signed-in one; checked inside the manifest write. */
    fun onBatchApplied(bundle: ManualTransferBatchMarker): Boolean = localStore.currentOwnerKey() == bundle.ownerScope

    /**
     * Applies the reconciled rows of a staged batch whose admissions were verified against the
     * listed transfers, replacing exactly the queued rows.
     */
    suspend fun applyVerifiedBatch(bundle: ManualTransferBatchMarker, queued: List<OutboxItem>, rowUpdates: List<Pair<String, OutboxItem>>) {
        // The set of update ids must equal the set of queued row ids. Duplicates collapse, so
        // updates for [a, a, b] against rows [a, b] pass, while a missing or extra id throws
        // IllegalStateException.
        check(rowUpdates.map { it.first }.toSet() == queued.map { it.fileRecordId }.toSet())
        outboxDao.applyBatchManifestV2(bundle.buildKey(), bundle.ownerScope, bundle.itemCount, rowUpdates) { onBatchApplied(bundle) }
    }

    /**
     * Each row's local file is deleted before the rows themselves. The result of File.delete is
     * ignored, so a file that could not be removed stays on disk after its row is gone.
     */
    suspend fun deleteBundleFiles(generation: ManualTransferBatchMarker) {
        outboxDao.getByBundleId(generation.buildKey()).forEach { item ->
            item.localPath?.let { File(it).delete() }
        }
        outboxDao.deleteBundle(generation.buildKey())
    }

    /**
     * Fetches the single v2 manifest for one bundle when the relay advertises the capability, and
     * otherwise falls back to reconcileBundleItems. The session identity is captured once and
     * compared after each request, so a sign-out during either call yields AuthInvalid.
     */
    suspend fun fetchBatchForBundle(generation: ManualTransferBatchMarker): SyncOutcome {
        val sessionIdentity = localStore.currentOwnerKey()
        if (sessionIdentity == null || sessionIdentity != generation.ownerScope) return SyncOutcome.AuthInvalid
        // A null from getOrNull means the call threw, for example on a network error, and it
        // becomes Retry.
        val capabilityResponse = runCatching { api.version() }.getOrNull()
            ?: return SyncOutcome.Retry
        if (sessionIdentity != localStore.currentOwnerKey() ||
            capabilityResponse.code() in authFailureCodes
        ) {
            return SyncOutcome.AuthInvalid
        }
        if (!capabilityResponse.isSuccessful || capabilityResponse.body() == null) {
            return SyncOutcome.Retry
        }
        val capabilities = capabilityResponse.body()?.capabilities
        // Missing capabilities, or a list without manual-transfer-batch-v2, leaves only the older
        // per-transfer listing to reconcile against.
        if (capabilityResponse.body() == null || capabilities == null ||
            "manual-transfer-batch-v2" !in capabilities
        ) {
            return reconcileBundleItems(generation)
        }
        val response = runCatching {
            api.getSentManualTransferBatchesV2(batchId = generation.serverBatchId)
        }.getOrNull() ?: return SyncOutcome.Retry
        if (sessionIdentity != localStore.currentOwnerKey() || response.code() in authFailureCodes) {
            return SyncOutcome.AuthInvalid
        }
        if (!response.isSuccessful) return SyncOutcome.Retry
        val page = response.body() ?: return SyncOutcome.Retry
        // A query by batch id must return exactly one batch and no further page. Zero batches,
        // several, or a next cursor are all retried rather than applied.
        val manifest = page.batches.singleOrNull() ?: return SyncOutcome.Retry
        if (page.nextAfterBatchId != null) return SyncOutcome.Retry
        return syncBatchManifest(generation, manifest)
    }

    /**
     * Reconciles a bundle against the per-transfer listing. If the bundle still holds a queued
     * record, the listing is first checked with verifyStagedBatch, and then each row is replaced
     * in place under the owner. Otherwise, rows already released by the relay lose only their
     * local file, the others are replaced, and every row then moves to the committed bundle key.
     */
    suspend fun reconcileBundleItems(bundle: ManualTransferBatchMarker): SyncOutcome {
        val response = runCatching { api.getSentManualTransferBatches(batchId = bundle.serverBatchId) }.getOrNull()
            ?: return SyncOutcome.Retry
        if (localStore.currentOwnerKey() != bundle.ownerScope) return SyncOutcome.AuthInvalid
        if (response.code() in authFailureCodes) return SyncOutcome.AuthInvalid
        if (!response.isSuccessful) return SyncOutcome.Retry
        // Transfers from other batches are dropped, and a null body counts as no transfers, which
        // fails the count check further down.
        val transfers = (response.body() ?: emptyList()).filter { it.batchId == bundle.serverBatchId }
        val items = outboxDao.getByBundleId(bundle.buildKey())
        // A partial or oversized local bundle is left untouched and retried.
        if (items.size != bundle.itemCount) return SyncOutcome.Retry

        if (QueueReconciler.containsQueuedRecord(bundle, items)) {
            // A terminal verification error is treated like a mismatch and leads to cancellation;
            // a non-terminal error returns Retry.
            val verified = try {
                manualE2e.verifyStagedBatch(bundle, items, transfers)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!BatchUploader.isTerminalFailure(error)) return SyncOutcome.Retry
                false
            }
            if (!verified) return completeCancellation(bundle)
        }

        // Each transfer is checked against the prepared state of the row named
        // queued_<clientBatchId>_<batchIndex>; for example, batch c1 at index 2 is checked against
        // queued_c1_2.
        val decrypted = transfers.map { dto ->
            manualE2e.decryptTransfer(
                dto,
                localBatchId = bundle.clientBatchId,
                fileRecordId = "queued_" + bundle.clientBatchId + "_" + dto.batchIndex
            )
        }
        val byIndex = decrypted.associateBy { it.batchIndex }
        // Duplicate or missing indexes shrink the map below itemCount. For example, two transfers
        // both at index 0 in a 2-item bundle give a size of 1 and a Retry.
        if (byIndex.size != bundle.itemCount) return SyncOutcome.Retry

        if (!QueueReconciler.containsQueuedRecord(bundle, items)) {
            // These are the ids of the listed transfers; a local row whose id appears here already
            // carries the relay's record.
            val releasedIds = byIndex.values.mapTo(LinkedHashSet()) { it.id }
            for (item in items) {
                // Such a row keeps its data and only loses its local copy of the file.
                if (item.fileRecordId in releasedIds) {
                    item.localPath?.let { File(it).delete() }
                    outboxDao.clearLocalPath(item.fileRecordId)
                } else {
                    // Local records are named "queued_<batch>_<index>".
                    val index = item.fileRecordId.substringAfterLast('_').toIntOrNull() ?: return SyncOutcome.Retry
                    val dto = byIndex[index] ?: return SyncOutcome.Retry
                    val replacement = ManualTransferRepository.toOutboxItem(dto, item, null).copy(
                        bundleId = bundle.buildKey(),
                        localPath = item.localPath,
                        sourceUri = item.sourceUri
                    )
                    // The replacement only happens while the row still belongs to this bundle key.
                    // A false result stops the loop with Retry, and rows changed earlier in the
                    // loop stay changed.
                    if (!outboxDao.replaceItemIfBundleMatches(item.fileRecordId, bundle.buildKey(), replacement)) {
                        return SyncOutcome.Retry
                    }
                    item.localPath?.let { File(it).delete() }
                    // The local path is cleared under dto.id rather than under the old queued id.
                    outboxDao.clearLocalPath(dto.id)
                }
            }
            // Exactly itemCount rows must move to the committed key. For example, 3 of 3 gives
            // Success, while 2 of 3 gives Retry with those two rows already moved.
            val moved = outboxDao.replaceBundleId(bundle.buildKey(), bundle.asCommitted().buildKey())
            return if (moved == bundle.itemCount) SyncOutcome.Success else SyncOutcome.Retry
        }

        val adopted = try {
            localStore.runIfOwner(bundle.ownerScope) {
                // all stops at the first row that cannot be mapped or replaced and returns false,
                // which leads to cancellation below.
                items.all { item ->
                    val dto = item.fileRecordId.substringAfterLast('_').toIntOrNull()?.let { byIndex[it] }
                        ?: return@all false
                    outboxDao.replaceItemIfBundleMatches(
                        item.fileRecordId,
                        bundle.buildKey(),
                        ManualTransferRepository.toOutboxItem(dto, item, null)
                    )
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (!BatchUploader.isTerminalFailure(error)) return SyncOutcome.Retry
            return completeCancellation(bundle)
        }
        // A null means runIfOwner did not run the block for this bundle's owner.
        if (adopted == null) return SyncOutcome.AuthInvalid
        if (!adopted) return completeCancellation(bundle)
        failureGate.clear(bundle.buildKey())
        // Failing to clear the sender bundle state does not change the Success result.
        runCatching { localStore.clearSenderBundle(bundle) }
        return SyncOutcome.Success
    }

    /**
     * Moves all rows to the failed bundle id with a user-facing message that includes reason. Any
     * other thrown error yields Retry; coroutine cancellation is rethrown.
     */
    suspend fun markBundleFailed(bundle: ManualTransferBatchMarker, reason: String): SyncOutcome {
        // The rows move to the failed variant's key with state failed and the message. For
        // example, the reason gone yields "Multi-file delivery is no longer available (gone)".
        val failed = bundle.failedVariant()
        return try {
            outboxDao.transitionBundleState(
                bundle.buildKey(),
                failed.buildKey(),
                bundle.itemCount,
                "failed",
                0,
                "Multi-file delivery is no longer available ($reason)"
            )
            SyncOutcome.Success
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            SyncOutcome.Retry
        }
    }

    /**
     * Maps a cancel response. A 409 moves the rows back to a ready key and retries. A 404 or 410,
     * or malformed set to true, moves them to the failed variant, and this succeeds only if all
     * itemCount rows moved. Any other code retries without changes.
     */
    suspend fun handleCancelFailure(
        generation: ManualTransferBatchMarker,
        code: Int,
        malformed: Boolean
    ): SyncOutcome {
        if (code == 409) {
            val ready = generation.copy(state = "ready")
            outboxDao.replaceBundleId(generation.buildKey(), ready.buildKey())
            return SyncOutcome.Retry
        }
        // For example, code 500 with malformed false returns Retry, while code 410 goes on to
        // release the rows.
        if (!malformed && code !in setOf(404, 410)) {
            return SyncOutcome.Retry
        }
        val released = outboxDao.replaceBundleId(
            generation.buildKey(),
            generation.failedVariant().buildKey()
        ) == generation.itemCount
        return if (released) SyncOutcome.Success else SyncOutcome.Retry
    }

    /**
     * Marks the rows failed with the reason while keeping the same bundle key, so the batch stays
     * where a later cancel attempt looks for it. The result is only ever Retry or AuthInvalid.
     */
    suspend fun failCancellation(generation: ManualTransferBatchMarker, reason: String): SyncOutcome {
        if (localStore.currentOwnerKey() != generation.ownerScope) return SyncOutcome.AuthInvalid
        try {
            localStore.runIfOwner(generation.ownerScope) {
                outboxDao.transitionBundleState(
                    generation.buildKey(),
                    generation.buildKey(),
                    generation.itemCount,
                    "failed",
                    0,
                    reason
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The batch stays retained; the account check below decides the outcome.
        }
        return if (localStore.currentOwnerKey() == generation.ownerScope) SyncOutcome.Retry else SyncOutcome.AuthInvalid
    }

    /**
     * Moves the rows to a key in the failing state before contacting the relay. If that transition
     * throws, Retry is returned and no request is sent.
     */
    suspend fun cancelBundleBatch(bundle: ManualTransferBatchMarker, reason: String): SyncOutcome {
        val cancelling = bundle.copy(state = "failing")
        kotlin.runCatching {
            outboxDao.transitionBundleState(
                bundle.buildKey(),
                cancelling.buildKey(),
                bundle.itemCount,
                "failed",
                0,
                reason
            )
        }.getOrElse { return SyncOutcome.Retry }
        val response = runCatching {
            // serverBatchId must be set; a null id throws inside runCatching and becomes Retry.
            api.cancelManualTransferBatch(bundle.serverBatchId!!)
        }.getOrNull() ?: return SyncOutcome.Retry
        if (response.code() in authFailureCodes) return SyncOutcome.AuthInvalid
        // handleCancelFailure works on the failing key, so a 409 here moves the rows from failing
        // to ready.
        return handleCancelFailure(
            generation = cancelling,
            code = response.code(),
            malformed = response.isSuccessful
        )
    }

    /**
     * A bundle without a relay id goes to confirmCancellation, which may find an admission under
     * its client batch id. Otherwise a successful, 404 or 410 answer deletes the rows and their
     * files, and a 409 reverts the rows to ready.
     */
    suspend fun cancelRemoteBatch(bundle: ManualTransferBatchMarker): SyncOutcome {
        val batchId = bundle.serverBatchId ?: return confirmCancellation(bundle)
        val response = runCatching { api.cancelManualTransferBatch(batchId) }
            .getOrNull() ?: return SyncOutcome.Retry
        if (response.code() in authFailureCodes) return SyncOutcome.AuthInvalid
        if (response.code() == 409) {
            val ready = bundle.copy(state = "ready")
            outboxDao.replaceBundleId(bundle.buildKey(), ready.buildKey())
            return SyncOutcome.Retry
        }
        // For example, 200 or 410 fall through to deletion, while 500 returns Retry.
        if (!response.isSuccessful && response.code() !in setOf(404, 410)) {
            return SyncOutcome.Retry
        }
        deleteBundleFiles(bundle)
        return SyncOutcome.Success
    }

    /**
     * Pages through every sent batch in the v2 listing and applies each manifest to the matching
     * local committed bundle, after first clearing the sender bundle state of each committed
     * bundle. The result is Success unless a manifest or cancellation asked for Retry; AuthInvalid
     * ends the run at once.
     */
    suspend fun syncCommittedBatches(): SyncOutcome {
        val sessionIdentity = localStore.currentOwnerKey() ?: return SyncOutcome.AuthInvalid
        val capabilityResponse = runCatching { api.version() }.getOrNull()
            ?: return SyncOutcome.Retry
        if (sessionIdentity != localStore.currentOwnerKey() ||
            capabilityResponse.code() in authFailureCodes
        ) {
            return SyncOutcome.AuthInvalid
        }
        if (!capabilityResponse.isSuccessful || capabilityResponse.body() == null) {
            return SyncOutcome.Retry
        }
        val capabilities = capabilityResponse.body()?.capabilities
        if (capabilities == null || "manual-transfer-batch-v2" !in capabilities) {
            return syncAllBundles()
        }
        val items = localStore.runIfOwner(sessionIdentity) { outboxDao.getAll() }
            ?: return SyncOutcome.AuthInvalid
        // Rows without a parsable bundle key, from another owner or in another state are ignored,
        // and each bundle key is kept only once.
        val committed = items
            .mapNotNull { ManualTransferHelpers.parseBatchRecord(it.bundleId) }
            .filter { it.ownerScope == sessionIdentity && it.state == "committed" }
            .distinctBy { it.buildKey() }
        committed.forEach { bundle ->
            if (localStore.currentOwnerKey() != sessionIdentity) return SyncOutcome.AuthInvalid
            runCatching { localStore.clearSenderBundle(bundle) }
        }

        // seenBatchIds catches a batch listed twice across pages, and afterwards shows which
        // committed bundles the relay still lists.
        val seenCursors = LinkedHashSet<String>()
        val seenBatchIds = LinkedHashSet<String>()
        var cursor: String? = null
        var outcome = SyncOutcome.Success
        do {
            if (localStore.currentOwnerKey() != sessionIdentity) return SyncOutcome.AuthInvalid
            val response = runCatching {
                api.getSentManualTransferBatchesV2(afterBatchId = cursor)
            }.getOrNull() ?: return SyncOutcome.Retry
            if (sessionIdentity != localStore.currentOwnerKey() || response.code() in authFailureCodes) {
                return SyncOutcome.AuthInvalid
            }
            if (!response.isSuccessful) return SyncOutcome.Retry
            val page = response.body() ?: return SyncOutcome.Retry
            // A page with more than 20 batches is treated as an unexpected answer.
            if (page.batches.size > 20) return SyncOutcome.Retry
            for (manifest in page.batches) {
                if (!seenBatchIds.add(manifest.batchId)) return SyncOutcome.Retry
                // Relay batches with no matching local committed bundle are skipped, but they stay
                // recorded as seen.
                val bundle = committed.singleOrNull { it.serverBatchId == manifest.batchId } ?: continue
                when (syncBatchManifest(bundle, manifest)) {
                    SyncOutcome.Success -> Unit
                    SyncOutcome.Retry -> outcome = SyncOutcome.Retry
                    SyncOutcome.AuthInvalid -> return SyncOutcome.AuthInvalid
                }
            }
            cursor = page.nextAfterBatchId
            // A repeated cursor would page forever.
            if (cursor != null && !seenCursors.add(cursor)) return SyncOutcome.Retry
        } while (cursor != null)

        // Committed bundles the server no longer lists are cancelled locally.
        for (bundle in committed) {
            val batchId = bundle.serverBatchId
            if (batchId != null && batchId !in seenBatchIds) {
                val bundleItems = items.filter { it.bundleId == bundle.buildKey() }
                // Only unlisted bundles that still hold a queued record are cancelled; the rest
                // are left as they are.
                if (!QueueReconciler.containsQueuedRecord(bundle, bundleItems)) continue
                when (completeCancellation(bundle)) {
                    SyncOutcome.Success -> Unit
                    SyncOutcome.Retry -> outcome = SyncOutcome.Retry
                    SyncOutcome.AuthInvalid -> return SyncOutcome.AuthInvalid
                }
            }
        }
        return outcome
    }

    /**
     * Used when the relay lacks the v2 capability. Each owned bundle with a relay id is reconciled
     * in turn, stopping at the first result other than Success. Rows in committed bundles are then
     * refreshed from the full transfer listing.
     */
    suspend fun syncAllBundles(): SyncOutcome {
        val sessionIdentity = localStore.currentOwnerKey() ?: return SyncOutcome.AuthInvalid
        val bundles = localStore.runIfOwner(sessionIdentity) {
            outboxDao.getAll()
                .mapNotNull { ManualTransferHelpers.parseBatchRecord(it.bundleId) }
                .filter { it.ownerScope == sessionIdentity && it.serverBatchId != null }
                .distinctBy { it.buildKey() }
        } ?: return SyncOutcome.AuthInvalid
        for (bundle in bundles) {
            val outcome = reconcileBundleItems(bundle)
            if (outcome != SyncOutcome.Success) return outcome
        }
        val response = runCatching { api.getSentManualTransferBatches() }.getOrNull()
            ?: return SyncOutcome.Retry
        if (localStore.currentOwnerKey() != sessionIdentity) return SyncOutcome.AuthInvalid
        if (response.code() in authFailureCodes) return SyncOutcome.AuthInvalid
        if (!response.isSuccessful) return SyncOutcome.Retry
        // No batch or record id is passed, so each transfer's state file is looked up by its
        // admission's own operation id.
        val transfers = (response.body() ?: emptyList()).map { manualE2e.decryptTransfer(it) }
        for (dto in transfers.filter { !it.batchId.isNullOrBlank() }) {
            if (localStore.currentOwnerKey() != sessionIdentity) return SyncOutcome.AuthInvalid
            val item = outboxDao.getById(dto.id) ?: continue
            val bundleId = item.bundleId
            // Only rows already under a batch:committed: key are refreshed, and they keep that
            // key; transfers with no local row are skipped.
            if (bundleId != null && bundleId.startsWith("batch:committed:")) {
                outboxDao.upsert(ManualTransferRepository.toOutboxItem(dto, item, null).copy(bundleId = item.bundleId))
            }
        }
        return SyncOutcome.Success
    }

    /**
     * Repeats the cancel request for a bundle already under its cancel key, and the result follows
     * handleCancelFailure on that same key. A null serverBatchId becomes Retry through
     * runCatching.
     */
    suspend fun retryCancelBatch(bundle: ManualTransferBatchMarker): SyncOutcome {
        val response = runCatching {
            api.cancelManualTransferBatch(bundle.serverBatchId!!)
        }.getOrNull() ?: return SyncOutcome.Retry
        if (response.code() in authFailureCodes) return SyncOutcome.AuthInvalid
        return handleCancelFailure(
            generation = bundle,
            code = response.code(),
            malformed = response.isSuccessful
        )
    }

    /**
     * Settles a cancel for a bundle that has no relay id. A fresh bundle that was never admitted
     * is cleared locally at once. Otherwise the relay is asked whether it admitted the batch under
     * its client id and receiver device; if the admission checks out, the rows are rebound to the
     * relay's batch id. Each path that cannot confirm the state keeps the rows and marks them
     * failed.
     */
    suspend fun confirmCancellation(bundle: ManualTransferBatchMarker): SyncOutcome {
        val notConfirmed =
            "Cancellation is not confirmed. This batch and its files are retained; retry cancellation when the server is available."
        if (localStore.currentOwnerKey() != bundle.ownerScope) return SyncOutcome.AuthInvalid
        try {
            val retainedOutbox = localStore.runIfOwner(bundle.ownerScope) {
                outboxDao.getByBundleId(bundle.buildKey())
            } ?: return SyncOutcome.AuthInvalid

            if (BatchUploader.isCancelConfirmed(bundle, retainedOutbox)) {
                val cleared = try {
                    // A null from clearCancelledBundle is read as a lost owner, and a thrown error
                    // counts as not cleared.
                    localStore.clearCancelledBundle(bundle, retainedOutbox) ?: return SyncOutcome.AuthInvalid
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    false
                }
                return if (cleared) {
                    SyncOutcome.Success
                } else {
                    failCancellation(bundle, "Cancellation is pending. Retry cancellation to finish local cleanup.")
                }
            }

            // Rows spread over several devices, a blank device or a short row list give no key, so
            // the cancellation cannot be confirmed.
            val admissionKey = BatchUploader.admissionKey(bundle, retainedOutbox)
                ?: return failCancellation(bundle, notConfirmed)
            val response = api.getOwnBatchAdmittedBinding(bundle.clientBatchId, admissionKey)
            val binding = try {
                if (localStore.currentOwnerKey() != bundle.ownerScope) return SyncOutcome.AuthInvalid
                if (response.code() in authFailureCodes) return SyncOutcome.AuthInvalid
                response.body()
                    ?.takeIf { response.isSuccessful && it.outcome == "found" }
                    ?.binding
            } finally {
                // The error body is closed on every path, including the early returns inside the
                // try block.
                runCatching { response.errorBody()?.close() }
            }
            if (binding == null) return failCancellation(bundle, notConfirmed)

            // The binding is checked against the retained rows in a child coroutine scope; a false
            // result keeps the batch retained as unconfirmed.
            if (!coroutineScope { ManualOutboxBatchLambda(bundle, retainedOutbox, manualE2e, binding).invoke(this) }) {
                return failCancellation(bundle, notConfirmed)
            }
            if (localStore.currentOwnerKey() != bundle.ownerScope) return SyncOutcome.AuthInvalid
            val admitted = bundle.withServerBatchId(binding.batchId)
            val rebound = localStore.runIfOwner(bundle.ownerScope) {
                // The rebind must move every retained row; a partial move is reported as
                // unconfirmed.
                outboxDao.replaceBundleId(bundle.buildKey(), admitted.buildKey()) == retainedOutbox.size
            } ?: return SyncOutcome.AuthInvalid
            if (!rebound) return failCancellation(bundle, notConfirmed)
            // The result is Retry rather than Success because the bundle now has a relay id and
            // the remote cancel still has to run against it.
            return if (localStore.currentOwnerKey() == bundle.ownerScope) SyncOutcome.Retry else SyncOutcome.AuthInvalid
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return failCancellation(bundle, notConfirmed)
        }
    }

    /**
     * Asks the relay whether it admitted this client batch for its single receiver device. If the
     * binding checks out, all rows move to a ready key carrying the relay batch id, or to the
     * committed key when the binding's status is committed. Returns the new marker, or null on any
     * mismatch, owner change or error.
     */
    suspend fun findAdmittedBatch(
        generation: ManualTransferBatchMarker,
        items: List<OutboxItem>
    ): ManualTransferBatchMarker? {
        val admissionKey = BatchUploader.admissionKey(generation, items)
        if (admissionKey == null || localStore.currentOwnerKey() != generation.ownerScope) return null
        try {
            val response = api.getOwnBatchAdmittedBinding(generation.clientBatchId, admissionKey)
            val binding = try {
                if (localStore.currentOwnerKey() != generation.ownerScope) return null
                // A lost session is the only failure passed on to the caller, as a non-retryable
                // RepositoryException, which isTerminalFailure treats as terminal.
                if (response.code() in authFailureCodes) {
                    throw RepositoryException(
                        "session_expired",
                        false,
                        "Sign in again on this phone, then retry.",
                        null
                    )
                }
                response.body()
                    ?.takeIf { response.isSuccessful && it.outcome == "found" }
                    ?.binding
            } finally {
                runCatching { response.errorBody()?.close() }
            }
            if (binding == null) return null
            if (!coroutineScope { ManualOutboxBatchLambda(generation, items, manualE2e, binding).invoke(this) }) return null

            val committed = binding.status == "committed"
            // For example, status committed with batch id B gives ready.asCommitted(), while any
            // other status keeps the ready marker carrying B.
            val ready = generation.copy(state = "ready", serverBatchId = binding.batchId)
            val adopted = if (committed) ready.asCommitted() else ready
            val stored = localStore.runIfOwner(generation.ownerScope) {
                outboxDao.replaceBundleId(generation.buildKey(), adopted.buildKey()) == items.size
            }
            // stored is null when the owner changed and false when not every row moved; either
            // case returns null.
            return if (stored == true && localStore.currentOwnerKey() == generation.ownerScope) adopted else null
        } catch (error: CancellationException) {
            throw error
        } catch (error: RepositoryException) {
            throw error
        } catch (error: Exception) {
            return null
        }
    }

    /**
     * A terminal batch whose rows all still wait on one device: adopted as ready or committed when
     * the relay admitted it, null when it cannot be restarted safely.
     */
    suspend fun terminalBatchReplacement(batch: ManualTransferBatchMarker, items: List<OutboxItem>): ManualTransferBatchMarker? {
        // The relay lookup is skipped when findTerminalTargetDevice finds no target device for
        // these rows.
        if (QueueReconciler.findTerminalTargetDevice(batch, items) == null) return null
        return findAdmittedBatch(batch, items)
    }

    /**
     * Deletes a bundle's rows and files once the rejection gate allows it. A refusal by the gate
     * or a failed delete returns Retry. A success resets the counter and sets a tag inside a
     * Sentry scope, ignoring any error from that call.
     */
    suspend fun completeCancellation(generation: ManualTransferBatchMarker): SyncOutcome {
        if (localStore.currentOwnerKey() != generation.ownerScope) return SyncOutcome.AuthInvalid
        // The gate is consulted before any deletion, and while it refuses, the rows and files stay
        // in place.
        if (!failureGate.allow(generation.buildKey())) return SyncOutcome.Retry
        val removed: Boolean? = try {
            localStore.runIfOwner(generation.ownerScope) {
                deleteBundleFiles(generation)
                true
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        }
        // A null means runIfOwner skipped the deletion because the owner changed.
        if (removed == null) return SyncOutcome.AuthInvalid
        if (!removed) return SyncOutcome.Retry
        failureGate.clear(generation.buildKey())
        runCatching { io.sentry.Sentry.withScope { it.setTag("manual_batch", "recovered_history_rejected") } }
        return SyncOutcome.Success
    }
}

/** Where ManualTransferPreparation keeps the prepared state of one outbox row. */
internal fun ManualTransferE2eRepository.preparedStateFile(scope: Scope, fileRecordId: String): File =
    File(scope.root, "outbox/${sha256Base64Text(fileRecordId)}/state.json")

/**
 * A transfer this device sent, with the name, length, hash and note of its own prepared state.
 * The listed admission must be the one prepared for fileRecordId (by default the admission's
 * operation id) and, for a batch, name localBatchId. A transfer prepared elsewhere is returned as
 * listed.
 */
internal suspend fun ManualTransferE2eRepository.decryptTransfer(
    dto: ManualTransferDto,
    localBatchId: String? = null,
    fileRecordId: String? = null,
): ManualTransferDto {
    // A transfer without an admission has no prepared state to compare, so it is returned
    // unchanged.
    val admission = dto.e2e?.admission ?: return dto
    // An explicit fileRecordId replaces the admission's operation id for the lookup. For example,
    // with queued_c1_0 the admission must also carry the operation id queued_c1_0, or the require
    // below fails.
    val operationId = fileRecordId ?: admission.context.operationId
    val scope = resolveScope()
    val stateFile = preparedStateFile(scope, operationId)
    // With no state file there is nothing to compare against, so the listed values are kept.
    if (!stateFile.isFile) return dto
    val prepared = readLocalState(stateFile, ManualTransferE2eRepository.Prepared::class.java)
    ensureSessionMatches(scope)
    // The stored envelope, the dto's e2eDigest and the listed admission must share one digest, and
    // the batch id must match when one is given. Otherwise ManualTransferCrypto.require reports
    // manual_e2e_transfer_metadata_changed.
    ManualTransferCrypto.require(
        "manual_e2e_transfer_metadata_changed",
        prepared.envelope.admission.digest() == admission.digest() &&
            dto.e2eDigest == admission.digest() &&
            admission.context.operationId == operationId &&
            (localBatchId == null || admission.context.clientBatchId == localBatchId),
    )
    // The file name comes from the admission context, while the length, hash and note come from
    // the local prepared record.
    return dto.copy(
        originalFileName = admission.context.fileName,
        sizeBytes = prepared.logical.length,
        contentHash = prepared.logical.hash,
        noteText = prepared.logical.note,
    )
}

/**
 * True when the listed transfers of a staged batch are exactly the admissions this device
 * prepared for its rows: one transfer per row index, carrying that row's admission digest.
 */
internal suspend fun ManualTransferE2eRepository.verifyStagedBatch(
    bundle: ManualTransferBatchMarker,
    items: List<OutboxItem>,
    transfers: List<ManualTransferDto>,
): Boolean {
    // The counts are checked first, so a short row list or a missing transfer fails before any
    // state file is read.
    if (items.size != bundle.itemCount || transfers.size != bundle.itemCount) return false
    val scope = resolveScope()
    val verified = items.all { item ->
        val index = item.fileRecordId.substringAfterLast('_').toIntOrNull() ?: return@all false
        val stateFile = preparedStateFile(scope, item.fileRecordId)
        if (!stateFile.isFile) return@all false
        val digest = readLocalState(stateFile, ManualTransferE2eRepository.Prepared::class.java).envelope.admission.digest()
        // singleOrNull also rejects two transfers listed at the same index.
        val listed = transfers.singleOrNull { it.batchIndex == index } ?: return@all false
        listed.e2eDigest == digest && listed.e2e?.admission?.digest() == digest
    }
    // The session check runs after the states have been read, and the result is returned only if
    // that check does not throw.
    ensureSessionMatches(scope)
    return verified
}
