/*
 * Builds and posts the app's transfer and download notifications, along with the pending intents
 * behind their taps and buttons. Action buttons broadcast to NotificationActionReceiver. When a
 * session identity is known, its fields go into both the data URI and the extras; otherwise an
 * "unowned" URI is used. Every post goes through notifySafely, which checks that notifications are
 * enabled and absorbs a SecurityException. Transfer notices use one id per transfer, so a newer
 * notice replaces an older one and cancelTransferNotification removes it.
 */
package app.clipboard2

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.DeferredTask
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.SessionStore
import app.clipboard3.computeSessionKey
import app.text.ClipTextExtractor
import com.pritabex.app.data.db.CachedFile
import com.foldpair.app.R
import com.pritabex.app.MainActivity
import com.pritabex.app.service.NotificationActionReceiver
import java.io.File

class NotificationHelper(
    internal val context: Context,
    internal val tokenStore: SessionStore
) {
    internal val appContext: Context get() = context

    internal fun createActionPendingIntent(action: String, eventId: String, owner: ClipboardSessionIdentity?): PendingIntent {
        if (owner != null) {
            // PendingIntents match on request code plus the intent's action, data and component,
            // not its extras. The owner-bearing data URI therefore keeps intents for different
            // owners apart even if these hashes collide. FLAG_UPDATE_CURRENT refreshes the extras
            // of a matching intent.
            val requestCode = "${owner.epoch}:$action:$eventId".hashCode()
            val intent = Intent(context, NotificationActionReceiver::class.java).apply {
                this.action = action
                data = buildActionUri(action, eventId, owner)
                putExtra("transfer_id", eventId)
            }
            return PendingIntent.getBroadcast(
                context,
                requestCode,
                putOwnerExtras(intent, owner),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        val intent = Intent(context, NotificationActionReceiver::class.java).apply {
            this.action = action
            // The "unowned" segment keeps these URIs from ever equalling the "verified" ones built
            // for an identity.
            data = Uri.Builder()
                .scheme("pritabex-action")
                .authority("transfer")
                .appendPath("unowned")
                .appendPath(action)
                .appendPath(eventId)
                .build()
            putExtra("transfer_id", eventId)
        }
        return PendingIntent.getBroadcast(
            context,
            (action + eventId).hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
    /**
     * putExtra returns the same Intent, so the chain hands back the argument with the four owner
     * fields added.
     */
    internal fun putOwnerExtras(intent: Intent, owner: ClipboardSessionIdentity): Intent =
        intent.putExtra("action_owner_account", owner.accountId)
            .putExtra("action_owner_device", owner.deviceId)
            .putExtra("action_owner_relay", owner.relayUrl)
            .putExtra("action_owner_epoch", owner.epoch)

    internal fun createMainPendingIntent(destination: String, requestCode: Int, filesTab: String? = null): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra("com.pritabex.app.extra.NOTIFICATION_DESTINATION", destination)
            if (filesTab != null) putExtra("com.pritabex.app.extra.FILES_TAB", filesTab)
            // With both flags, an existing MainActivity in the task gets the intent and the
            // activities above it are closed, instead of a new instance being stacked.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
    internal fun createActivityPendingIntent(intent: Intent, requestCode: Int): PendingIntent =
        PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )


    /**
     * appendPath encodes each value as a single segment, so slashes in a relay URL cannot split or
     * shift the account, device, action and event segments that follow.
     */
    internal fun buildActionUri(action: String, eventId: String, owner: ClipboardSessionIdentity): Uri =
        Uri.Builder()
            .scheme("pritabex-action")
            .authority("verified")
            .appendPath(owner.epoch.toString())
            .appendPath(owner.relayUrl)
            .appendPath(owner.accountId)
            .appendPath(owner.deviceId)
            .appendPath(action)
            .appendPath(eventId)
            .build()

    fun handleSavedIncomingFile(file: File, eventId: String) {
        // Without a valid session or a session key, the saved file is ignored.
        val session = tokenStore.validSessionOf() ?: return
        val dirName = computeSessionKey(session) ?: return
        // Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
        // separator stops a sibling such as incoming/abc2 from passing for incoming/abc.
        val incomingDir = File(context.filesDir, "incoming/$dirName").canonicalFile
        // Only files inside this session's incoming directory are handled
        if (file.canonicalPath.startsWith(incomingDir.path + File.separator)) {
            tokenStore.runIfAuth(session, DeferredTask(this, eventId, file, 17))
        }
    }

    /**
     * The content tap and the Open button use request codes transferId.hashCode() and one more
     * than that, so they stay two separate PendingIntents.
     */
    fun showTransferNotification(transferId: String, title: String, text: String,
            actionLabel: String?, actionKey: String?
    ) {
        if (!canNotify()) return
        val builder = NotificationCompat.Builder(context, "transfer_problems")
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle(title).setContentText(text).setAutoCancel(true)
            .setContentIntent(createMainPendingIntent("files", transferId.hashCode()))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        // On a secure lock screen, only this public version is shown: a generic title with no body
        // text.
        builder.setPublicVersion(
            NotificationCompat.Builder(context, "transfer_problems")
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(context.getString(R.string.notif_needs_attention)).build()
        )
        builder.addAction(0, context.getString(R.string.notif_action_open),
            createMainPendingIntent("files", transferId.hashCode() + 1)
        )
        // The extra button appears only when both label and key are given. A null identity from
        // the token store yields the unowned intent.
        if (actionLabel != null && actionKey != null) builder.addAction(
            0, actionLabel, createActionPendingIntent(actionKey, transferId, tokenStore.getIdentity()))
        notifySafely(ClipTextExtractor.notificationIdFor("transfer", transferId), builder.build())
    }

    fun runForOwner(owner: ClipboardSessionIdentity, spec: PushNotificationSpec): Boolean =
        tokenStore.runIfIdentity(owner, ClipNotificationTask(this, owner, spec, 1)) as Boolean

    fun notifyWaitingForDevice(transferId: String, peerDeviceName: String?) {
        // A null or blank device name falls back to a generic recipient string. This notice has no
        // action button.
        showTransferNotification(transferId, context.getString(R.string.notif_wait_device_title),
            context.getString(R.string.notif_wait_device_body, peerDeviceName?.takeIf { it.isNotBlank() } ?: context.getString(R.string.notif_the_recipient)),
            null, null)
    }

    /**
     * The title, body and button label are the same in both cases; only the broadcast action
     * changes with mobileEnabled.
     */
    fun notifyWifiRequired(transferId: String, mobileEnabled: Boolean) = showTransferNotification(
        transferId, context.getString(R.string.notif_wait_wifi_title),
        context.getString(R.string.notif_mobile_disabled),
        context.getString(R.string.notif_allow_mobile),
        if (mobileEnabled) "com.pritabex.app.action.ALLOW_MOBILE_DATA_AND_SAVE" else "com.pritabex.app.action.ALLOW_MOBILE_DATA")

    /**
     * SAVE_FILE is handled by runNotificationAction, which syncs incoming transfers and then
     * processes the cached file.
     */
    fun notifySaveFailed(transferId: String) = showTransferNotification(
        transferId, context.getString(R.string.notif_save_failed),
        context.getString(R.string.notif_check_connection),
        context.getString(R.string.notif_retry), "com.pritabex.app.action.SAVE_FILE")

    /**
     * RETRY_TRANSFER leads runNotificationAction to fetch the transfer again, retrying until its
     * third run.
     */
    fun notifySendFailed(transferId: String) = showTransferNotification(
        transferId, context.getString(R.string.notif_send_failed),
        context.getString(R.string.notif_open_or_retry),
        context.getString(R.string.notif_retry), "com.pritabex.app.action.RETRY_TRANSFER")

    fun cancelTransferNotification(transferId: String) {
        // A null tag matches the tagless notify call in notifySafely, so this cancels that same
        // notification.
        NotificationManagerCompat.from(context)
            .cancel(null, ClipTextExtractor.notificationIdFor("transfer", transferId))
    }

    internal fun canNotify(): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * Maps a message type to a generic string that reveals no content. Any unknown type gets the
     * "other" string.
     */
    fun publicTextFor(type: String): String = when (type) {
            "contact_clipboard_offer", "incoming_clip" -> context.getString(R.string.notif_public_clip)
            "contact_file_offer", "incoming_file" -> context.getString(R.string.notif_public_file)
            "device_added" -> context.getString(R.string.notif_public_account)
            else -> context.getString(R.string.notif_public_other)
        }

    /**
     * Returns true only when the post raised no error. Returns false when notifications are off or
     * the platform throws SecurityException, such as when the notification permission is denied.
     */
    fun notifySafely(
        notificationId: Int,
        notification: Notification
    ): Boolean = if (canNotify()) try {
        NotificationManagerCompat.from(context)
            .notify(notificationId, notification)
        true
    } catch (e: SecurityException) {
        false
    } else false

    /** Progress of an automatic download under its own id; the finished download removes it. */
    fun showDownloadProgress(file: Any?, progress: Int) {
        // Anything other than a CachedFile, null included, is ignored.
        val transferId = (file as? CachedFile)?.id ?: return
        // The "download" prefix gives progress its own id, separate from any transfer notice for
        // the same file.
        val notificationId = ClipTextExtractor.notificationIdFor("download", transferId)
        // A value of 100 or more removes the notice rather than showing a full bar.
        if (progress >= 100) {
            NotificationManagerCompat.from(context).cancel(notificationId)
            return
        }
        // Like the transfer service's notice, it shows the direction only, never the file name.
        val builder = NotificationCompat.Builder(context, "transfers")
            .setContentTitle("Downloading file")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setProgress(100, progress, progress == 0)
            .setOngoing(true)
            .setContentIntent(createMainPendingIntent("files", transferId.hashCode()))
        // Progress 0 shows an indeterminate bar, while for example 40 fills 40 of 100. The notice
        // stays ongoing until a call with 100 or more cancels it.
        notifySafely(notificationId, builder.build())
    }
}
