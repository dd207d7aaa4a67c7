/*
 * Keeps a foreground notification up while a file transfer holds the process-wide lease in leases,
 * and takes it down when that transfer stops, its owner is stopped or the system times the service
 * out. Start, progress and stop commands arrive as intents in onStartCommand and run inside
 * withRuntimeState. Starts and progress updates act only when withCurrentLease accepts the
 * operation id for the current session's owner. Stops act only on the lease this instance shows in
 * runtime.activeLease, so a stale command from another transfer changes nothing. onCreate resumes
 * a ForegroundSession bound to the same runtime, lock and lease holder, and onDestroy closes it
 * before releasing the lease. On timeout the lease is released, a paused notice may be posted, and
 * a SyncWorker run is queued for when a network is connected.
 */
package com.pritabex.app.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.SessionMismatchException
import app.clipboard3.SessionStore
import com.foldpair.app.R
import com.pritabex.app.MainActivity
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import app.clipboard2.ComponentHolder
import app.clipboard2.SyncForegroundServiceBase
import app.clipboard2.ForegroundSession
import app.clipboard2.ForegroundTransferHolder
import app.clipboard2.ForegroundTransferLease
import app.clipboard2.ForegroundTransferOwner

/**
 * Foreground service that shows an upload/download progress notification
 * while the transfer holding the current lease is running.
 */
@AndroidEntryPoint
class SyncForegroundService : SyncForegroundServiceBase() {

    @Inject lateinit var tokenStore: SessionStore
    /**
     * Holds activeLease, the lease whose notification this instance shows. It is read and written
     * under withRuntimeState and shared with the ForegroundSession built in onCreate.
     */
    private val runtime = ComponentHolder()
    /**
     * Inner lock of withRuntimeState; it is also handed to ForegroundSession, so both guard
     * runtime with the same monitor.
     */
    private val runtimeLock = Any()
    /**
     * Set only after resume returns; it is null before onCreate finishes and after onDestroy.
     */
    private var sessionBinding: ForegroundSession? = null

    override fun onCreate() {
        // Hilt fills tokenStore during super.onCreate(), so this call must come before the binding
        // below reads it.
        super.onCreate()
        // The two lambdas give the session a way to remove the foreground notification and to log
        // a failed transition cleanup.
        val binding = ForegroundSession(
            tokenStore = tokenStore,
            registry = leases,
            runtime = runtime,
            runtimeLock = runtimeLock,
            { stopForeground(STOP_FOREGROUND_REMOVE) },
            { reportTransitionFailure("android_foreground_transfer_transition_cleanup_failed") },
        )
        // resume runs in the store's exclusive section, the same section withRuntimeState enters,
        // so it is not interleaved with command handling.
        tokenStore.runExclusive { binding.resume() }
        sessionBinding = binding
    }

    override fun onDestroy() {
        sessionBinding?.close()
        sessionBinding = null
        withRuntimeState {
            // Hands back any lease this instance still shows, so the holder does not keep it after
            // the service is gone. It does nothing when activeLease is already null.
            releaseLeaseOnDestroy()
        }
        super.onDestroy()
    }

    /**
     * Started-only service; binding is refused by returning null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Both timeout overloads end the same way, whichever one the platform calls.
     */
    override fun onTimeout(startId: Int) = gracefulStop()
    override fun onTimeout(startId: Int, fgsType: Int) = gracefulStop()

