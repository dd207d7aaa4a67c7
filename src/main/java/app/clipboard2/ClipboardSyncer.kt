/*
 * Polls a clipboard backend in a loop and turns fresh incoming clipboard events and contact offers
 * into local notifications. runPollLoop keeps the per-session state: the active session, a cursor
 * and the highest id seen. It clears that state whenever the gate closes, auth is missing or the
 * session changes, and each round it picks a wait or a sync from the long-poll result.
 * nextPollDelay fetches a page of recent events, notifies the newest eligible one, and falls back
 * to notifyLatestClipboard unless an incoming event still awaits apply. Identity is rechecked
 * after each fetch, so results from a session that is no longer current return 0 without
 * notifying.
 */
package app.clipboard2

import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.SessionStore
import app.clipboard3.toGrant
import app.clipboard.EncryptedHistoryStore
import com.foldpair.app.R
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.repository.ClipboardRepository
import com.pritabex.app.data.repository.DeviceRepository
import format.AppForegroundState
import io.sentry.Sentry
import java.time.Instant
import javax.inject.Provider
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

/**
 * Keeps no polling state in fields; cursor and session live in runPollLoop's locals, so every call
 * of it starts again from zero.
 */
class ClipboardSyncer(
    private val clipboardRepository: ClipboardRepository,
    internal val api: PritaBexApi,
    internal val tokenStore: SessionStore,
    private val notificationCenter: NotificationHelper,
    private val deviceRepository: Provider<DeviceRepository>,
    private val contactHistoryStore: EncryptedHistoryStore,
) {
    /**
     * Polls for clipboard events while [isActive] is true. [cursor] is the highest event id known
     * for the current session; [highestSeen] is the highest id the long poll reported.
     */
    suspend fun runPollLoop(isActive: () -> Boolean) {
        // Backoff starts at 2000 ms and doubles after each failed poll or exception, capped at
        // 15000 (2000, 4000, 8000, 15000); the non-failing long-poll results reset it to 2000.
        var idleInterval = POLL_INTERVAL_MS
        var activeSession: ClipboardSessionIdentity? = null
        var cursor = 0L
        var highestSeen = 0L

        // Only cancellation of this coroutine ends the loop; a closed isActive gate keeps it alive
        // but idle.
        while (coroutineContext.isActive) {
            // A closed gate clears all session state, so reopening forces a fresh baseline sync
            // before the next long poll.
            if (!isActive()) {
                activeSession = null
                highestSeen = 0L
                cursor = 0L
                delay(POLL_INTERVAL_MS)
                continue
            }

            // A session whose userId is null or blank is treated the same as having no session.
            val auth = tokenStore.validSessionOf()
                ?.takeUnless { it.userId.isNullOrBlank() }
            if (auth == null) {
                activeSession = null
                highestSeen = 0L
                cursor = 0L
                delay(POLL_INTERVAL_MS)
                continue
            }

            val session = auth.toGrant()
            try {
                // On the first round or after a session switch, highestSeen resets and the cursor
                // is seeded from nextPollDelayNow, which may also post a notification; a null
                // result falls back to 0.
                if (activeSession != session) {
                    activeSession = session
                    highestSeen = 0L
                    cursor = tokenStore.runWithIdentity { nextPollDelayNow(session) } ?: 0L
                }

                val wake = System.nanoTime()
                // The long poll starts from the current cursor, passed in a fresh LongRef; its
                // result selects one branch below: null, negative, zero or a positive id.
                val longPolledCursor = WakeIdFetchLambda(this, session, Ref.LongRef().also { it.element = cursor })()

                // Elapsed time comes from the monotonic nanoTime clock, converted to milliseconds
                // and clamped at zero.
                val waitedMs = maxOf((System.nanoTime() - wake) / 1_000_000L, 0L)
                // Rethrows if this coroutine was cancelled during the long poll, before any cursor
                // or delay changes.
                coroutineContext.ensureActive()

                when {
                    // A null result waits a fixed 1000 ms and leaves the backoff unchanged.
                    longPolledCursor == null -> {
                        delay(IDLE_INTERVAL_MS)
                    }
                    longPolledCursor < 0L -> {
                        // Failed poll: wait and back off exponentially.
                        delay(idleInterval)
                        idleInterval = minOf(idleInterval * 2L, MAX_IDLE_INTERVAL_MS)
                    }
                    // Zero resets backoff; a return under 2000 ms triggers a direct latest-item
                    // check whose id can only raise the cursor, followed by a 3 s pause; a slower
                    // return waits only 250 ms.
                    longPolledCursor == 0L -> {
                        idleInterval = POLL_INTERVAL_MS
                        if (waitedMs >= 0L && waitedMs < POLL_INTERVAL_MS) {
                            // The poll returned quickly without a cursor: check the latest item directly.
                            cursor = maxOf(
                                cursor,
                                tokenStore.runWithIdentity { notifyLatestClipboard(System.currentTimeMillis(), session) } ?: 0L,
                            )
                            delay(3_000L)
                        } else {
                            delay(250L)
                        }
                    }
                    // Example: cursor 40, highestSeen 40, long poll 42 gives both 42, and the page
                    // sync may raise the cursor further, say to 45; this branch has no delay, so
                    // the next long poll starts at once.
                    longPolledCursor > highestSeen || longPolledCursor > cursor -> {
                        idleInterval = POLL_INTERVAL_MS
                        highestSeen = maxOf(highestSeen, longPolledCursor)
                        cursor = maxOf(cursor, longPolledCursor)
                        val synced = tokenStore.runWithIdentity { nextPollDelayNow(session) }
                        cursor = maxOf(cursor, synced ?: 0L)
                        LeaseHolder.extendLease(longPolledCursor)
                    }
                    else -> {
                        // The long poll returned an id no newer than either marker, so nothing is
                        // fetched and the loop waits 3 s.
                        idleInterval = POLL_INTERVAL_MS
                        delay(3_000L)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrows when the loop's own coroutine is cancelled; any other cancellation is
                // absorbed, the session state cleared and the round retried after 500 ms.
                coroutineContext.ensureActive()
                cursor = 0L
                delay(500L)
                activeSession = null
                highestSeen = 0L
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                // Other exceptions back off like a negative result but keep the session, cursor
                // and highestSeen.
                delay(idleInterval)
                idleInterval = minOf(idleInterval * 2L, MAX_IDLE_INTERVAL_MS)
            }
        }
    }

    /**
     * Supplies the current wall clock as now, so staleness is measured at call time.
     */
    suspend fun nextPollDelayNow(session: ClipboardSessionIdentity): Long {
        return nextPollDelay(
            now = System.currentTimeMillis(),
            session = session,
        )
    }

    /**
     * Fetches recent clipboard events, notifies about the newest eligible one and returns the
     * highest event id seen.
     */
    suspend fun nextPollDelay(now: Long, session: ClipboardSessionIdentity): Long {
        // Checked before and after the fetch, so a page belonging to a session that stopped being
        // current yields 0 and no notification.
        if (!tokenStore.isCurrentIdentity(session)) return 0L

        val recent = clipboardRepository.fetchRecentPage(limit = 5, identity = session)
        if (!tokenStore.isCurrentIdentity(session)) return 0L
        val currentDeviceId = session.deviceId
        val events = recent.events
        val applies = recent.applies
        // An empty page gives 0 here.
        val latestId = events.maxOfOrNull { it.id } ?: 0L

        // Only apply records whose receiver is this device count as applied.
        val appliedEventIds = applies
            .filter { it.receiverDeviceId == currentDeviceId }
            .map { it.eventId }
            .toSet()

        // Only the newest eligible event is notified.
        val summaries = ArrayList<PushNotificationSpec>()
        // Walking ids newest first makes firstOrNull the newest eligible event; every eligible
        // event gets a spec, though only the first is posted.
        if (currentDeviceId.isNotBlank() && events.isNotEmpty()) {
            for (event in events.sortedByDescending { it.id }) {
                notificationSpecFor(event, currentDeviceId, appliedEventIds, now)?.let(summaries::add)
            }
        }
        summaries.firstOrNull()?.let { newest ->
            val shown = notificationCenter.runForOwner(session, newest)
            val eventId = newest.eventId.toLongOrNull() ?: 0L
            // The lease is extended when shown, or whenever the id parses to a positive number, so
            // id "42" extends it even if not shown; a non-numeric id extends it only when shown.
            if (shown || eventId > 0) {
                LeaseHolder.extendLease(eventId)
            }
        }

        // True when any event from another device explicitly lists this device and has no apply
        // record for it; then the latest-item fallback is skipped.
        val needsFastPoll = applies
            .filter { it.receiverDeviceId == currentDeviceId }
            .map { it.eventId }
            .toSet()
            .let { applied ->
                events.any { event ->
                    event.originDeviceId != currentDeviceId &&
                        event.recipientDeviceIds.contains(currentDeviceId) &&
                        event.id !in applied
                }
            }
        if (needsFastPoll) return latestId

        // Otherwise the result is the larger of the page's top id and the latest item's id.
        return maxOf(latestId, notifyLatestClipboard(now, session))
    }

    private fun notificationSpecFor(
        latest: ClipboardRecentEvent,
        currentDeviceId: String,
        appliedEventIds: Set<Long>,
        now: Long,
    ): PushNotificationSpec? {
        // Each check below returns null to exclude the event; only one passing all of them yields
        // a spec.
        if (latest.id <= 0L) return null

        val originDeviceId = latest.originDeviceId
        if (originDeviceId.isNullOrBlank() || originDeviceId == currentDeviceId) return null
        // An empty recipient list counts as addressed to every device; a non-empty list must
        // contain this device.
        if (
            latest.recipientDeviceIds.isNotEmpty() &&
            !latest.recipientDeviceIds.contains(currentDeviceId)
        ) return null
        if (latest.id in appliedEventIds) return null

        // The timestamp must parse with Instant.parse; blank or unparsable values exclude the
        // event.
        val createdAtUtc = latest.createdAtUtc?.takeIf { it.isNotBlank() } ?: return null
        val createdAtMs = runCatching { Instant.parse(createdAtUtc).toEpochMilli() }.getOrNull()
            ?: return null
        // The limit is 1,800,000 ms (30 minutes); an event created 31 minutes before now is
        // excluded.
        if (now - createdAtMs > CLIPBOARD_NOTIFICATION_STALENESS_MS) return null

        // Only these two content types are accepted, compared case-insensitively.
        val isImage = latest.contentType.equals(
            "image/png",
            ignoreCase = true,
        )
        val isText = latest.contentType.equals(
            "text/plain",
            ignoreCase = true,
        )
        if (!isImage && !isText) return null

        val eventKey = latest.id.toString()

        // Encrypted payloads get a generic notification without content.
        if (latest.encrypted) {
            // Encrypted events are checked before the body, so they notify even without text or
            // payload, with copying disabled.
            return PushNotificationSpec(
                eventType = "incoming_clip",
                eventId = eventKey,
                destination = "clipboard",
                title = "New clipboard item in Clipnest",
                body = "Open Clipnest to view",
                channelId = "clipboard",
                canCopy = false,
                titleResId = R.string.notif_public_clip,
                bodyResId = R.string.notif_open_to_view,
            )
        }

        // Plain events need text for text/plain or a base64 payload for image/png.
        val hasUsableBody = when {
            isText -> !latest.text.isNullOrBlank()
            isImage -> !latest.payloadBase64.isNullOrBlank()
            else -> false
        }
        if (!hasUsableBody) return null

        return PushNotificationSpec(
            eventType = "incoming_clip",
            eventId = eventKey,
            destination = "clipboard",
            title = if (isImage) "New clipboard image" else "New clipboard text",
            body = "Ready to copy",
            channelId = "clipboard",
            canCopy = true,
            titleResId = if (isImage) R.string.notif_clip_image_title else R.string.notif_clip_text_title,
            bodyResId = R.string.notif_clip_ready_body,
        )
    }

    /**
     * Notifies about the latest clipboard item when it is recent, from another device and the app
     * is in the background. Returns the latest item's id, or 0.
     */
    suspend fun notifyLatestClipboard(
        now: Long,
        session: ClipboardSessionIdentity,
    ): Long {
        // Reads the current device's clipboardEnabled flag; any exception or missing device gives
        // null, which counts as enabled, so only an explicit false blocks.
        val clipboardRemoteEnabled = runCatching {
            deviceRepository.get().devices.value.firstOrNull { it.isCurrentDevice }?.clipboardEnabled
        }.getOrNull()
        if (clipboardRemoteEnabled == false || AppForegroundState.isForeground) return 0L

        // Cancellation is rethrown; other failures or a null result return 0.
        val result = try {
            clipboardRepository.fetchLatestClipboard(session, null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return 0L
        if (!tokenStore.isCurrentIdentity(session)) return 0L
        val latest = result.event
        val currentDeviceId = session.deviceId
        // Foreground state is read again because it may have changed during the fetch.
        val isForegrounded = AppForegroundState.isForeground

        val spec = when {
            latest == null -> null
            clipboardRemoteEnabled == false -> null
            isForegrounded -> null
            currentDeviceId.isNullOrBlank() -> null
            latest.id <= 0L -> null
            latest.originDeviceId.isNullOrBlank() -> null
            latest.originDeviceId == currentDeviceId -> null
            latest.createdAtUtc.isNullOrBlank() -> null
            // A parse failure gives null and "?: true" sends it to the skip branch, so unparsable
            // timestamps never notify; parsed ones skip when older than 30 minutes.
            runCatching {
                Instant.parse(latest.createdAtUtc).toEpochMilli()
            }.getOrNull()?.let { createdAtMs ->
                now - createdAtMs > CLIPBOARD_NOTIFICATION_STALENESS_MS
            } ?: true -> null
            else -> {
                val isImage = latest.contentType.equals(
                    "image/png",
                    ignoreCase = true,
                )
                val isText = latest.contentType.equals(
                    "text/plain",
                    ignoreCase = true,
                )
                if (!isImage && !isText) {
                    null
                } else if (latest.encrypted) {
                    PushNotificationSpec(
                        eventType = "incoming_clip",
                        eventId = latest.id.toString(),
                        destination = "clipboard",
                        title = "New clipboard item in Clipnest",
                        body = "Open Clipnest to view",
                        channelId = "clipboard",
                        canCopy = false,
                        titleResId = R.string.notif_public_clip,
                        bodyResId = R.string.notif_open_to_view,
                    )
                } else {
                    val hasBody = when {
                        isText -> !latest.text.isNullOrBlank()
                        isImage -> !latest.payloadBase64.isNullOrBlank()
                        else -> false
                    }
                    if (!hasBody) {
                        null
                    } else {
                        PushNotificationSpec(
                            eventType = "incoming_clip",
                            eventId = latest.id.toString(),
                            destination = "clipboard",
                            title = if (isImage) "New clipboard image" else "New clipboard text",
                            body = "Ready to copy",
                            channelId = "clipboard",
                            canCopy = true,
                            titleResId = if (isImage) R.string.notif_clip_image_title else R.string.notif_clip_text_title,
                            bodyResId = R.string.notif_clip_ready_body,
                        )
                    }
                }
            }
        }
        // Unlike nextPollDelay, the lease here is extended only when the notification was shown.
        if (spec != null && notificationCenter.runForOwner(session, spec)) {
            LeaseHolder.extendLease(latest.id)
        }
        // The id is returned even when nothing was shown, so the caller's cursor still advances.
        return maxOf(result.event.id, 0L)
    }

    /**
     * Fetches incoming contact clipboard offers and notifies for up to five of them.
     * Returns how many notifications were shown.
     */
    suspend fun syncContactOffers(now: Long, session: ClipboardSessionIdentity): Int {
        if (!tokenStore.isCurrentIdentity(session)) return 0
        val response = api.getIncomingContactClipboardOffers(limit = 50)
        // The error body is closed before returning; each failing status except 401 is sent to
        // Sentry as "http_" plus the code, and errors while reporting are swallowed.
        if (!response.isSuccessful) {
            response.errorBody()?.close()
            val code = response.code()
            if (code !in 200..299 && code != 401) {
                val message = "http_" + code
                try {
                    Sentry.withScope { Sentry.captureMessage(message) }
                } catch (e: Exception) {
                }
            }
            return 0
        }
        if (!tokenStore.isCurrentIdentity(session)) return 0
        // A missing body is treated as no offers.
        val items = response.body()?.offers.orEmpty()

        // Offers already settled locally are skipped.
        val locallySettledOfferIds = items.mapNotNullTo(HashSet()) { item ->
            item.offerId.takeIf { it.isNotBlank() }?.takeIf { offerId ->
                runCatching { contactHistoryStore.settlementFor(session, offerId) }.getOrNull() != null
            }
        }

        var shown = 0
        // Order: drop settled, expired, stale or non-pending offers, keep the first of each id,
        // sort newest first and take five; eight fresh pending offers post only the five newest.
        items
            .asSequence()
            .filter { it.offerId !in locallySettledOfferIds }
            .filter { it.expiresAtUnixMs <= 0L || it.expiresAtUnixMs > now }
            .filter { offer ->
                runCatching {
                    // Offers created more than 30 minutes before now are dropped.
                    now - offer.createdAtUnixMs <= CLIPBOARD_NOTIFICATION_STALENESS_MS
                }.getOrDefault(false)
            }
            .filter { item ->
                item.state == "pending"
            }
            .distinctBy { it.offerId }
            .sortedByDescending { it.createdAtUnixMs }
            .take(5)
            .map {
                PushNotificationSpec(
                    eventType = "contact_clipboard_offer",
                    eventId = it.offerId,
                    title = "New clipboard text",
                    body = "Open Foldpair to view it",
                    destination = "clipboard",
                    channelId = "clipboard",
                )
            }
            .toList()
            .forEach { spec ->
                if (notificationCenter.runForOwner(session, spec)) shown++
            }
        // Counts only offers whose notification runForOwner reported as shown.
        return shown
    }

    private companion object {
        const val POLL_INTERVAL_MS = 2_000L
        const val IDLE_INTERVAL_MS = 1_000L
        const val MAX_IDLE_INTERVAL_MS = 15_000L
        /**
         * 30 minutes, used for clipboard events and contact offers alike.
         */
        const val CLIPBOARD_NOTIFICATION_STALENESS_MS = 1_800_000L
    }
}
