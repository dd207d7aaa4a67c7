/*
 * Turns a push payload into a PushNotificationSpec for an incoming clip or file, and returns null
 * whenever the session, event id, event type or fetched record fails a check. Clip events are
 * looked up in a fetched page of clipboard events. File events first sync incoming transfers, then
 * look up a cached file by id and pairing key. The session is checked again through tokenStore
 * after each remote or database step, and both auth and identity are checked just before a spec is
 * returned.
 */
package app.clipboard2

import com.foldpair.app.R
import com.pritabex.app.data.db.CachedFileDao
import com.pritabex.app.data.repository.ClipboardRepository
import com.pritabex.app.data.repository.ManualTransferRepository
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.SessionStore
import app.clipboard3.computeSessionKey
import app.clipboard3.toGrant

class IncomingShareResolver(
    private val tokenStore: SessionStore,
    private val clipboardRepository: ClipboardRepository,
    private val fileRepository: ManualTransferRepository,
    private val cachedFileDao: CachedFileDao
) {
    // Builds the notification for an incoming clip or file push, or null when it does not apply.
    suspend fun resolveIncomingEvent(session: AuthSessionSnapshot, data: Map<String, String>): PushNotificationSpec? {
        // If no key can be computed for the session, no notification is built; the key also scopes
        // the file lookup and its ownership check.
        val currentPairingId = computeSessionKey(session) ?: return null
        val grant = session.toGrant()
        tokenStore.requireAuth(session)
        val eventId = data["event_id"]?.takeIf { it.isNotBlank() } ?: return null
        when (data["event_type"]) {
            "incoming_clip" -> {
                // Clip ids must parse as positive longs, so "0", "-3" or "abc" all return null.
                val clipId = eventId.toLongOrNull()?.takeIf { it > 0L } ?: return null
                // Only one page of up to 10 events is fetched, so a clip that is not in that page
                // gives null.
                val response = clipboardRepository.fetchRecentPage(
                    limit = 10,
                    identity = grant
                )
                tokenStore.requireAuth(session)
                // singleOrNull also returns null if two events share the same id.
                val event = response.events.singleOrNull { it.id == clipId }
                // An empty recipient list accepts any device; otherwise this session id must be in
                // the list.
                if (event == null || event.encrypted ||
                    (event.recipientDeviceIds.isNotEmpty() && session.sessionId !in event.recipientDeviceIds)
                ) return null
                // Types are compared ignoring case, so "TEXT/PLAIN" counts as text.
                val image = event.contentType.equals("image/png", true)
                val text = event.contentType.equals("text/plain", true)
                if (!image && !text) return null
                if (text && event.text.isNullOrBlank()) return null
                if (image && event.payloadBase64.isNullOrBlank()) return null
                val fallback = if (image) "New clipboard image" else "New clipboard text"
                val resId = if (image) R.string.notif_clip_image_title else R.string.notif_clip_text_title
                tokenStore.requireAuth(session)
                tokenStore.requireIdentity(grant)
                return PushNotificationSpec(
                    eventType = "incoming_clip", eventId = eventId, title = fallback,
                    body = "Ready to copy", destination = "clipboard",
                    channelId = "clipboard", canCopy = true,
                    titleResId = resId, bodyResId = R.string.notif_clip_ready_body
                )
            }
            "incoming_file" -> {
                fileRepository.syncIncomingTransfers(session, autoDownload = false)
                tokenStore.requireAuth(session)
                val file = cachedFileDao.getById(eventId, currentPairingId) ?: return null
                tokenStore.requireAuth(session)
                // Checks owner scope and receiver again even though the lookup was already scoped,
                // and drops deleted or locally dismissed files.
                if (file.ownerScope != currentPairingId || file.receiverDeviceId != session.sessionId ||
                    file.isDeleted || file.locallyDismissed) return null
                val fileName = file.originalFileName
                val fallback = fileName.orEmpty()
                // With a file name, titleResId is null and the name becomes the title; a missing
                // or blank name uses notif_file_sent_title instead.
                val titleRes = if (fileName.isNullOrBlank()) R.string.notif_file_sent_title else null
                tokenStore.requireAuth(session)
                tokenStore.requireIdentity(grant)
                return PushNotificationSpec(
                    eventType = "incoming_file", eventId = eventId, title = fallback,
                    body = "Ready to save", destination = "files",
                    channelId = "new_files", canSave = true,
                    titleResId = titleRes, bodyResId = R.string.notif_file_ready_body
                )
            }
            else -> return null
        }
    }
}
