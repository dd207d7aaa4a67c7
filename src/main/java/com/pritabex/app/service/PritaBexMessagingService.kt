package com.pritabex.app.service

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import app.clipboard2.NotificationHelper
import app.clipboard2.PushNotificationSpec
import app.clipboard2.PushTokenSync
import app.clipboard2.SyncScheduler
import app.clipboard2.MessagingServiceBase
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.AndroidEntryPoint
import java.security.MessageDigest
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.clipboard3.SessionMismatchException
import app.clipboard3.SessionStore
import model.validSessionOf

@AndroidEntryPoint
class PritaBexMessagingService : MessagingServiceBase() {
    @Inject lateinit var tokenStore: SessionStore
    @Inject lateinit var pushTokenRegistrar: PushTokenSync
    @Inject lateinit var notificationCenter: NotificationHelper

    /**
     * The session is read before anything else. Without one, a notification can still be posted,
     * but no verification work is queued.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val session = tokenStore.validSessionOf()
        val eventData = message.data.toMap()
        val eventType = eventData["event_type"].orEmpty()
        // An incoming file starts a sync even when the event id is blank or there is no session.
        if (eventType == "incoming_file") SyncScheduler.enqueueImmediateSync(this)

        val store = notificationCenter.tokenStore
        val eventId = eventData["event_id"].orEmpty()
        // A blank event type or id gives no notification. Unknown types fall to the else branch
        // and give none either.
        val notification = if (eventType.isBlank() || eventId.isBlank()) {
            null
        } else {
            when (eventType) {
                "contact_clipboard_offer", "incoming_clip" -> {
                    // A missing content type compares as not equal, so the text title is used.
                    val isImage = eventData["content_type"].equals("image/png", ignoreCase = true)
                    val title = eventData["title"].orEmpty().ifBlank {
                        if (isImage) "New clipboard image" else "New clipboard text"
                    }
                    val body = eventData["body"].orEmpty().ifBlank { "Open Foldpair to view it" }
                    PushNotificationSpec(
                        eventType, eventId, title, body, "clipboard", "clipboard",
                        eventType == "incoming_clip",
                    )
                }
                "contact_file_offer", "incoming_file" -> {
                    val title = eventData["title"].orEmpty().ifBlank { "A file was sent to you" }
                    val body = eventData["body"].orEmpty().ifBlank { "Open Foldpair to view it" }
                    PushNotificationSpec(
                        eventType, eventId, title, body, "files", "new_files",
                        false, eventType == "incoming_file",
                    )
                }
                "device_added" -> {
                    val title = eventData["title"].orEmpty().ifBlank { "New device connected" }
                    val body = eventData["body"].orEmpty().ifBlank { "Review your connected devices" }
                    PushNotificationSpec(eventType, eventId, title, body, "devices", "devices")
                }
                else -> null
            }
        }
        if (notification != null) {
            // Without a stored identity the notification is dropped.
            val identity = store.getIdentity()
            if (identity != null) {
                try {
                    // The notification is posted only inside runIfIdentity for the identity just
                    // read.
                    store.runIfIdentity(identity) {
                        notificationCenter.runForOwner(identity, notification)
                    }
                } catch (ignored: SessionMismatchException) {
                    // Skipped when the session no longer matches.
                }
            }
        }
        if (session != null) {
            val relay = session.baseUrl
            // Only these two types get a worker. Offers and device events are handled by the
            // notification above alone.
            if (eventType in setOf("incoming_clip", "incoming_file") && eventId.isNotBlank()) {
                // The worker waits for a network connection before it runs.
                val request = OneTimeWorkRequestBuilder<VerifiedPushWorker>()
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setInputData(
                        Data.Builder()
                            .putString("verified_push_type", eventType)
                            .putString("verified_push_event", eventId)
                            .putString("verified_push_relay", relay)
                            .putString("verified_push_account", session.accessToken)
                            .putString("verified_push_device", session.deviceId)
                            .putString("verified_push_folder", session.folderId)
                            .putLong("verified_push_epoch", session.createdAt)
                            .build()
                    )
                    .build()
                // The unique work name is a hash of the session and the event, so a repeated push is queued once.
                val workKey = listOf(
                    relay.orEmpty(),
                    session.accessToken.orEmpty(),
                    session.deviceId.orEmpty(),
                    session.folderId.orEmpty(),
                    session.createdAt.toString(),
                    eventType,
                    eventId,
                ).joinToString("") { "${it.length}:$it" }
                // Each field is prefixed with its length, so ("ab", "c") gives "2:ab1:c" and ("a",
                // "bc") gives "1:a2:bc", and the two never share a key. The SHA-256 digest becomes
                // 64 hex characters.
                val digest = MessageDigest.getInstance("SHA-256").digest(workKey.toByteArray(Charsets.UTF_8))
                // KEEP leaves existing work with this name in place and drops the new request.
                WorkManager.getInstance(this).enqueueUniqueWork(
                    "verified_push_" + digest.joinToString("") { "%02x".format(it) },
                    ExistingWorkPolicy.KEEP,
                    request,
                )
            }
        }
    }

    override fun onNewToken(token: String) {
        // A new scope is made on each call, on the IO dispatcher, so the callback returns at once.
        // It is not cancelled with the service.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            pushTokenRegistrar.transferAcrossPrivacyGenerationRegister(this@PritaBexMessagingService, token)
        }
    }
}
