/*
 * Carries out a queued notification action in the background for the session identity that posted
 * it. doWork rebuilds that owner from the input data. It fails at once on any missing field, a
 * negative epoch, or an identity that is no longer current; otherwise it runs
 * NotificationActions.dispatch inside tokenStore.runGuarded. Every outcome is success or failure,
 * never retry.
 */
package com.pritabex.app.service

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.clipboard2.NotificationHelper
import com.pritabex.app.data.repository.ManualTransferRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.SessionStore

@HiltWorker
class NotificationActionWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    internal val fileRepository: ManualTransferRepository,
    internal val notificationCenter: NotificationHelper,
    internal val tokenStore: SessionStore
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val action = inputData.getString("action").orEmpty()
        val transferId = inputData.getString("transfer_id")
        if (transferId.isNullOrBlank()) return Result.failure()
        val ownerAccount = inputData.getString(NotificationActionReceiver.EXTRA_OWNER_ACCOUNT) ?: return Result.failure()
        val ownerDevice = inputData.getString(NotificationActionReceiver.EXTRA_OWNER_DEVICE) ?: return Result.failure()
        val ownerRelay = inputData.getString(NotificationActionReceiver.EXTRA_OWNER_RELAY)?.takeIf(String::isNotBlank) ?: return Result.failure()
        val ownerEpoch = inputData.getLong(NotificationActionReceiver.EXTRA_OWNER_EPOCH, -1L)
        val owner = ClipboardSessionIdentity(ownerAccount, ownerDevice, ownerEpoch, ownerRelay)
        // The epoch check is needed because a missing epoch reads as -1 here.
        if (ownerEpoch < 0L || !tokenStore.isCurrentIdentity(owner)) {
            return Result.failure()
        }
        // A null from runGuarded is treated as failure, unlike ManualTransferWorker, which treats
        // it as success.
        return tokenStore.runGuarded {
            NotificationActions.dispatch(action, transferId, owner, this@NotificationActionWorker)
        } ?: Result.failure()
    }

}

/** The work a notification action asks for: save an inbox file, or resend a failed outbox row. */
internal object NotificationActions {
    suspend fun dispatch(
        action: String,
        transferId: String,
        owner: ClipboardSessionIdentity,
        worker: NotificationActionWorker,
    ): ListenableWorker.Result {
        // Only the two transfer actions are handled; any other action string, including the empty
        // default, fails before the repository is touched.
        val result = when (action) {
            NotificationActionReceiver.ACTION_SAVE_FILE -> worker.fileRepository.fetchOnIo(transferId, false)
            NotificationActionReceiver.ACTION_RETRY_TRANSFER -> worker.fileRepository.retryTransfer(transferId, true)
            else -> return ListenableWorker.Result.failure()
        }
        // A result for an owner that is no longer signed in is dropped.
        if (!worker.tokenStore.isCurrentIdentity(owner)) return ListenableWorker.Result.failure()
        // The repository result only picks between success and failure, so a failed save or resend
        // is never retried by WorkManager.
        return if (result.isSuccess) ListenableWorker.Result.success() else ListenableWorker.Result.failure()
    }
}
