/*
 * Builds and enqueues sync work through WorkManager. Every request needs a network connection.
 * Immediate and periodic syncs use unique names with KEEP, so an existing job of that name stays
 * and the new request is discarded. The manual transfer request is only built and returned, and
 * the caller must enqueue it.
 */
package app.clipboard2

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.pritabex.app.service.ManualTransferWorker
import com.pritabex.app.service.SyncWorker
import java.util.UUID
import java.util.concurrent.TimeUnit

object SyncScheduler {
  fun enqueueImmediateSync(context: Context) {
    WorkManager.getInstance(context).enqueueUniqueWork(
      "pritabex_sync_immediate",
      ExistingWorkPolicy.KEEP,
      OneTimeWorkRequestBuilder<SyncWorker>()
        .setInputData(Data.Builder().putBoolean("suppress_arrival_notification", false).build())
        .setConstraints(
          Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        )
        .build(),
    )
  }

  // Runs a FlagUpdater(false, 0) on the main thread for the application context.
  fun dispatchPending(context: Context) {
    // Given false, kind 0 keeps a pending true, turns null into false, then dispatches.
    val update = FlagUpdater(false, 0)
    // The runnable gets only the application context, never the caller's context.
    val applicationContext = context.applicationContext
    val executor = ContextCompat.getMainExecutor(applicationContext)
    executor.execute(TaskRunnable(applicationContext, executor, update, 3))
  }

  fun buildManualTransfer(
    wifiOnly: Boolean,
    transferId: UUID?,
  ): OneTimeWorkRequest {
    val request =
      OneTimeWorkRequestBuilder<ManualTransferWorker>().setConstraints(
          Constraints.Builder().setRequiredNetworkType(
              if (wifiOnly) {
                // UNMETERED is about metering, not Wi-Fi, so metered Wi-Fi does not satisfy it.
                NetworkType.UNMETERED
              } else {
                NetworkType.CONNECTED
              }
            ).build()
        ).apply {
        if (transferId != null) {
          // A given id lets the caller track or cancel the work by it; otherwise WorkManager
          // generates a random one.
          setId(transferId)
        }
      }.build()
    return request
  }

  fun schedulePeriodicSync(context: Context) {
    // Fifteen minutes is WorkManager's minimum periodic interval.
    val periodicSyncWork = PeriodicWorkRequestBuilder<SyncWorker>(15L, TimeUnit.MINUTES)
      .setConstraints(
        Constraints.Builder()
          .setRequiredNetworkType(NetworkType.CONNECTED)
          .build()
      )
      .build()
    val workManager = WorkManager.getInstance(context)
    // KEEP leaves an existing schedule's interval and constraints unchanged.
    workManager.enqueueUniquePeriodicWork("pritabex_sync", ExistingPeriodicWorkPolicy.KEEP, periodicSyncWork)
  }
}
