/*
 * Runs a notification button's work in the background for a captured session identity, and injects
 * a broadcast receiver's dependencies once. The work goes ahead only when the stored owner equals
 * the captured identity and the token store yields a valid session. A save syncs incoming
 * transfers without auto-download, then looks up the transfer's cached row under the session key
 * and processes it. A retry fetches the transfer and relies on WorkManager retries before giving
 * up.
 */
package app.clipboard2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.animation.core.f_2
import androidx.compose.foundation.lazy.DeferredTask
import app.clipboard3.ClipboardSessionIdentity
import androidx.work.ListenableWorker.Result.Failure as WorkFailure
import androidx.work.ListenableWorker.Result as WorkResult
import androidx.work.ListenableWorker.Result.Retry as WorkRetry
import com.pritabex.app.data.repository.checkCachedFileStillValid
import app.clipboard3.computeSessionKey
import com.pritabex.app.data.repository.ManualOutboxBatchLambda
import com.pritabex.app.data.repository.RepositoryCancellationException
import com.pritabex.app.service.NotificationActionReceiver_GeneratedInjector
import com.pritabex.app.service.NotificationActionWorker
import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager
import dagger.hilt.internal.UnsafeCasts
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun NotificationActionWorker.runNotificationAction(captured: ClipboardSessionIdentity, owner: ClipboardSessionIdentity, action: String, transferId: String): WorkResult {
    val tokenStore = this.tokenStore
    val fileRepository = this.fileRepository
    // A mismatch between the identity stored with the work and the current owner fails the work
    // before any session is read.
    if (owner != captured) return WorkFailure()
    val session = tokenStore.validSessionOf() ?: return WorkFailure()
    tokenStore.requireIdentity(captured)
    when (action) {
        "com.pritabex.app.action.SAVE_FILE" -> fileRepository.syncIncomingTransfers(session, autoDownload = false)
        "com.pritabex.app.action.RETRY_TRANSFER" -> {
            val result = fileRepository.fetchOnIo(transferId, false)
            if (result.isSuccess) return WorkResult.success()
            // runAttemptCount starts at zero, so runs 0 and 1 ask for a retry. Run 2 posts the
            // send-failed notice through runIfIdentity for the captured identity and then fails.
            return if (runAttemptCount < 2) WorkRetry() else {
                tokenStore.runIfIdentity(captured) { notificationCenter.notifySendFailed(transferId) }
                WorkFailure()
            }
        }
        else -> return WorkFailure()
    }
    // Only a save reaches here. With no session key or no cached row for the transfer there is
    // nothing to process, and the work still succeeds.
    val cachedFile = withContext(Dispatchers.IO) { computeSessionKey(session)?.let { fileRepository.fileDao.getById(transferId, it) } }
        ?: return WorkResult.success()
    val file: File? = try {
        fileRepository.processInBackground(transferId, session)
    } catch (error: RepositoryCancellationException) {
        return WorkResult.success()
    }
    // A produced file goes to the IO step together with the cached row; a null result runs the
    // cached-file check instead.
    return if (file != null) {
        withContext(Dispatchers.IO, ManualOutboxBatchLambda(session, fileRepository, cachedFile, file,
            f_2(22, this, transferId) as (File) -> Unit))
        WorkResult.success()
    } else {
        // The callback may replace the result while the cached file is checked
        val result = Ref.ObjectRef<WorkResult>()
        result.element = WorkResult.success()
        withContext(Dispatchers.IO) { checkCachedFileStillValid(session, fileRepository, cachedFile,
            { DeferredTask(result, this@runNotificationAction, transferId, 19).invoke() }) }
        result.element
    }
}

/**
 * Hilt base for NotificationActionReceiver: the first broadcast injects its fields from the
 * application component before the subclass handles the intent.
 */
abstract class NotificationActionReceiverBase : BroadcastReceiver() {
    /**
     * Volatile, so the unlocked first read in inject sees the flag that another thread set under
     * the lock.
     */
    @Volatile
    private var injected = false
    private val injectedLock = Any()

    override fun onReceive(context: Context, intent: Intent) {
        inject(context)
    }

    /**
     * The outer test skips the lock once injection is done. The inner test stops a thread that
     * waited on the lock from injecting a second time.
     */
    protected fun inject(context: Context) {
        if (!injected) {
            synchronized(injectedLock) {
                if (!injected) {
                    (BroadcastReceiverComponentManager.generatedComponent(context) as NotificationActionReceiver_GeneratedInjector)
                        .injectNotificationActionReceiver(UnsafeCasts.unsafeCast(this))
                    injected = true
                }
            }
        }
    }
}
