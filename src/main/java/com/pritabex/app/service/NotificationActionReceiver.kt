/*
 * Handles taps on transfer notification actions, and the copy action of clip notifications, each
 * tied to the session identity that posted it. The receiver parses the owner extras and runs the
 * action only through tokenStore.runIfIdentity. Depending on the action, it changes the
 * mobile-data preference, hands a save to RelaySupport, or enqueues a NotificationActionWorker
 * that carries the same owner fields as input data. NotificationCopyActivity parses the same kind
 * of owner and passes it, with the event id, to runClipboardSync.
 */
package com.pritabex.app.service

import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.clipboard2.NotificationActionReceiverBase
import app.clipboard2.FlagUpdater
import app.ui.remotefiles.RelaySupport
import app.clipboard2.TaskRunnable
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.SessionMismatchException
import app.clipboard3.SessionStore
import app.text.ClipTextExtractor
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import app.clipboard2.ActionOwnerIntents
import app.clipboard2.NotificationCopyActivityBase
import com.pritabex.app.data.api.SentryEventReporter
import com.pritabex.app.data.repository.ClipboardRepository
import com.pritabex.app.data.repository.runClipboardSync
import io.sentry.Sentry
import kotlinx.coroutines.launch

@AndroidEntryPoint
class NotificationActionReceiver : NotificationActionReceiverBase() {

