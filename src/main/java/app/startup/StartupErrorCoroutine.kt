/*
 * Runs follow-up startup work chosen by kind: 0 publishes the startup load-error message, and any
 * other kind starts clipboard sync, posts a task runnable and may schedule auto-download.
 */
package app.startup

import androidx.core.content.ContextCompat
import app.clipboard2.FlagUpdater
import app.clipboard2.SyncScheduler
import app.clipboard2.TaskRunnable
import app.transfer.TransferUtils
import com.pritabex.app.MainActivity
import kotlinx.coroutines.CoroutineScope

class StartupErrorCoroutine(
    private val activity: MainActivity,
    private val kind: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> { activity.startupLoadError.value = "Secure local data could not be opened. Retry or reset this device's local session." }
            else -> {
                SyncScheduler.schedulePeriodicSync(activity)
                SyncScheduler.enqueueImmediateSync(activity)
                val callback = FlagUpdater(true, 0)
                val applicationContext = activity.applicationContext
                val executor = ContextCompat.getMainExecutor(applicationContext)
                // The runnable is posted to the application's main executor and is handed that
                // same executor along with the callback.
                executor.execute(TaskRunnable(applicationContext, executor, callback, 3))
                // Auto-download depends on the stored preference, and the Wi-Fi-only setting is
                // passed through.
                if (activity.tokenStore.isAutoDownloadIncomingFiles) TransferUtils.scheduleAutoDownload(activity, activity.tokenStore.isWifiOnlyTransfers)
            }
        }
    }
}
