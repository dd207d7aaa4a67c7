/*
 * Holds three suspend operations that tie clipboard and remote-browse work to a session identity.
 * recordPendingAck checks the identity, stores an ack key in shared preferences while holding the
 * token store's lock, and then asks the repository to report the event as applied.
 * copyFromNotification finds an event by id and copies it through a NotificationCopyTask that runs
 * only while the expected identity holds. It then acknowledges the copy locally and runs a
 * feedback action through the same guard. publishBrowseResult picks the next browse step from the
 * state it is handed.
 */
package com.pritabex.app.data.repository

import android.content.Context
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import app.clipboard3.SessionMismatchException as SyncCancelledException
import app.clipboard3.SessionStore
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.service.NotificationCopyActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.clipboard2.NotificationCopyFeedback
import app.clipboard2.NotificationCopyTask
import app.ui.remotefiles.BrowseResult
import app.ui.remotefiles.DeviceListState
import app.ui.remotefiles.FileListState
import app.ui.remotefiles.RemoteBrowseViewModel
import app.ui.remotefiles.toBrowseResult

class ClipboardSyncCoroutine {

    /**
     * Returns false without reporting when expected is given and differs from identity, when the
     * token store's current identity does not match, when the account id is blank, when the event
     * id is not positive or when the trimmed type is empty; otherwise it returns the result of
     * reportApplied.
     */
    suspend fun recordPendingAck(
        expected: DeviceIdentity?,
        identity: DeviceIdentity,
        repository: ClipboardRepository,
        eventId: Long,
        contentType: String,
        extra: String?,
    ): Boolean {
        if (expected != null && identity != expected) {
            return false
        }
        val tokenStore = repository.tokenStore
        // The identity match and the read-modify-write of the set share one lock, so two calls
        // through here cannot overwrite each other's key.
        val recorded = synchronized(tokenStore.lock) {
            val accountId = identity.accountId
            val trimmedType = contentType.trim()
            // For event 7 with type " text " and a null extra, the key is built from the account
            // id, the device id, 7, "text", the encoded endpoint and an empty tail.
            if (tokenStore.matchesCurrent(identity) && !accountId.isBlank() && eventId > 0L && trimmedType.isNotEmpty()) {
                // Queue the ack key under pending_clipboard_acks before sending it.
                val key = accountId + "|" + identity.deviceId + "|" + eventId + "|" + trimmedType + "|" +
                    SessionStore.encodeKeyPart(identity.endpoint) + "|" + (extra ?: "")
                // The stored set is not edited in place. A new set with the key added is written
                // instead, and adding a key that is already there leaves the set unchanged.
                val stored = tokenStore.preferences.getStringSet("pending_clipboard_acks", emptySet())
                tokenStore.preferences.edit()
                    .putStringSet("pending_clipboard_acks", (stored ?: emptySet()) + key)
                    .apply()
                true
            } else {
                false
            }
        }
        if (!recorded) {
            return false
        }
        // Reporting starts only after the key has been written.
        return repository.reportApplied(eventId, contentType, extra, identity)
    }

    /**
     * Throws SyncCancelledException at once on an identity mismatch. Later, check throws
     * IllegalStateException when no event is found, when it is encrypted, when the window lacks
     * focus or when its content type is null.
     */
    suspend fun copyFromNotification(
        expected: DeviceIdentity,
        identity: DeviceIdentity,
        activity: NotificationCopyActivity,
        eventId: Long,
        scope: CoroutineScope,
    ) {
        if (identity != expected) {
            throw SyncCancelledException()
        }
        val repository = activity.clipboardRepository
        val history = repository.fetchRecentPage(
            limit = 10,
            identity = expected,
        )
        // Placed after the suspending fetch, so it sees the identity as it stands once the fetch
        // returns.
        activity.tokenStore.requireIdentity(expected)
        // singleOrNull also yields null when several events share the id, so duplicates take the
        // fallback as well.
        var event = history.events.singleOrNull { it.id == eventId }
        if (event == null) {
            // Fall back to the latest event when it is not in the recent page.
            val latest = repository.tokenStore.withCurrentIdentity { current ->
                if (current != expected) null else repository.fetchLatestClipboard(current, eventId - 1L)
            }
            // The fetch passes eventId - 1, and its event is kept only when its id equals eventId.
            // For event 42 the call passes 41, and a returned id of 43 is dropped.
            val latestEvent = latest?.event?.takeIf { it.id == eventId }
            if (latestEvent != null) {
                // The preview keeps the first 200 characters of the text. Each length falls back
                // to 0 when the text or payload is null.
                event = ClipboardRecentEvent(
                    id = latestEvent.id,
                    originPlatform = latestEvent.originPlatform,
                    originDeviceId = latestEvent.originDeviceId,
                    contentType = latestEvent.contentType,
                    text = latestEvent.text,
                    textPreview = latestEvent.text?.take(200),
                    textLength = latestEvent.text?.length ?: 0,
                    payloadBase64Length = latestEvent.payloadBase64?.length ?: 0,
                    createdAtUtc = latestEvent.createdAtUtc,
                    payloadBase64 = latestEvent.payloadBase64,
                    clientEventId = latestEvent.clientEventId,
                    keyVersion = latestEvent.keyVersion,
                    encrypted = latestEvent.encrypted,
                    sanitizedHtml = latestEvent.sanitizedHtml,
                    richFormatExpected = latestEvent.richFormatExpected,
                )
            }
        }
        check(event != null) { "Notification clipboard payload unavailable" }
        check(!event.encrypted)
        check(activity.window.decorView.hasWindowFocus())
        val contentType = checkNotNull(event.contentType)
        val mode = activity.tokenStore.runIfIdentity(
            expected,
            NotificationCopyTask(0, eventId, event, activity, scope),
        ) as String?
        val applyAcknowledged = try {
            activity.clipboardRepository.acknowledgeLocal(
                eventId = eventId,
                contentType = contentType,
                appliedFormat = mode,
                identity = expected,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        activity.tokenStore.requireIdentity(expected)
        val richNotSet = event.richFormatExpected
        // Any other mode, including null, counts as failure.
        val success = mode == "rich" || mode == "plain"
        // The flags are success, a plain copy where rich format was expected, and a success whose
        // acknowledgement failed. With mode plain, richFormatExpected true and the ack false, all
        // three are true.
        val noticeAction = NotificationCopyFeedback(
            success,
            success && mode == "plain" && richNotSet,
            success && !applyAcknowledged,
        )
        activity.tokenStore.runIfIdentity(
            expected,
            DeferredActionThunk(noticeAction, activity, applyAcknowledged, 4),
        )
    }

    suspend fun publishBrowseResult(
        viewModel: RemoteBrowseViewModel,
        identity: AuthSessionSnapshot,
        eventId: Long,
        result: BrowseResult,
    ) {
        // Only the two list states lead to work. The result itself is read only for a file list's
        // device and crumbs.
        when (result) {
            is DeviceListState -> {
                // For a device list the folders are fetched again and published with eventId as
                // the request id.
                val state = viewModel.browseRepository.browseAccessibleFolders(identity)
                viewModel.publishResult(
                    session = identity,
                    requestId = eventId,
                    result = toBrowseResult(state),
                )
            }

            is FileListState -> {
                viewModel.loadFolder(
                    result.device,
                    result.crumbs,
                    identity,
                    eventId,
                )
            }
            // A failure or a load in progress has nothing to sync.
            else -> Unit
        }
    }
}
