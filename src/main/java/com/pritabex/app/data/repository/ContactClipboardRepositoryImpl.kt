/*
 * Moves multi-file batches from the local outbox to the relay and keeps the outbox rows in step
 * with the batch's server state. processBatches hands the pass to OutboxSyncJob, which receives
 * this instance. processBundle handles one bundle: a "pending" bundle first gets a server batch,
 * created from a manifest that the E2E repository prepares; its rows are then rekeyed to the ready
 * marker, each unfinished row goes through uploadItem, and the batch is committed. Almost every
 * step checks again that the bundle's ownerScope equals localStore.currentOwnerKey(), so a
 * sign-out during the pass returns AuthInvalid. Most failures become SyncOutcome.Retry.
 */
package com.pritabex.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.WorkManager
import app.clipboard2.SyncScheduler
import app.clipboard3.ClipboardSessionIdentity
import kotlinx.coroutines.delay
import app.clipboard3.SessionMismatchException as AuthRevokedException
import app.clipboard3.AuthSessionSnapshot as AuthSession
import app.clipboard3.SessionStore
import app.clipboard3.AuthSessionSnapshot
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.db.OutboxDao
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.model.ManualTransferBatchCreateRequest
import com.pritabex.app.data.model.ManualTransferBatchDto
import com.pritabex.app.data.model.ManualTransferBatchManifestItem
import com.pritabex.app.data.model.ManualTransferDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Response
import java.io.File
import java.util.Base64
import okhttp3.RequestBody
import com.pritabex.app.data.clipboard.ManualTransferKeyEnvelope
import com.pritabex.app.data.clipboard.ManualTransferE2ePreflight
import app.clipboard.ClipboardSecurityException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Holds the collaborators as internal fields rather than private ones; processBatches passes this
 * instance to OutboxSyncJob. Each pending bundle is identified by a ManualTransferBatchMarker, and
 * the rows of a bundle are keyed in the outbox by that marker's buildKey().
 */
