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
import app.clipboard2.UiState
import app.ui.remotefiles.RelaySupport
import app.dispatch.a_2
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.SessionMismatchException
import app.clipboard3.SessionStore
import t2.s_2

@AndroidEntryPoint
class NotificationActionReceiver : NotificationActionReceiverBase() {

    @Inject
    lateinit var tokenStore: SessionStore

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // An intent missing any owner extra is dropped without action.
        val owner = parseActionOwner(intent) ?: return
        try {
            // The action runs only for the current session identity. A mismatch throws and is
            // swallowed below.
            tokenStore.runIfIdentity(owner) {
                receiveCurrent(context, intent, owner)
            }
        } catch (e: SessionMismatchException) {
            // Actions for a mismatched session are ignored.
        }
    }

    private fun receiveCurrent(context: Context, intent: Intent, owner: ClipboardSessionIdentity) {
        when (intent.action) {
            ACTION_SAVE_FILE -> {
                enqueueTransferAction(context, intent, owner)
            }
            ACTION_ALLOW_MOBILE_DATA -> {
                // apply() persists asynchronously. The receiver does not wait for the write.
                tokenStore.prefs.edit().putBoolean("wifi_only_transfers", false).apply()
                // Hand the updated state over on the main executor.
                val state = UiState(true, 0)
                val applicationContext = context.applicationContext
                val executor = ContextCompat.getMainExecutor(applicationContext)
                executor.execute(a_2(applicationContext, executor, state, 3))
                val transferId = intent.getStringExtra(EXTRA_TRANSFER_ID)
                if (transferId != null) {
                    NotificationManagerCompat.from(context)
                        .cancel(null, s_2.y("transfer", transferId))
                }
            }
            ACTION_ALLOW_MOBILE_DATA_AND_SAVE -> {
                tokenStore.prefs.edit().putBoolean("wifi_only_transfers", false).apply()
                val transferId = intent.getStringExtra(EXTRA_TRANSFER_ID).orEmpty()
                NotificationManagerCompat.from(context)
                    .cancel(null, s_2.y("transfer", transferId))
                // Mobile data was just allowed, so the save is enqueued without the network
                // constraint.
                RelaySupport.enqueueSaveFileAction(context, transferId, networkConstrained = false, owner)
            }
            ACTION_RETRY_TRANSFER -> {
                enqueueTransferAction(context, intent, owner)
            }
        }
    }

    private fun enqueueTransferAction(context: Context, intent: Intent, owner: ClipboardSessionIdentity) {
        val transferId = intent.getStringExtra(EXTRA_TRANSFER_ID).orEmpty()
        // With a blank id there is no notification to cancel and no transfer to act on.
        if (transferId.isBlank()) return
        // A save clears the incoming-file notification, and a retry clears the transfer one.
        val threadTag = if (intent.action == ACTION_SAVE_FILE) "incoming_file" else "transfer"
        NotificationManagerCompat.from(context).cancel(null, s_2.y(threadTag, transferId))
        if (intent.action == ACTION_SAVE_FILE) {
            NotificationManagerCompat.from(context)
                .cancel(null, s_2.y("transfer", transferId))
            // Saves go through RelaySupport under the current wifi-only setting rather than
            // through NotificationActionWorker.
            RelaySupport.enqueueSaveFileAction(context, transferId, tokenStore.isWifiOnlyTransfers, owner)
            return
        }
        // CONNECTED accepts any network, metered or not.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // The owner identity travels with the work so NotificationActionWorker can check it again
        // when it runs.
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
        // The key looks like "notification_action_3_<action>_abc". With KEEP, repeated taps for
        // the same epoch, action and transfer collapse into the pending work. A new epoch gets its
        // own entry.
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
        const val EXTRA_TRANSFER_ID = "transfer_id"
        const val EXTRA_OWNER_ACCOUNT = "action_owner_account"
        const val EXTRA_OWNER_DEVICE = "action_owner_device"
        const val EXTRA_OWNER_RELAY = "action_owner_relay"
        const val EXTRA_OWNER_EPOCH = "action_owner_epoch"

        fun parseActionOwner(intent: Intent): ClipboardSessionIdentity? {
            val account = intent.getStringExtra(EXTRA_OWNER_ACCOUNT) ?: return null
            val device = intent.getStringExtra(EXTRA_OWNER_DEVICE) ?: return null
            // A blank relay is rejected the same as a missing one.
            val relay = intent.getStringExtra(EXTRA_OWNER_RELAY)?.takeIf(String::isNotBlank) ?: return null
            // A missing epoch reads as -1. NotificationActionWorker rejects negative epochs.
            val epoch = intent.getLongExtra(EXTRA_OWNER_EPOCH, -1L)
            return ClipboardSessionIdentity(account, device, epoch, relay)
        }
    }
}