    /**
     * Every command runs under withRuntimeState, so activeLease checks and changes do not
     * interleave with onDestroy, gracefulStop or another command.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = withRuntimeState {
        when (intent?.action) {
            ACTION_START_UPLOAD, ACTION_START_DOWNLOAD -> {
                val operationId = intent.getStringExtra(EXTRA_OPERATION_ID).orEmpty()
                // When withCurrentLease returns false (no match, or the session changed), the
                // start is handed to rejectQueuedForegroundStart. For example, a queued start for
                // operation B that arrives after A took the lease goes there.
                if (!withCurrentLease(operationId) { lease ->
                        runtime.activeLease = lease
                        startForeground(lease.fileName, lease.isUpload)
                    }
                ) {
                    rejectQueuedForegroundStart(startId)
                }
            }
            ACTION_UPDATE_PROGRESS -> {
                val operationId = intent.getStringExtra(EXTRA_OPERATION_ID).orEmpty()
                // Progress is drawn only for the lease this instance already shows, and only while
                // it still passes withCurrentLease. A missing progress extra reads as 0, which
                // draws an indeterminate bar.
                if (runtime.activeLease?.operationId == operationId) withCurrentLease(operationId) { lease ->
                    updateProgress(lease.fileName, intent.getIntExtra(EXTRA_PROGRESS, 0), lease.isUpload)
                }
            }
            ACTION_STOP -> {
                val operationId = intent.getStringExtra(EXTRA_OPERATION_ID).orEmpty()
                // A stop for another operation while a lease is shown is ignored, so a late stop
                // from transfer A cannot remove transfer B's notification. With no lease shown,
                // the service just stops.
                if (runtime.activeLease?.operationId == operationId) {
                    runtime.activeLease = null
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    // stopSelfResult stops the service only if startId is the most recent start it
                    // received, so a newer queued command is not cut off.
                    stopSelfResult(startId)
                } else if (runtime.activeLease == null) {
                    stopSelfResult(startId)
                }
            }
            ACTION_STOP_OWNER -> {
                // A null owner (any owner extra missing) matches no lease, so it can only stop an
                // idle service.
                val owner = intent.ownerFromExtras()
                if (owner != null && runtime.activeLease?.owner == owner) {
                    runtime.activeLease = null
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelfResult(startId)
                } else if (runtime.activeLease == null) {
                    stopSelfResult(startId)
                }
            }
        }
        // The service is not recreated after its process is killed; a new start intent is needed.
        START_NOT_STICKY
    }

    /**
     * Handles a start whose own transfer did not match, either keeping an already shown current
     * lease or winding the service down.
     */
    private fun rejectQueuedForegroundStart(startId: Int) {
        val session = tokenStore.currentSession()
        val lease = runtime.activeLease
        if (lease != null) {
            val owner = ForegroundTransferOwner.of(session)
            // Keep the service running if the held lease is still the current one.
            val isCurrent = synchronized(leases) {
                val current = leases.lease
                current != null && current.operationId == lease.operationId && current.owner == owner
            }
            if (isCurrent) return
        }
        runtime.activeLease = null
        // Android expects a service started as a foreground service to call startForeground. A
        // generic notification without a file name is therefore shown and removed at once before
        // stopping.
        val notification = NotificationCompat.Builder(this, "transfers")
            .setContentTitle("Transferring file")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .build()
        // From API 34 the data-sync foreground service type is passed with the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelfResult(startId)
    }

