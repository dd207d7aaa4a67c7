package com.pritabex.app.service

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.clipboard2.NotificationHelper
import com.pritabex.app.data.repository.ManualTransferRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.clipboard3.SessionStore
import model.validSessionOrNull

@HiltWorker
class AutoDownloadWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val fileRepository: ManualTransferRepository,
    private val tokenStore: SessionStore,
    private val notificationCenter: NotificationHelper
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // With auto-download off or no session there is nothing to do, so the run reports success
        // rather than asking WorkManager to retry.
        if (!tokenStore.hasSession || !tokenStore.isAutoDownloadIncomingFiles) {
            return Result.success()
        }
        val session = tokenStore.validSessionOrNull() ?: return Result.success()
        // This sync runs with autoDownload = false, so downloading happens only in the explicit
        // pass below.
        fileRepository.syncIncomingTransfers(session, autoDownload = false)
        val result = withContext(Dispatchers.IO) {
            fileRepository.autoDownloadPending(session)
        }
        if (result.failedTransferIds.isEmpty()) return Result.success()

        var shouldRetry = false
        result.failedFiles.forEach { file ->
            val stillNeedsDownload = withContext(Dispatchers.IO) {
                fileRepository.cachedFileStillNeedsDownload(session, file) { progress ->
                    notificationCenter.showDownloadProgress(file, progress)
                }
            }
            // One file that still needs downloading is enough to retry the whole run.
            shouldRetry = shouldRetry || stillNeedsDownload
        }
        if (!shouldRetry) return Result.success()
        // runAttemptCount starts at 0, so the first two runs (counts 0 and 1) retry and the third
        // run (count 2) gives up with failure.
        return if (runAttemptCount >= 2) Result.failure() else Result.retry()
    }

}