    /**
     * Read only after super.onReceive has returned.
     */
    @Inject
    lateinit var tokenStore: SessionStore

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Intents without complete owner extras are dropped before any session check.
        val owner = parseActionOwner(intent) ?: return
        try {
            tokenStore.runIfIdentity(owner) {
                receiveCurrent(context, intent, owner)
            }
        } catch (e: SessionMismatchException) {
            // Actions for a mismatched session are ignored.
        }
    }

    internal fun receiveCurrent(context: Context, intent: Intent, owner: ClipboardSessionIdentity) {
        // Actions other than these four are ignored.
        when (intent.action) {
            ACTION_SAVE_FILE -> {
                enqueueTransferAction(context, intent, owner)
            }
            ACTION_ALLOW_MOBILE_DATA -> {
                // apply writes the preference to disk asynchronously, but the in-memory value is
                // already updated before the next line runs.
                tokenStore.prefs.edit().putBoolean("wifi_only_transfers", false).apply()
                // Hand the updated state over on the main executor.
                val state = FlagUpdater(true, 0)
                val applicationContext = context.applicationContext
                val executor = ContextCompat.getMainExecutor(applicationContext)
                executor.execute(TaskRunnable(applicationContext, executor, state, 3))
                // Without a transfer id there is no notification to cancel, but the preference
                // change still stands.
                val transferId = intent.getStringExtra(EXTRA_TRANSFER_ID)
                if (transferId != null) {
                    NotificationManagerCompat.from(context)
                        .cancel(null, ClipTextExtractor.notificationIdFor("transfer", transferId))
                }
            }
            ACTION_ALLOW_MOBILE_DATA_AND_SAVE -> {
                tokenStore.prefs.edit().putBoolean("wifi_only_transfers", false).apply()
                // The save is requested with confirmOnCellular false, since mobile data was just
                // allowed.
                val transferId = intent.getStringExtra(EXTRA_TRANSFER_ID).orEmpty()
                NotificationManagerCompat.from(context)
                    .cancel(null, ClipTextExtractor.notificationIdFor("transfer", transferId))
                RelaySupport.enqueueSaveFileAction(context, transferId, confirmOnCellular = false, owner = owner)
            }
            ACTION_RETRY_TRANSFER -> {
                enqueueTransferAction(context, intent, owner)
            }
        }
    }

    private fun enqueueTransferAction(context: Context, intent: Intent, owner: ClipboardSessionIdentity) {
        val transferId = intent.getStringExtra(EXTRA_TRANSFER_ID).orEmpty()
        // A missing or blank id ends here, so no notification is cancelled and nothing is
        // enqueued.
        if (transferId.isBlank()) return
        // The notification id comes from the tag plus the transfer id, so a save cancels the
        // incoming_file notification and a retry cancels the transfer one.
        val threadTag = if (intent.action == ACTION_SAVE_FILE) "incoming_file" else "transfer"
        NotificationManagerCompat.from(context).cancel(null, ClipTextExtractor.notificationIdFor(threadTag, transferId))
        if (intent.action == ACTION_SAVE_FILE) {
            NotificationManagerCompat.from(context)
                .cancel(null, ClipTextExtractor.notificationIdFor("transfer", transferId))
            // Saves skip WorkManager here; the wifi-only preference is passed in the
            // confirmOnCellular position.
            RelaySupport.enqueueSaveFileAction(context, transferId, tokenStore.isWifiOnlyTransfers, owner)
            return
        }
        // A retry waits for any network connection; the wifi-only preference is not applied to
        // this constraint.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // The keys match what NotificationActionWorker reads, so the worker can rebuild the owner
        // and re-check it before acting.
        val data = workDataOf(
            "action" to intent.action,
            "transfer_id" to transferId,
            EXTRA_OWNER_ACCOUNT to owner.accountId,
            EXTRA_OWNER_DEVICE to owner.deviceId,
            EXTRA_OWNER_RELAY to owner.relayUrl,
            EXTRA_OWNER_EPOCH to owner.epoch
        )
        val request = OneTimeWorkRequestBuilder<NotificationActionWorker>()
            .setConstraints(constraints)
            .setInputData(data)
            .build()
        // Example: epoch 7 and a retry of transfer abc give
        // notification_action_7_com.pritabex.app.action.RETRY_TRANSFER_abc. With KEEP, a second
        // tap while that work is still enqueued or running adds nothing, and a new epoch gets a
        // fresh key.
        val uniqueKey = "notification_action_${owner.epoch}_${intent.action}_$transferId"
        WorkManager.getInstance(context).enqueueUniqueWork(
            uniqueKey,
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    companion object {
        const val ACTION_SAVE_FILE = "com.pritabex.app.action.SAVE_FILE"
        const val ACTION_RETRY_TRANSFER = "com.pritabex.app.action.RETRY_TRANSFER"
        const val ACTION_ALLOW_MOBILE_DATA = "com.pritabex.app.action.ALLOW_MOBILE_DATA"
        const val ACTION_ALLOW_MOBILE_DATA_AND_SAVE = "com.pritabex.app.action.ALLOW_MOBILE_DATA_AND_SAVE"
        /**
         * These extra names double as WorkManager input keys, and transfer_id is also the literal
         * key the worker reads.
         */
        const val EXTRA_TRANSFER_ID = "transfer_id"
        const val EXTRA_OWNER_ACCOUNT = "action_owner_account"
        const val EXTRA_OWNER_DEVICE = "action_owner_device"
        const val EXTRA_OWNER_RELAY = "action_owner_relay"
        const val EXTRA_OWNER_EPOCH = "action_owner_epoch"

        fun parseActionOwner(intent: Intent): ClipboardSessionIdentity? {
            val account = intent.getStringExtra(EXTRA_OWNER_ACCOUNT) ?: return null
            val device = intent.getStringExtra(EXTRA_OWNER_DEVICE) ?: return null
            val relay = intent.getStringExtra(EXTRA_OWNER_RELAY)?.takeIf(String::isNotBlank) ?: return null
            // A missing epoch becomes -1 and is not rejected here; NotificationActionWorker fails
            // any owner with a negative epoch.
            val epoch = intent.getLongExtra(EXTRA_OWNER_EPOCH, -1L)
            return ClipboardSessionIdentity(account, device, epoch, relay)
        }
    }
}

/**
 * Started by the copy action of an incoming-clip notification: copies that clip for the owner the
 * notification was posted for, then finishes.
 */
@AndroidEntryPoint
class NotificationCopyActivity : NotificationCopyActivityBase() {

    @Inject
    lateinit var clipboardRepository: ClipboardRepository

    @Inject
    lateinit var tokenStore: SessionStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The copy action always carries a positive event id and the owner extras.
        val eventId = intent.getLongExtra("event_id", -1L)
        val owner = ActionOwnerIntents.parseActionOwner(intent)
        // A missing event id reads as -1 and so fails the positive check, as an explicit 0 does;
        // the activity then just finishes.
        if (eventId <= 0L || owner == null) {
            finish()
            return
        }
        // The sync runs in the activity's lifecycle scope, which is also passed on, so it is
        // cancelled if the activity is destroyed.
        lifecycleScope.launch {
            runClipboardSync(this@NotificationCopyActivity, owner, eventId, this)
        }
    }

    /** Reports a copy that failed or could not be confirmed, fingerprinted by [reason]. */
    fun captureFailure(reason: String) {
        Sentry.withScope(SentryEventReporter(reason, 14))
    }
}

/** Hilt entry point through which the activity component fills the injected fields of NotificationCopyActivity. */
interface NotificationCopyActivity_GeneratedInjector {
    fun injectNotificationCopyActivity(notificationCopyActivity: NotificationCopyActivity)
}

/** Hilt entry point through which the application component fills the injected fields of NotificationActionReceiver. */
interface NotificationActionReceiver_GeneratedInjector {
    fun injectNotificationActionReceiver(receiver: NotificationActionReceiver)
}