    /**
     * Builds the full notification and a redacted public version for secure lock screens.
     */
    private fun buildNotification(fileName: String, progress: Int, isUpload: Boolean): Notification {
        val openAppPendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The public version carries only the direction and progress, never the file name.
        val directionPlaceholder = NotificationCompat.Builder(this, "transfers")
            .setContentTitle(if (isUpload) "Uploading file" else "Downloading file")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setProgress(100, progress, progress == 0)
            .setOngoing(true)
            .build()
        val placeholder = directionPlaceholder
        // Progress 0 draws an indeterminate bar; any other value is drawn out of 100, so 45 fills
        // 45%.
        return NotificationCompat.Builder(this, "transfers")
            .setContentTitle(
                if (tokenStore.prefs.getBoolean("hide_notification_content", true)) {
                    if (isUpload) "Uploading file" else "Downloading file"
                } else if (isUpload) {
                    "Uploading: $fileName"
                } else {
                    "Downloading: $fileName"
                },
            )
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setProgress(100, progress, progress == 0)
            .setOngoing(true)
            .setContentIntent(openAppPendingIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(placeholder)
            .build()
    }

    /**
     * Always starts at progress 0, so the bar is indeterminate until the first progress update.
     */
    private fun startForeground(fileName: String, isUpload: Boolean) {
        val notification = buildNotification(fileName, 0, isUpload)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Reposts under the same NOTIFICATION_ID, which replaces the foreground notification in place
     * instead of adding a second one.
     */
    internal fun updateProgress(fileName: String, progress: Int, isUpload: Boolean) {
        val notification = buildNotification(fileName, progress, isUpload)
        getSystemService(NotificationManager::class.java)
            ?.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Releases the held lease and stops the service, posts a "paused"
     * notification when notifications are permitted, and schedules a
     * [SyncWorker] run that waits for a connected network.
     */
    private fun gracefulStop() {
        // Release, demotion and stop happen under the same locks as commands, so a racing command
        // sees the lease either before or after the whole release.
        withRuntimeState {
            releaseLeaseOnDestroy()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        // Without POST_NOTIFICATIONS the paused notice is skipped, but the worker below is still
        // queued.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            val openAppPendingIntent = PendingIntent.getActivity(
                this, 0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Uses its own channel and NOTIFICATION_ID_PAUSED, so it is not removed with the
            // transfer notification, and it is dismissed on tap.
            val notification = NotificationCompat.Builder(this, "transfer_paused")
                .setContentTitle(getString(R.string.notification_transfer_paused_title))
                .setContentText(getString(R.string.notification_transfer_paused_text))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setAutoCancel(true)
                .setContentIntent(openAppPendingIntent)
                .build()
            getSystemService(NotificationManager::class.java)
                ?.notify(NOTIFICATION_ID_PAUSED, notification)
        }
        // The queued run starts only once a connected network is available.
        val syncWork = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()
        WorkManager.getInstance(this).enqueue(syncWork)
    }

    // Runs the block inside the token store's exclusive section while holding the runtime lock.
    internal fun <T> withRuntimeState(block: () -> T): T =
        tokenStore.runExclusive { synchronized(runtimeLock) { block() } }

    /**
     * Returns false when runWithSession throws SessionMismatchException because the session no
     * longer matches. Otherwise it returns what leases.runIfMatches returns for this id and the
     * session's owner.
     */
    private fun withCurrentLease(operationId: String, block: (ForegroundTransferLease) -> Unit): Boolean {
        val session = tokenStore.currentSession()
        return try {
            tokenStore.runWithSession(session) {
                leases.runIfMatches(operationId, ForegroundTransferOwner.of(session), block)
            }
        } catch (ignored: SessionMismatchException) {
            false
        }
    }

    /**
     * Clears activeLease before the release call, so this instance stops claiming the lease even
     * if that call throws. Returns null when nothing was held, otherwise the release result.
     */
    private fun releaseLeaseOnDestroy(): Boolean? =
        runtime.activeLease?.let {
            runtime.activeLease = null
            leases.releaseByOperationId(it.operationId)
        }

    companion object {
        /**
         * One holder for the whole process, shared by every instance and by ForegroundSession. A
         * service recreated in the same process therefore still sees leases taken earlier.
         */
        val leases = ForegroundTransferHolder()

        /**
         * Asks the service to end the transfer held for [session]'s owner; a transfer of another
         * owner keeps running, and an idle service stops.
         */
        fun stop(context: Context, session: AuthSessionSnapshot) {
            // A session with no owner has nothing to stop, so no intent is sent.
            val owner = ForegroundTransferOwner.of(session) ?: return
            context.startService(
                Intent(context, SyncForegroundService::class.java)
                    .setAction(ACTION_STOP_OWNER)
                    .putExtra(EXTRA_OWNER_RELAY, owner.relayUrl)
                    .putExtra(EXTRA_OWNER_ACCOUNT, owner.accountId)
                    .putExtra(EXTRA_OWNER_DEVICE, owner.deviceId)
                    .putExtra(EXTRA_OWNER_EPOCH, owner.epoch)
            )
        }

        private fun reportTransitionFailure(event: String) {
            Log.w("SyncForegroundService", event)
        }

        /**
         * All four parts must be present. The epoch is checked with hasExtra because a long extra
         * cannot be null, so a missing epoch is not read as -1.
         */
        private fun Intent.ownerFromExtras(): ForegroundTransferOwner? {
            val relay = getStringExtra(EXTRA_OWNER_RELAY) ?: return null
            val account = getStringExtra(EXTRA_OWNER_ACCOUNT) ?: return null
            val device = getStringExtra(EXTRA_OWNER_DEVICE) ?: return null
            if (!hasExtra(EXTRA_OWNER_EPOCH)) return null
            return ForegroundTransferOwner(getLongExtra(EXTRA_OWNER_EPOCH, -1L), relay, account, device)
        }

        const val ACTION_START_UPLOAD = "start_upload"
        const val ACTION_START_DOWNLOAD = "start_download"
        const val ACTION_UPDATE_PROGRESS = "update_progress"
        const val ACTION_STOP = "stop"
        private const val ACTION_STOP_OWNER = "stop_owner"

        const val EXTRA_FILE_NAME = "file_name"
        const val EXTRA_PROGRESS = "progress"
        const val EXTRA_IS_UPLOAD = "is_upload"
        private const val EXTRA_OWNER_RELAY = "owner_relay"
        private const val EXTRA_OWNER_ACCOUNT = "owner_account"
        private const val EXTRA_OWNER_DEVICE = "owner_device"
        private const val EXTRA_OWNER_EPOCH = "owner_epoch"
        private const val EXTRA_OPERATION_ID = "operation_id"

        /**
         * The start, reject and progress paths share this id, so each replaces the same
         * notification. The paused notice uses its own id so it stays separate.
         */
        private const val NOTIFICATION_ID = 1001
        private const val NOTIFICATION_ID_PAUSED = 1002

    }
}

/** Hilt entry point through which the service component fills the injected fields of SyncForegroundService. */
interface SyncForegroundService_GeneratedInjector {
    fun injectSyncForegroundService(syncForegroundService: SyncForegroundService)
}
