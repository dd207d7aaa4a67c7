/*
 * Runs one manual send or batch step, or a general sync when nothing was handed over. The static
 * sharedRequest is the hand-off: the worker reads it once, acts on it inside
 * tokenStore.runGuarded, and clears it afterwards. With no request, it processes pending batches
 * first and only otherwise syncs manual uploads and transfer downloads. A
 * SessionMismatchException, or runGuarded yielding null, counts as success.
 */
package com.pritabex.app.service

import android.content.Context
import android.net.Uri
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pritabex.app.data.repository.BatchRepository
import com.pritabex.app.data.repository.ManualTransferRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import app.clipboard3.SessionMismatchException
import app.clipboard3.SessionStore

@HiltWorker
class ManualTransferWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val fileRepository: ManualTransferRepository,
    private val batchRepository: BatchRepository,
    private val tokenStore: SessionStore
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            tokenStore.runGuarded {
                // Read once into a local so the whole run uses one request, and so the finally
                // block can compare against it by identity.
                val request = sharedRequest
                try {
                    if (request == null) {
                        if (!tokenStore.hasSession()) return@runGuarded Result.success()
                        val session = tokenStore.validSessionOrNull() ?: return@runGuarded Result.success()
                        // Batches take priority: when any batch is pending, the upload and
                        // download syncs are skipped for this run.
                        if (batchRepository.hasPendingBatches()) {
                            batchRepository.processBatches(session)
                        } else {
                            fileRepository.syncManualFileUploads(session)
                            fileRepository.syncTransferDownloads(session)
                        }
                        return@runGuarded Result.success()
                    }
                    // With a request, a missing session is an error rather than a quiet success;
                    // the IllegalStateException is not caught here and leaves doWork after the
                    // finally block has cleared the request.
                    val session = tokenStore.validSessionOrNull() ?: throw IllegalStateException("No active session")
                    if (request.batchId != null) {
                        // The batch is only monitored, with its own success notice turned off,
                        // when auto download is on and the request asked for a notification on
                        // success; otherwise it goes to confirmation.
                        if (tokenStore.isAutoDownloadIncomingFiles && request.openNotificationOnSuccess) {
                            batchRepository.monitorBatch(
                                session,
                                request.batchId,
                                notifyOnSuccess = false
                            )
                            return@runGuarded Result.success()
                        }
                        batchRepository.prepareBatchConfirmation(session, request.batchId)
                    } else {
                        // A request with neither a batch id nor files cannot be carried out and
                        // fails without retry.
                        val files = request.files ?: return@runGuarded Result.failure()
                        val fileUris = files.map(Uri::parse)
                        fileRepository.enqueueManualFiles(
                            session,
                            request.deviceId,
                            request.deviceName,
                            fileUris
                        )
                    }
                    Result.success()
                } finally {
                    // This runs on every exit, including early returns and throws, so the next run
                    // never picks up a stale request. A request handed off during this run is kept.
                    if (sharedRequest === request) sharedRequest = null
                }
            } ?: Result.success()
        } catch (e: SessionMismatchException) {
            Result.success()
        }
    }

    companion object {
        /**
         * Volatile so that a request written on another thread is seen by the worker thread.
         */
        @Volatile
        @JvmField
        var sharedRequest: Request? = null
    }

    /** One send or batch handed to the next run: a batch id, or file URIs for one device. */
    data class Request(
        val batchId: String?,
        val openNotificationOnSuccess: Boolean,
        val files: List<String>?,
        val deviceId: String?,
        val deviceName: String?,
    )
}