class BatchRepository(
    internal val api: PritaBexApi,
    internal val manualE2e: ManualTransferE2eRepository,
    internal val outboxDao: OutboxDao,
    internal val tokenStore: SessionStore,
    internal val lifecycle: BatchUploader,
    internal val localStore: ManualTransferRecovery,
    internal val operationCoordinator: TransferSessionRegistry,
    internal val context: Context
) {
    internal val sessionGate = Mutex()
    /**
     * Holds keys of the form "sessionId|clientBatchId", for example "s1|b7", recorded by
     * dedupeAdmission. Nothing in this class removes them.
     */
    internal val seenAdmissionKeys = mutableSetOf<String>()
    private val rejectionPrefs: SharedPreferences =
        context.getSharedPreferences("manual-batch-session-rejections", Context.MODE_PRIVATE)

    internal val retryScheduler = BatchSessionRetryGate()

    /**
     * Moves every row of the bundle to the key of its failed variant, with status "failed",
     * progress 0 and no message.
     */
    private suspend fun resetBundle(bundle: ManualTransferBatchMarker) {
        // Returns without writing when a different owner is signed in. runIfOwner repeats the
        // owner check at the moment of the write.
        if (localStore.currentOwnerKey() != bundle.ownerScope) return
        try {
            localStore.runIfOwner(bundle.ownerScope) {
                outboxDao.transitionBundleState(
                    bundle.buildKey(),
                    bundle.failedVariant().buildKey(),
                    bundle.itemCount,
                    "failed",
                    0,
                    null
                )
            }
        } catch (e: AuthRevokedException) {
            // A revoked session and coroutine cancellation are rethrown so they still stop the
            // caller. Only other failures are swallowed.
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Best effort; a failed reset is picked up again on the next pass.
        }
    }

    /** Reads at most 4 KiB of the error body, without consuming it, and extracts the error code. */
    internal fun readErrorCode(response: Response<*>): String? = runCatching {
        val source = response.errorBody()?.source()
        if (source != null) {
            // request() buffers up to 4096 bytes, and clone() reads a copy of the buffer, so the
            // body stays readable afterwards. minOf covers short bodies: a 300-byte body reads 300
            // bytes. Any I/O failure becomes null through runCatching.
            source.request(4096L)
            BatchErrors.extractReasonCode(
                source.buffer.clone().readString(minOf(4096L, source.buffer.size), Charsets.UTF_8)
            )
        } else {
            null
        }
    }.getOrNull()

    /**
     * Returns true only when the bundle has rows under its key and the same owner is signed in at
     * each check. Any owner change returns false.
     */
    internal suspend fun dedupeAdmission(bundle: ManualTransferBatchMarker): Boolean {
        if (localStore.currentOwnerKey() != bundle.ownerScope) return false
        try {
            val admitted = localStore.runIfOwner(bundle.ownerScope) {
                outboxDao.getByBundleId(bundle.buildKey()).isNotEmpty()
            }
            // The check fails for both false and null from runIfOwner.
            if (admitted != true) return false
        } catch (e: AuthRevokedException) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Ignored; the session check below decides the result.
        }
        val sessionId = bundle.ownerScope
        if (localStore.currentOwnerKey() != sessionId) return false
        // Keys are scoped by session, so the same client batch id under another account counts as
        // a separate admission.
        val key = "$sessionId|${bundle.clientBatchId}"
        if (!seenAdmissionKeys.contains(key)) {
            try {
                io.sentry.Sentry.configureScope { }
                seenAdmissionKeys.add(key)
            } catch (e: AuthRevokedException) {
                throw e
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Reporting is best effort.
            }
        }
        // The owner is checked again after the reporting step, so a sign-out during it still
        // yields false.
        return localStore.currentOwnerKey() == sessionId
    }

    /** Checks whether the target device advertises support for batch transfers. */
    internal suspend fun isTargetCapable(deviceId: String, session: AuthSession): Boolean {
        // Requires the given session to be the signed-in one before the relay is asked about
        // targets.
        tokenStore.activate(session)
        val response = runCatching { api.getManualTransferBatchTargets() }.getOrNull() ?: return false
        // On 401 or 403 the session is cleared with a sign-in message and the target counts as not
        // capable.
        if (response.code() in AUTH_ERROR_CODES) {
            tokenStore.clearSessionIf(session, "This device was signed out \u2014 sign in again.", true)
            return false
        }
        if (!response.isSuccessful) return false
        val devices = response.body()?.devices ?: emptyList()
        // The device id must match and the device must list "manual-transfer-batch-v1". A missing
        // body gives an empty list and so false.
        return devices.any { it.deviceId == deviceId && it.capabilities.contains("manual-transfer-batch-v1") }
    }

    /**
     * Reports whether this session's batches are settled. The owner is checked before and after
     * the committed-batch refresh and again after the rows are loaded. Any bundle that still has
     * incomplete items yields Retry.
     */
    internal suspend fun reconcileSession(sessionId: String): SyncOutcome {
        if (localStore.currentOwnerKey() != sessionId) return SyncOutcome.AuthInvalid
        val refreshed = try {
            lifecycle.refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SyncOutcome.Retry
        }
        if (localStore.currentOwnerKey() != sessionId) return SyncOutcome.AuthInvalid
        // A Retry from the refresh does not end the scan. Only AuthInvalid returns early;
        // otherwise the result depends on the pending rows alone.
        if (refreshed == SyncOutcome.AuthInvalid) return refreshed
        val pending = try {
            localStore.runIfOwner(sessionId) { outboxDao.getVisibleBatchNamespaceItems() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A read failure is reported as Retry while the same owner is signed in, and as
            // AuthInvalid once it is not.
            return if (localStore.currentOwnerKey() == sessionId) SyncOutcome.Retry else SyncOutcome.AuthInvalid
        }
        // A null result from runIfOwner is treated as the owner having changed.
        if (pending == null) return SyncOutcome.AuthInvalid
        if (localStore.currentOwnerKey() != sessionId) return SyncOutcome.AuthInvalid
        // Rows are grouped by bundle id. Keys that cannot be parsed, and bundles of another owner,
        // are skipped.
        for ((key, value) in pending.groupBy { it.bundleId }) {
            val bundle = ManualTransferHelpers.parseBatchRecord(key)
            if (bundle != null && bundle.ownerScope == sessionId) {
                if (BundleChecks.hasIncompleteItems(bundle, value)) {
                    return SyncOutcome.Retry
                }
            }
        }
        return SyncOutcome.Success
    }

    /**
     * Returns false whenever wifi-only mode is off. With it on, a missing connectivity service, no
     * active network or no capabilities all count as metered, so the answer is true when the state
     * is unknown.
     */
    internal fun isMeteredNetwork(): Boolean {
        if (!tokenStore.isWifiOnly()) return false
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java) ?: return true
        val network = connectivityManager.activeNetwork
        val caps = network?.let { connectivityManager.getNetworkCapabilities(it) }
            ?: return true
        return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /**
     * The four listed codes are not reported. Any other code is tagged together with its HTTP
     * status.
     */
    private fun reportCreateFailure(code: Int, errorCode: String) {
        if (setOf(
                "batch_create_failed",
                "batch_not_supported",
                "receiver_device_not_found",
                "transfer_daily_limit_reached"
            ).contains(errorCode)
        ) {
            return
        }
        io.sentry.Sentry.configureScope { scope ->
            scope.setTag("error_code", errorCode)
            scope.setTag("http_status", code.toString())
        }
    }

    /**
     * A null error code is tagged as an empty string.
     */
    private fun reportClientError(code: Int, errorCode: String?) {
        io.sentry.Sentry.configureScope { scope ->
            scope.setTag("http_status", code.toString())
            scope.setTag("error_code", errorCode.orEmpty())
        }
    }

    /**
     * Has a side effect: a bundle of another owner is quarantined through forgetBundle before
     * false is returned.
     */
    internal suspend fun isSessionCurrent(bundle: ManualTransferBatchMarker): Boolean {
        if (bundle.ownerScope == localStore.currentOwnerKey()) {
            return true
        }
        forgetBundle(bundle)
        return false
    }

    /**
     * Reloads the pending bundles on every call. Any variant with the same client batch id in
     * state "canceling" matches.
     */
    private suspend fun isBatchCanceling(bundle: ManualTransferBatchMarker): Boolean =
        pendingBundles().any { it.clientBatchId == bundle.clientBatchId && it.state == "canceling" }

    /**
     * Row bundle ids that cannot be parsed are dropped. distinctBy keeps one marker per bundle
     * key, although a bundle has many rows.
     */
    internal suspend fun pendingBundles(): List<ManualTransferBatchMarker> =
        outboxDao.getPendingBatchItems()
            .mapNotNull { ManualTransferHelpers.parseBatchRecord(it) }
            .distinctBy { it.buildKey() }

    /** True while the transfer's identity and owner scope are still the signed-in ones. */
    fun isTransferCurrent(transfer: ManualTransferSession): Boolean = operationCoordinator.matches(transfer)

    /** Drops the transfer's registration. */
    fun discardTransfer(transfer: ManualTransferSession) = operationCoordinator.remove(transfer.transferId)

    internal suspend fun forgetBundle(bundle: ManualTransferBatchMarker) {
        localStore.quarantineBatchItem(bundle)
    }

    /**
     * Runs the listener on the IO dispatcher. Any exception it throws is returned as a failed
     * Result.
     */
    suspend fun startBatch(
        files: ArrayList<File>,
        targetDeviceId: String,
        targetName: String,
        listener: BatchRequestListener
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { listener.onBatchRequested(files, targetDeviceId, targetName) }
    }

    /** True while some batch of the outbox still has queued or uploading rows. */
    suspend fun hasPendingBatches(): Boolean = pendingBundles().isNotEmpty()

    /** The transfer worker's pass over every pending batch of the signed-in session. */
    suspend fun processBatches(session: AuthSessionSnapshot): ManualTransferBatchResumeResult =
        OutboxSyncJob(this, session).run()

    /**
     * Runs the batch pass for a sent batch; true once the batch with client id batchId is no
     * longer pending. notifyOnSuccess false leaves the outcome to the files screen.
     */
    suspend fun monitorBatch(session: AuthSessionSnapshot, batchId: String, notifyOnSuccess: Boolean): Boolean {
        // A batch counts as done once no pending bundle carries its client id. This also holds
        // when the pass left it failed.
        processBatches(session)
        return pendingBundles().none { it.clientBatchId == batchId }
    }

    /** The rows of the batch with client id batchId once the batch pass ran, for its confirmation. */
    suspend fun prepareBatchConfirmation(session: AuthSessionSnapshot, batchId: String): List<OutboxItem> {
        processBatches(session)
        // Rows with a null bundle id, or one that cannot be parsed, are left out.
        return outboxDao.getAllBatchItems().filter { row ->
            row.bundleId?.let { ManualTransferHelpers.parseBatchRecord(it) }?.clientBatchId == batchId
        }
    }

    /**
     * The files screen's retry: this account's failed rows go back to queued and the transfer
     * worker runs again, after 30 s, 2 min and 10 min while some of them still fail.
     */
    suspend fun retryFailedUploads(identity: ClipboardSessionIdentity, appContext: Context?, state: RetryBackoffState) {
        // Does nothing when the identity is no longer current or no owner key is available.
        if (!tokenStore.isCurrentIdentity(identity)) return
        val ownerKey = localStore.currentOwnerKey() ?: return
        // The set of ids is taken once, in outbox order. Rows that fail later are not added to
        // this retry run.
        val ids = LinkedHashSet(outboxDao.getAll().filter { it.status == "failed" }.map { it.fileRecordId })
        // The reset happens under the state's lock, so a reader of state sees all four fields
        // change together. maxAttempts is tied to the number of backoff delays.
        synchronized(state) {
            state.pendingIds = ids
            state.attempts = 0
            state.maxAttempts = state.backoffMs.size
            state.exhausted = false
        }
        while (true) {
            // Each round requeues only rows from the snapshot that are still failed. A null result
            // from runIfOwner ends the retry.
            val requeued = localStore.runIfOwner(ownerKey) {
                outboxDao.getAll().filter { it.fileRecordId in ids && it.status == "failed" }
                    .onEach { outboxDao.updateTransferState(it.fileRecordId, "queued", 0, null) }
            } ?: return
            // The loop stops once nothing is requeued or the identity changes.
            if (requeued.isEmpty() || !tokenStore.isCurrentIdentity(identity)) return
            // Uses the repository's own context when appContext is null.
            WorkManager.getInstance(appContext ?: context)
                .enqueue(SyncScheduler.buildManualTransfer(false, null))
            // With three delays: rounds 1 to 3 use attempt 0, 1 and 2 and wait backoffMs[0], [1]
            // and [2]. Round 4 finds attempts at 3, which is not below 3, so it sets exhausted and
            // returns. The worker has then been enqueued four times.
            val attempt = synchronized(state) {
                if (state.attempts >= state.maxAttempts) {
                    state.exhausted = true
                    return
                }
                state.attempts++
            }
            delay(state.backoffMs[attempt])
        }
    }

    /**
     * Requeues the rows with the given reason under the bundle owner's guard. check throws
     * IllegalStateException when the guarded write does not yield true.
     */
    internal suspend fun markBatchState(bundle: ManualTransferBatchMarker, rows: List<OutboxItem>, reason: String) {
        val applied = localStore.runIfOwner(bundle.ownerScope) {
            rows.forEach { outboxDao.updateTransferState(it.fileRecordId, "queued", 0, reason) }
            true
        }
        check(applied == true)
    }

    /**
     * A "pending" bundle first gets a server batch. Every bundle then goes through upload, where
     * rows already uploaded or sent are skipped, and finally commit.
     */
    internal suspend fun processBundle(bundle: ManualTransferBatchMarker): SyncOutcome {
        var current = bundle
        if (!isSessionCurrent(current)) return SyncOutcome.AuthInvalid
        if (current.state == "pending") {
            val items = outboxDao.getByBundleId(current.buildKey())
            // A bundle with no rows, or no target device, is left for a later pass.
            val targetDeviceId = items.firstOrNull()?.targetDeviceId ?: return SyncOutcome.Retry
            // The number of rows must equal the marker's itemCount, so a bundle only partly
            // written to the outbox is never sent.
            if (items.size != current.itemCount) return SyncOutcome.Retry
            val entries = ArrayList<ManualTransferBatchManifestItem>()
            for (item in items) {
                val localPath = item.localPath
                val entry = if (localPath != null) {
                    val file = File(localPath)
                    // The index is the numeric suffix after the last '_': "rec_a_3" gives 3. A row
                    // without a numeric suffix or a local path adds no entry, and the size check
                    // below then returns Retry.
                    val index = item.fileRecordId.substringAfterLast('_').toIntOrNull()
                    if (index != null) {
                        val prepared = manualE2e.prepareUpload(
                            file,
                            item.originalFileName ?: "file",
                            item.fileRecordId,
                            targetDeviceId,
                            batchId = current.clientBatchId,
                            batchIndex = index
                        )
                        ManualTransferBatchManifestItem(
                            index,
                            prepared.envelope.admission.context.fileName,
                            prepared.envelope.admission.wireLength,
                            prepared.envelope.admission.wireHash,
                            prepared.envelope.admission,
                            prepared.envelope.admission.digest()
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }
                if (entry != null) entries.add(entry)
            }
            // Sorting by index makes the manifest order independent of the order in which rows
            // were loaded.
            val manifest = entries.sortedBy { it.index }
            if (manifest.size != current.itemCount) return SyncOutcome.Retry

            // A bundle that was already submitted once may exist on the server, so its outcome is ambiguous.
            if (!current.freshAdmission) {
                // The rows are requeued with the reason "ambiguous" before the create request is
                // sent again.
                markBatchState(current, items, "ambiguous")
            } else {
                // The freshAdmission flag is cleared in the rows' bundle id before the request is
                // sent. A later pass therefore takes the path for an already-submitted bundle even
                // if this one stops after sending.
                val cleared = current.copy(freshAdmission = false)
                val applied = localStore.runIfOwner(current.ownerScope) {
                    outboxDao.replaceBundleId(current.buildKey(), cleared.buildKey()) > 0
                }
                // When no row was rekeyed, or the owner changed, the result is AuthInvalid.
                if (applied != true) return SyncOutcome.AuthInvalid
                current = cleared
            }

            var response: Response<ManualTransferBatchDto>? = null
            var createFailed = false
            try {
                val request = ManualTransferBatchCreateRequest(
                    current.clientBatchId,
                    targetDeviceId,
                    current.itemCount,
                    manifest
                )
                // BatchCreator returns null without sending when no valid session exists or the
                // target no longer advertises batch support.
                response = BatchCreator.create(
                    request,
                    { body -> api.createManualTransferBatch(body) },
                    { session -> isTargetCapable(targetDeviceId, session) }
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // createFailed separates a request that threw from one that BatchCreator chose not
                // to send.
                createFailed = true
                if (isSessionCurrent(current)) {
                    markBatchState(current, items, "ambiguous")
                }
            }

            // Any throwable from the session check closes the error body before it is rethrown, so
            // the response is not left open.
            val stillCurrent = try {
                isSessionCurrent(current)
            } catch (e: Throwable) {
                runCatching { response?.errorBody()?.close() }
                throw e
            }
            if (!stillCurrent) {
                runCatching { response?.errorBody()?.close() }
                return SyncOutcome.AuthInvalid
            }
            if (response == null) {
                // When no request was sent, the rows are left untouched and the pass is retried
                // later.
                if (!createFailed) return SyncOutcome.Retry
                // When the request threw, every row is requeued with the waiting-for-relay
                // message. Failures of these writes are ignored.
                val message = BatchErrors.waitingForRelayMessage(null)
                runCatching {
                    for (item in items) {
                        outboxDao.updateTransferState(item.fileRecordId, "queued", 0, message)
                    }
                }
                return SyncOutcome.Retry
            }

            val dto = response.body()
            if (response.isSuccessful && dto != null) {
                // A successful create clears messages that earlier failed attempts left on queued
                // rows.
                val flagged = items.filter { it.status == "queued" && it.errorMessage != null }
                for (item in flagged) {
                    outboxDao.updateTransferState(item.fileRecordId, "queued", 0, null)
                }
                // Maps the relay's status to the next step. "committed" goes straight to finalize,
                // "expired" and "cancelled" end the bundle as failed, "preparing" goes on to
                // upload, and any other status is retried.
                val step = when (dto.status) {
                    "committed" -> BatchNextStep.FinalizeCommitted
                    "expired" -> BatchNextStep.FinalizeTerminal
                    "preparing" -> BatchNextStep.Upload
                    "cancelled" -> BatchNextStep.FinalizeTerminal
                    else -> BatchNextStep.Retry
                }
                if (step == BatchNextStep.Retry) return SyncOutcome.Retry
                if (step == BatchNextStep.FinalizeTerminal) {
                    return lifecycle.markBundleFailed(current, dto.status)
                }
                // The ready marker carries the server id and has no fresh flag. Its buildKey
                // differs from the current one, so the rows must be rekeyed to it.
                val ready = current.copy(state = "ready", serverBatchId = dto.id, freshAdmission = false)
                // Zero rows means the rows no longer sit under current.buildKey(). In that case the
                // id built by withServerBatchId is tried instead.
                if (outboxDao.replaceBundleId(current.buildKey(), ready.buildKey()) == 0) {
                    val previous = current.withServerBatchId(current.serverBatchId)
                    // When the step is not a commit, the rows are only moved to the key with the
                    // new server id, and Retry makes the next pass reload them.
                    if (step != BatchNextStep.FinalizeCommitted) {
                        val replacement = current.withServerBatchId(dto.id)
                        outboxDao.replaceBundleId(previous.buildKey(), replacement.buildKey())
                        return SyncOutcome.Retry
                    }
                    if (outboxDao.replaceBundleId(previous.buildKey(), ready.buildKey()) == 0) {
                        return SyncOutcome.Retry
                    }
                }
                current = ready
                if (step == BatchNextStep.FinalizeCommitted) {
                    // A batch the relay reports as already committed skips upload and goes
                    // straight to reconciliation.
                    return lifecycle.reconcileBundleItems(ready)
                }
            } else {
                if (response.code() in AUTH_ERROR_CODES) {
                    runCatching { response.errorBody()?.close() }
                    return SyncOutcome.AuthInvalid
                }
                val code = response.code()
                // At most 4096 bytes of the error body are read. use consumes the body and closes
                // it.
                val errorSnippet = runCatching {
                    response.errorBody()?.use { errorBody ->
                        val source = errorBody.source()
                        source.request(4096L)
                        source.readUtf8(minOf(4096L, source.buffer.size))
                    }
                }.getOrNull()
                val errorCode = BatchErrors.extractReasonCode(errorSnippet)
                // A permanent create error moves every row to the failed variant with a user
                // message. The bundle is then settled, so the result is Success; if that write
                // fails, the result is Retry.
                if (!response.isSuccessful && BatchErrors.isNonRetryableBatchError(code, errorCode)) {
                    val message = BatchErrors.batchErrorMessage(code, errorCode!!)
                    reportCreateFailure(code, errorCode)
                    val result = runCatching {
                        outboxDao.transitionBundleState(
                            current.buildKey(),
                            current.failedVariant().buildKey(),
                            current.itemCount,
                            "failed",
                            0,
                            message
                        )
                    }
                    return if (result.isSuccess) SyncOutcome.Success else SyncOutcome.Retry
                }
                // Client errors are reported, except 408 (timeout) and 429 (too many requests).
                // Every error that reaches this point requeues the rows with a waiting message
                // keyed to the HTTP code.
                if (code in 400..499 && code != 408 && code != 429) {
                    reportClientError(code, errorCode)
                }
                val message = BatchErrors.waitingForRelayMessage(code)
                runCatching {
                    for (item in items) {
                        outboxDao.updateTransferState(item.fileRecordId, "queued", 0, message)
                    }
                }
                return SyncOutcome.Retry
            }
        }

        // Upload phase. Cancellation is checked before the rows are loaded, before each row and
        // before the commit, so a cancel stops the work at the next step.
        if (!isSessionCurrent(current)) return SyncOutcome.AuthInvalid
        if (isBatchCanceling(current)) return SyncOutcome.Retry
        val items = outboxDao.getByBundleId(current.buildKey())
        if (items.size != current.itemCount) return SyncOutcome.Retry
        // Rows already uploaded or sent are skipped, so a resumed pass uploads only the rest.
        val remaining = items.filter { it.status != "uploaded" && it.status != "sent" }
        for (item in remaining) {
            if (isBatchCanceling(current)) return SyncOutcome.Retry
            when (uploadItem(current, item)) {
                ItemUploadResult.Success -> Unit
                ItemUploadResult.Retry -> return SyncOutcome.Retry
                // Terminal means cancelBundleBatch already settled the bundle, so the pass counts
                // it as done.
                ItemUploadResult.Terminal -> return SyncOutcome.Success
                ItemUploadResult.AuthInvalid -> return SyncOutcome.AuthInvalid
            }
        }

        // The rows are counted again after the uploads. Every row must be uploaded or sent before
        // the commit is sent.
        val uploaded = outboxDao.getByBundleId(current.buildKey())
        if (uploaded.size != current.itemCount) return SyncOutcome.Retry
        if (uploaded.any { !setOf("uploaded", "sent").contains(it.status) }) return SyncOutcome.Retry
        if (!isSessionCurrent(current)) return SyncOutcome.AuthInvalid
        if (isBatchCanceling(current)) return SyncOutcome.Retry

        // A thrown commit request becomes null and then Retry.
        val commit = runCatching { api.commitManualTransferBatch(current.serverBatchId!!) }.getOrNull()
        if (!isSessionCurrent(current)) return SyncOutcome.AuthInvalid
        if (commit == null) return SyncOutcome.Retry
        if (commit.code() in AUTH_ERROR_CODES) return SyncOutcome.AuthInvalid
        // A 409 body is parsed as JSON. A status of "cancelled" or "expired" ends the bundle as
        // failed. Any other 409 falls through to the isSuccessful check and is retried.
        if (commit.code() == 409) {
            // A conflict may mean the batch was already cancelled or expired on the server.
            val terminalStatus = runCatching {
                val raw = commit.errorBody()?.string() ?: ""
                val status = JSONObject(raw).optString("status")
                if (setOf("cancelled", "expired").contains(status)) status else null
            }.getOrNull()
            if (terminalStatus != null) {
                return lifecycle.markBundleFailed(current, terminalStatus)
            }
        }
        if (!commit.isSuccessful) return SyncOutcome.Retry
        val committed = commit.body() ?: return SyncOutcome.Retry
        // The same mapping as after create. Here "preparing" leads to Upload, which falls into the
        // else branch and is retried.
        val step = when (committed.status) {
            "committed" -> BatchNextStep.FinalizeCommitted
            "expired" -> BatchNextStep.FinalizeTerminal
            "preparing" -> BatchNextStep.Upload
            "cancelled" -> BatchNextStep.FinalizeTerminal
            else -> BatchNextStep.Retry
        }
        return when (step) {
            BatchNextStep.FinalizeCommitted -> lifecycle.reconcileBundleItems(current)
            BatchNextStep.FinalizeTerminal -> lifecycle.markBundleFailed(current, committed.status)
            else -> SyncOutcome.Retry
        }
    }

    /**
     * Uploads one row. Success marks it uploaded, AuthInvalid means the owner changed, Terminal
     * means the whole batch was cancelled, and Retry leaves the bundle for a later pass.
     */
    private suspend fun uploadItem(bundle: ManualTransferBatchMarker, item: OutboxItem): ItemUploadResult {
        if (!isSessionCurrent(bundle)) return ItemUploadResult.AuthInvalid
        val index = item.fileRecordId.substringAfterLast('_').toIntOrNull() ?: return ItemUploadResult.Retry
        // The row is marked uploading before its payload is prepared.
        outboxDao.updateTransferState(item.fileRecordId, "uploading", 0, null)
        try {
            val prepared = manualE2e.prepareBatchItem(bundle, item)
            if (!isSessionCurrent(bundle)) return ItemUploadResult.AuthInvalid
            // The stream is cancelled as soon as the owner no longer matches the bundle. Progress
            // updates are ignored.
            val part = MultipartBody.Part.createFormData(
                "file",
                prepared.descriptor.admission.context.fileName,
                ProgressRequestBody(
                    prepared.payload,
                    { localStore.currentOwnerKey() == bundle.ownerScope },
                    { }
                )
            )
            val response = api.uploadManualTransferBatchItem(
                bundle.serverBatchId!!,
                index,
                part,
                item.fileRecordId.toRequestBody("text/plain".toMediaType()),
                prepared.keyHeader,
                prepared.metadata
            )
            if (!isSessionCurrent(bundle)) return ItemUploadResult.AuthInvalid
            // The response counts only when the checked record names this server batch and this
            // index.
            val dto: ManualTransferDto? = response.body()?.let { manualE2e.persistTransfer(it) }
            if (response.isSuccessful && dto != null && dto.batchId == bundle.serverBatchId &&
                dto.batchIndex == index
            ) {
                // A cancel that arrives during the upload leaves the row as it is and returns
                // Retry.
                if (isBatchCanceling(bundle)) return ItemUploadResult.Retry
                outboxDao.updateTransferState(item.fileRecordId, "uploaded", 100, null)
                return ItemUploadResult.Success
            }
            val message = "Multi-file upload failed: HTTP ${response.code()}"
            if (response.code() in AUTH_ERROR_CODES) return ItemUploadResult.AuthInvalid
            val code = response.code()
            // Only these responses are treated as a permanent rejection of the batch.
            if (!setOf(400, 404, 409, 410, 413, 422).contains(code)) {
                // Other codes are thrown here. The catch below then marks the row failed and
                // returns Retry.
                throw IllegalStateException(message)
            }
            // A permanent rejection cancels the whole batch, and the cancel's outcome is mapped
            // onto the item result.
            return when (lifecycle.cancelBundleBatch(bundle, message)) {
                SyncOutcome.Success -> ItemUploadResult.Terminal
                SyncOutcome.Retry -> ItemUploadResult.Retry
                SyncOutcome.AuthInvalid -> ItemUploadResult.AuthInvalid
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // After a sign-out the row is not written. Otherwise it is marked failed with the
            // exception's message.
            if (bundle.ownerScope != localStore.currentOwnerKey()) return ItemUploadResult.AuthInvalid
            outboxDao.updateTransferState(item.fileRecordId, "failed", 0, e.message)
            return ItemUploadResult.Retry
        }
    }

    private companion object {
        /**
         * The two statuses that every relay call in this class treats as a lost session.
         */
        val AUTH_ERROR_CODES = setOf(401, 403)
    }

    /** Creates a batch at the relay once the receiver still announces batch support; null otherwise. */
    private val BatchCreator = object {
        suspend fun create(
            request: ManualTransferBatchCreateRequest,
            send: suspend (ManualTransferBatchCreateRequest) -> Response<ManualTransferBatchDto>,
            targetCapable: suspend (AuthSession) -> Boolean,
        ): Response<ManualTransferBatchDto>? {
            // Without a valid session, nothing is sent and null is returned.
            val session = tokenStore.validSessionOrNull() ?: return null
            if (!targetCapable(session)) return null
            return send(request)
        }
    }
}

/** The session must still be the signed-in one before the relay is asked. */
private fun SessionStore.activate(session: AuthSession) = requireAuth(session)

/** The relay refused the session: it is signed out here as well. */
private fun ManualTransferRecovery.invalidate(session: AuthSession) {
    tokenStore.clearSessionIf(session, "This device was signed out \u2014 sign in again.", false)
}

/** Brings the committed batches up to date with the relay. */
private suspend fun BatchUploader.refresh(): SyncOutcome = syncCommittedBatches()

/** Streams [file] while [isCurrent] holds, reporting the bytes sent so far. */
internal fun ProgressRequestBody(file: File, isCurrent: () -> Boolean, onProgress: (Long) -> Unit): RequestBody =
    FileRequestBody(file, { !isCurrent() }, { sent, _ -> onProgress(sent) })

/** One batch row ready for upload: its envelope, the encrypted payload and the two upload parts. */
internal class PreparedBatchItem(
    val descriptor: ManualTransferKeyEnvelope,
    val payload: File,
    val keyHeader: String,
    val metadata: RequestBody,
)

/**
 * Prepares the E2E upload of one file for receiverDeviceId, or reloads the earlier attempt of the
 * same fileRecordId. Batch items carry the client batch id and their index in the admission.
 */
internal suspend fun ManualTransferE2eRepository.prepareUpload(
    file: File,
    fileName: String,
    fileRecordId: String,
    receiverDeviceId: String,
    batchId: String = "",
    batchIndex: Int = -1,
): ManualTransferPrepared {
    // The scope is resolved once and used both to decode the preflight and to load the local key
    // set.
    val scope = resolveScope()
    val preflight = decodeControlJson(
        api.manualE2ePreflight(receiverDeviceId, ""), scope, ManualTransferE2ePreflight::class.java, "preflight", false, false,
    )
    // A preflight without a device entry stops the upload with a security exception.
    val device = preflight.device ?: throw ClipboardSecurityException("manual_e2e_recipient_upgrade_required")
    // The receiver's public key is Base64-decoded from the preflight. Without batch arguments, the
    // defaults of an empty batchId and index -1 are passed on.
    return ManualTransferPreparation(
        scope, this, fileRecordId, loadLocalKeySet(scope), receiverDeviceId, preflight,
        Base64.getDecoder().decode(device.publicKey), device.keyRevision, ManualTransferRepository.TRANSFER_TTL_SECONDS,
        file, batchId, fileName.trim(), batchIndex, "",
    ).run()
}

/** The upload of one batch row, prepared under the batch's client id and the row's index. */
internal suspend fun ManualTransferE2eRepository.prepareBatchItem(bundle: ManualTransferBatchMarker, item: OutboxItem): PreparedBatchItem {
    // toInt throws on a non-numeric suffix. uploadItem catches this, marks the row failed and
    // returns Retry.
    val index = item.fileRecordId.substringAfterLast('_').toInt()
    val source = File(item.localPath ?: throw IllegalStateException("manual_transfer_source_missing"))
    val prepared = prepareUpload(
        source, item.originalFileName ?: "file", item.fileRecordId, item.targetDeviceId.orEmpty(), bundle.clientBatchId, index,
    )
    // The prepared wire file becomes the payload, the admission header becomes the key header, and
    // the envelope body becomes the metadata part.
    return PreparedBatchItem(prepared.envelope, prepared.wire, prepared.admissionHeader, prepared.envelopeBody)
}

/** The relay's record of an uploaded row, checked against this device's prepared admission. */
internal suspend fun ManualTransferE2eRepository.persistTransfer(dto: ManualTransferDto): ManualTransferDto = decryptTransfer(dto)

/** Told when a multi-file send to targetDeviceId (shown as targetName) is asked for. */
fun interface BatchRequestListener {
    // Called by startBatch on the IO dispatcher; an exception thrown here becomes a failed Result.
    fun onBatchRequested(files: ArrayList<File>, targetDeviceId: String, targetName: String)
}
