/*
 * Reads the primary clipboard for an activity when a sync is triggered and publishes it to the
 * selected devices in the background. syncClipboard first checks the activity, the enable flag and
 * the stored access token. It then builds the recipient list from DeviceRepository and hands the
 * clip, with its label, sensitive flag and timestamp, to a ClipboardPublishTask launched in scope.
 * When no clip can be read after focus returns, retryScheduler holds one delayed retry, and its
 * cancel handle sits in pendingCancel under the scheduler's lock. unregisterClipboardListener
 * cancels that retry and removes the clipboard listener.
 */
package app.clipboard2

import android.app.Activity
import android.content.ClipDescription
import android.content.ClipboardManager
import app.clipboard.SyncTrigger
import app.clipboard3.SessionStore as TokenStore
import com.pritabex.app.MainActivity
import com.pritabex.app.data.api.SentryEventReporter
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.repository.ClipboardRepository
import com.pritabex.app.data.repository.DeviceRepository
import io.sentry.Sentry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.lang.ref.WeakReference

class ClipboardSyncController(
    internal val clipboardRepository: ClipboardRepository,
    private val deviceRepository: DeviceRepository,
    internal val tokenStore: TokenStore,
) {
    var clipboardListener: PrimaryClipWatcher? = null

    /**
     * SupervisorJob keeps one failed publish or retry coroutine from cancelling the others in this
     * scope.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val sendMutex = Mutex()

    /**
     * Checked twice in each sync, and unregisterClipboardListener resets it to always return true.
     */
    @Volatile
    var isEnabled: () -> Boolean = { true }

    private val stateLock: Lazy<Any> = lazy { Any() }

    /**
     * Each delayed retry is its own coroutine in scope, and the returned function cancels that
     * job.
     */
    internal val retryScheduler =
        FocusRegainedRetryScheduler(
            scheduleDelayedRetry = { delayMs, action ->
                val job = scope.launch { delay(delayMs); action() }
                val cancel: () -> Unit = { job.cancel() }
                cancel
            },
        )

    internal fun reportToSentry(message: String) {
        // runCatching keeps a failure in reporting from reaching the caller.
        runCatching { Sentry.withScope(SentryEventReporter(message, 14)) }
    }

    fun unregisterClipboardListener(activity: MainActivity) {
        val scheduler = retryScheduler
        // This is the same lock syncClipboard holds while scheduling, so a new retry cannot be
        // stored while the old one is being cancelled.
        synchronized(scheduler) {
            scheduler.pendingCancel?.invoke()
            scheduler.pendingCancel = null
        }
        isEnabled = { true }
        val listener = clipboardListener ?: return
        // Removal errors are swallowed, and the field is cleared either way.
        runCatching { activity.getSystemService(ClipboardManager::class.java)?.removePrimaryClipChangedListener(listener) }
        clipboardListener = null
    }

    fun syncClipboard(
        activity: Activity,
        trigger: SyncTrigger,
        isRetry: Boolean,
    ) {
        // Each guard returns without syncing: when the activity is finishing or destroyed, when
        // focus returned but the window lacks it, when syncing is off, or when no access token is
        // stored.
        if (activity.isFinishing || activity.isDestroyed) return
        if (trigger == SyncTrigger.FocusRegained && !activity.hasWindowFocus()) return
        if (!isEnabled()) return
        val token = tokenStore.getPrefs().getString("access_token", null)
        if (token.isNullOrBlank()) return
        val devices = deviceRepository.devices.value
        val orderedSelectedIds = deviceRepository.selectedDeviceIds.value
        val sourceDeviceId = tokenStore.getDeviceId()
        // Take source A where A has clipboard enabled, B is active, C is revoked, and the
        // selection is [C, B, A]; the valid set is {B}, so the result is [B]. A missing source id,
        // or a source device without clipboard enabled, gives an empty list, and the clip is still
        // published.
        val sortedRecipientIds =
            if (sourceDeviceId.isNullOrBlank()) {
                emptyList()
            } else {
                val sourceDevice = devices.firstOrNull { device -> device.isCurrentDevice || device.deviceId == sourceDeviceId }
                if (sourceDevice?.clipboardEnabled != true) {
                    emptyList()
                } else {
                    val validRecipientIds =
                        devices
                            .filter { device -> !device.isRevoked && device.deviceId != sourceDeviceId }
                            .map(CachedDevice::deviceId)
                            .toSet()
                    orderedSelectedIds
                        .filter { deviceId -> deviceId != sourceDeviceId && deviceId in validRecipientIds }
                        .sorted()
                }
            }

        val clipboardManager = activity.getSystemService(ClipboardManager::class.java) ?: return
        val clipData = runCatching { clipboardManager.primaryClip }.getOrNull()
        if (clipData != null && clipData.itemCount != 0) {
            val clipboardDescription = clipData.description
            val isSensitive =
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && clipboardDescription != null) {
                    clipboardDescription.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false) ?: false
                } else {
                    false
                }
            // A zero or negative timestamp becomes null.
            val capturedAtEpochMillis = clipboardDescription?.timestamp?.takeIf { timestampMillis -> timestampMillis > 0L }
            val clipDescriptionLabel = clipboardDescription?.label
            val applicationContext = activity.applicationContext

            // isEnabled is read here on the caller's thread, not inside the coroutine.
            val autoEnabled = isEnabled()
            scope.launch {
                // The task takes sendMutex for its whole run, so sends stay one at a time.
                ClipboardPublishTask(
                    this@ClipboardSyncController,
                    clipDescriptionLabel,
                    isSensitive,
                    capturedAtEpochMillis,
                    sortedRecipientIds,
                    autoEnabled,
                    applicationContext,
                    clipData,
                ).run()
            }
            // A readable, non-empty clip returns here, so it never schedules a retry.
            return
        }

        // The clipboard may not be readable yet right after focus returns, so retry once shortly after.
        if (trigger == SyncTrigger.FocusRegained) {
            // The weak reference keeps a pending retry from holding the activity; if the activity
            // is gone, the retry does nothing.
            val activityRef = WeakReference(activity)
            val scheduler = retryScheduler
            val retry: () -> Unit = {
                activityRef.get()?.let { retryActivity ->
                    syncClipboard(retryActivity, SyncTrigger.FocusRegained, isRetry = true)
                }
            }
            synchronized(scheduler) {
                // Only a first attempt schedules. The retry passes isRetry = true, so each focus
                // event retries at most once after 200 ms, and a new first attempt cancels any
                // older pending retry.
                if (!isRetry) {
                    scheduler.pendingCancel?.invoke()
                    var cancelRetry: (() -> Unit)? = null
                    cancelRetry = scheduler.scheduleDelayedRetry(200L) {
                        // This block waits for the lock held during scheduling, so cancelRetry is
                        // assigned before it compares. The identity check leaves a newer retry's
                        // handle in place.
                        synchronized(scheduler) {
                            if (scheduler.pendingCancel === cancelRetry) scheduler.pendingCancel = null
                        }
                        retry()
                    }
                    scheduler.pendingCancel = cancelRetry
                    return
                }
            }
            stateLock.value
        }
    }

}

