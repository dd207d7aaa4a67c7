/*
 * Unpacks its four untyped slots and flag according to variant and runs one of three jobs, so each
 * slot's type depends on variant and a wrong pairing fails with ClassCastException. Variant 0
 * posts device notifications through the repository's notification center. Variant 1 stores a
 * foreground transfer lease under the leases lock, then starts SyncForegroundService and releases
 * the lease again if the start throws. Variant 2 records a FileUiOperation under a key in the view
 * model's active map and then calls the start callback.
 */
package com.pritabex.app.data.repository

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.foldpair.app.R
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.service.SyncForegroundService
import app.ui.files.FilesViewModel as FileShareViewModel
import app.ui.files.FileUiOperation
import app.clipboard2.ForegroundTransferLease
import app.clipboard2.ForegroundTransferOwner
import app.clipboard3.AuthSessionSnapshot
import app.clipboard2.LeaseHelper
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import app.clipboard3.SessionMismatchException
import app.clipboard3.SessionStore
import app.text.ClipTextExtractor

/**
 * Runs one of three deferred actions, selected by [variant]:
 *  - 0: posts a "back online" notification for a resumed device, or a device
 *       online/offline notification when presence notifications are enabled.
 *  - 1: registers a ForegroundTransferLease and starts [SyncForegroundService].
 *  - 2: registers a file UI operation ID for a key unless one exists or [flag] forces it.
 */
class DeviceNotificationTask(
    val first: Any?,
    val second: Any?,
    val flag: Boolean,
    val third: Any?,
    val fourth: Any?,
    val variant: Int,
) : () -> Any? {
    /**
     * The arguments are reordered into the slots: the notification IDs go to second, resumed goes
     * to flag, the repository to third and the device to fourth, with variant fixed at 0.
     */
    constructor(coroutineContext: CoroutineContext, resumed: Boolean, sentNotificationIds: List<String>, services: DeviceRepository, device: CachedDevice) : this(coroutineContext, sentNotificationIds, resumed, services, device, 0)

    override fun invoke(): Any? {
        when (variant) {
            0 -> {
                val coroutineContext = first as CoroutineContext
                val resumed = flag
                val sentNotificationIds = second as List<*>
                val services = third as DeviceRepository
                val notificationCenter = services.notifications
                val device = fourth as CachedDevice
                var label = ""
                // Throws CancellationException if the surrounding coroutine was cancelled, before
                // any notification is cancelled or posted.
                coroutineContext.ensureActive()
                if (resumed) {
                    // The earlier transfer notifications are cancelled first, so only the
                    // back-online notice is left for this device.
                    for (notificationId in sentNotificationIds) {
                        notificationCenter.cancelTransferNotification(notificationId as String)
                    }
                    val deviceId = device.deviceId
                    val deviceName = device.deviceName
                    // The tag contains the device ID, so a later resume of the same device
                    // replaces its notice instead of adding another.
                    val tag = "resumed_$deviceId"
                    val context = notificationCenter.appContext
                    if (deviceName != null) label = deviceName
                    // A null or blank device name falls back to the generic device string, so the
                    // title is never built around an empty name.
                    if (label.isBlank()) label = context.getString(R.string.notif_device)
                    val title = context.getString(R.string.notif_back_online, label)
                    val text = context.getString(R.string.notif_delivery_continue)
                    notificationCenter.showTransferNotification(tag, title, text, null, null)
                } else if (services.sessionStore.prefs.getBoolean("device_presence_notifications", false)) {
                    val deviceId = device.deviceId
                    val deviceName = device.deviceName
                    val online = device.isOnline
                    val context = notificationCenter.appContext
                    // When the notification center reports it cannot notify, nothing is built and
                    // the call still returns Unit.
                    if (notificationCenter.canNotify()) {
                        if (deviceName != null) label = deviceName
                        if (label.isBlank()) label = context.getString(R.string.notif_device)
                        val title = if (online) {
                            context.getString(R.string.notif_is_online, label)
                        } else {
                            context.getString(R.string.notif_is_offline, label)
                        }
                        // With private visibility, the secure lock screen shows the public
                        // version, whose title omits the device name and online state.
                        val notification: Notification = NotificationCompat.Builder(context, "devices")
                            .setSmallIcon(android.R.drawable.stat_notify_sync)
                            .setContentTitle(title)
                            .setAutoCancel(true)
                            .setContentIntent(notificationCenter.createMainPendingIntent("devices", deviceId.hashCode()))
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setPublicVersion(
                                NotificationCompat.Builder(context, "devices")
                                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                                    .setContentTitle(context.getString(R.string.notif_status_changed))
                                    .build()
                            )
                            .build()
                        // The ID is derived from "presence" and the device ID, so a later status
                        // change for the same device updates this notification.
                        notificationCenter.notifySafely(ClipTextExtractor.notificationIdFor("presence", deviceId), notification)
                    }
                }
                return Unit
            }
            1 -> {
                val identity = first as AuthSessionSnapshot
                val description = second as String
                val upload = flag
                val sessionStore = third as SessionStore
                val context = fourth as Context
                // A snapshot with no owner throws SessionMismatchException before any lease is
                // created.
                val owner = ForegroundTransferOwner.of(identity) ?: throw SessionMismatchException()
                val operationId = UUID.randomUUID().toString()
                val lease = ForegroundTransferLease(operationId, owner, description, upload)
                val leases = SyncForegroundService.leases
                val currentOwner = ForegroundTransferOwner.of(sessionStore.currentSession())
                // Comparing the owner and storing the lease under one lock means the lease is
                // installed only while the snapshot still matches the current session; a mismatch
                // throws IllegalStateException and leaves the previous lease in place.
                synchronized(leases) {
                    check(owner == currentOwner)
                    leases.lease = lease
                }
                return try {
                    val intent = Intent(context, SyncForegroundService::class.java)
                    intent.action = if (upload) "start_upload" else "start_download"
                    intent.putExtra("operation_id", operationId)
                    // The lease is stored before the service starts, so the service can find it by
                    // the operation_id extra.
                    context.startForegroundService(intent)
                    lease
                } catch (e: Exception) {
                    // A failed start releases the lease by its own operation ID, reports the error
                    // and rethrows, so no lease outlives a service that never started.
                    SyncForegroundService.leases.releaseByOperationId(lease.operationId)
                    LeaseHelper.reportError("android_foreground_transfer_start_failed")
                    throw e
                }
            }
            else -> {
                val viewModel = first as FileShareViewModel
                val identity = second as DeviceIdentity
                val force = flag
                val key = third as String
                val onStarted = fourth as () -> Any?
                val tokenStore = viewModel.tokenStore
                val operationIds = viewModel.activeOperations
                // Returns null when the identity is stale, or when the key is already active and
                // force is false; with force, an existing entry is replaced.
                if (!tokenStore.isCurrentIdentity(identity) || !force && operationIds.containsKey(key)) return null
                // Each call gets a fresh random ID, so a forced restart is told apart from the
                // operation it replaces.
                val operationId = UUID.randomUUID().toString()
                val operation = FileUiOperation(identity, key, operationId)
                operationIds[key] = operation
                // The callback runs only after the map entry exists, so code it triggers already
                // sees the operation as active.
                onStarted.invoke()
                return operation
            }
        }
    }
}
