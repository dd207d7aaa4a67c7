/*
 * Controls the foreground transfer service for one session. A lease is acquired through a task run
 * under the session store's auth check. It is released first from the service's shared lease
 * registry and then by a stop intent, and updated with the count of active transfers. Failures to
 * start the service are reported instead of thrown.
 */
package app.clipboard2

import android.content.Context
import android.content.Intent
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.SessionMismatchException
import app.clipboard3.SessionStore
import com.pritabex.app.data.api.SentryEventReporter
import com.pritabex.app.data.repository.DeviceNotificationTask
import com.pritabex.app.service.SyncForegroundService
import io.sentry.Sentry

/** Failed service control is only reported. */
object LeaseHelper {

    @JvmStatic
    fun reportError(msg: String) {
        // runCatching keeps a failure in the reporter itself from reaching callers.
        runCatching {
            Sentry.withScope(SentryEventReporter(msg,17))
        }
    }

    @JvmStatic
    fun acquireLease(
        context: Context,
        tokenStore: SessionStore,
        owner: AuthSessionSnapshot,
        fileName: String,
    ): ForegroundTransferLease? {
        // The task runs under runIfAuth for the given owner, and its result is cast to a nullable
        // lease, so callers must handle null.
        return tokenStore.runIfAuth(owner, DeviceNotificationTask(owner,fileName,true,tokenStore,context, 1)) as ForegroundTransferLease?
    }

    @JvmStatic
    fun stopTransfer(context: Context, lease: ForegroundTransferLease) {
        // The lease leaves the in-process registry before the stop intent is sent, so it is
        // released even if starting the service throws.
        SyncForegroundService.leases.releaseByOperationId(lease.operationId)
        try {
            val intent = Intent(context, SyncForegroundService::class.java).apply {
                action = "stop"
                putExtra("operation_id", lease.operationId)
            }
            context.startService(intent)
        } catch (e: Exception) {
            reportError("android_foreground_transfer_stop_failed")
        }
    }

    @JvmStatic
    fun stopOwnerTransfer(context: Context, owner: AuthSessionSnapshot) {
        // Nothing is released or sent when no owner identity can be derived from the snapshot.
        val identity = ForegroundTransferOwner.of(owner) ?: return
        SyncForegroundService.leases.releaseByOwner(identity)
        try {
            // The owner is sent as its relay, account, device and epoch extras.
            val intent = Intent(context, SyncForegroundService::class.java).apply {
                action = "stop_owner"
                putExtra("owner_relay", identity.relayUrl)
                putExtra("owner_account", identity.accountId)
                putExtra("owner_device", identity.deviceId)
                putExtra("owner_epoch", identity.epoch)
            }
            context.startService(intent)
        } catch (e: Exception) {
            reportError("android_foreground_transfer_stop_failed")
        }
    }

    @JvmStatic
    fun updateLease(
        context: Context,
        tokenStore: SessionStore,
        lease: ForegroundTransferLease,
        activeTransfers: Int,
    ) {
        val owner = tokenStore.getAuthState()
        try {
            // The service applies the update only while this lease is the one it holds.
            tokenStore.runIfAuth(owner) {
                context.startService(Intent(context, SyncForegroundService::class.java).apply {
                    action = SyncForegroundService.ACTION_UPDATE_PROGRESS
                    putExtra("operation_id", lease.operationId)
                    putExtra(SyncForegroundService.EXTRA_PROGRESS, activeTransfers)
                })
            }

        } catch (e: SessionMismatchException) {
            // The session changed; the lease update is skipped.
        }
    }
}
