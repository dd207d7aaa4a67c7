/*
 * Syncs the clipboard end to end against the relay API. It fetches and decrypts recent and latest
 * events, publishes sealed payloads, reports applied or skipped acks and polls delivery. Most
 * network steps are bracketed by tokenStore.isCurrentIdentity checks, so a session change during a
 * call discards the result instead of mixing sessions. A send flows publishPayload →
 * publishEncrypted (under publishQueue) → settling any stored pending send through
 * retryPendingPublish → sealing and persisting → publishWithRecovery. lastPublishStatus carries
 * the latest publish problem to findPendingEvent, and stallReported limits the "sync_stalled"
 * analytics event to one per send attempt.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.ClipboardAppliedRequest
import com.pritabex.app.data.model.ClipboardPublishRequest
import com.pritabex.app.data.model.ClipboardPublishResponse
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.model.ClipboardSkippedRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.Response
import app.clipboard.ClipboardSnapshot as ClipboardBundle
import app.clipboard.RichClipboardCodec
import app.clipboard3.Analytics
import app.clipboard3.ClipboardEnvelope
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.PendingClipboardAck
import app.clipboard3.PendingClipboardPublish
import app.clipboard3.SessionMismatchException
import app.clipboard3.SessionStore
import app.clipboard3.canonicalOrigin
import java.io.IOException
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class ClipboardRepository(
    val api: PritaBexApi,
    val tokenStore: SessionStore,
    val cryptoManager: ClipboardE2eRepository
) {
    /**
     * Written by publishEncrypted and markTransientFailure and read by findPendingEvent, possibly
     * on another thread, hence volatile; a confirmed publish sets it back to null.
     */
    @Volatile
    var lastPublishStatus: ClipboardPublishStatus? = null
    /**
     * Only publishPayload takes this lock, around publishEncrypted, so two sends never interleave
     * their reads and writes of the stored pending publish.
     */
    val publishQueue = Mutex()
    /**
     * Reset to false at the start of each network send in publishEncrypted and
     * retryPendingPublish; markTransientFailure flips it with compareAndSet so at most one stall
     * is reported per attempt.
     */
    val stallReported = AtomicBoolean(false)

    /**
     * Lenient when strict is false: every failure yields an empty History. When strict, an HTTP
     * error throws ClipboardHttpException, a missing or foreign key context throws, and other
     * exceptions are rethrown. A session change detected before the request, after it or while
     * decrypting still returns empty History, even in strict mode. Cancellation is always rethrown
     * so coroutine cancellation is not swallowed.
     */
    suspend fun fetchRecentEvents(
        identity: ClipboardSessionIdentity,
        limit: Int,
        strict: Boolean
    ): History {
        try {
            if (!tokenStore.isCurrentIdentity(identity)) return History(emptyList(), emptyList())
            // The limit is clamped to 1..10, so a request for 50 asks for 10 and a request for 0
            // asks for 1.
            val response = api.clipboardRecent(limit.coerceIn(1, 10), true, expectedSession = identity)
            // Checked again because the session may have changed while the request was suspended.
            if (!tokenStore.isCurrentIdentity(identity)) return History(emptyList(), emptyList())
            if (!response.isSuccessful) {
                if (strict) throw ClipboardHttpException(response.code())
                return History(emptyList(), emptyList())
            }
            // A successful response with no body is treated as empty history, even in strict mode.
            val body = response.body() ?: return History(emptyList(), emptyList())
            val keyContext = cryptoManager.currentKeyContext()
            // The key context must belong to the same identity as the request, or events would be
            // decrypted under another session's key.
            if (keyContext == null || identity != keyContext.identity || !tokenStore.isCurrentIdentity(identity)) {
                if (strict) {
                    // In strict mode a session change is reported as SessionMismatchException,
                    // kept distinct from missing crypto, which is an IllegalStateException.
                    if (!tokenStore.isCurrentIdentity(identity)) throw SessionMismatchException()
                    throw IllegalStateException("Clipboard crypto unavailable or session generation mismatch")
                }
                return History(emptyList(), emptyList())
            }
            val events = ArrayList<ClipboardRecentEvent>()
            // Only events whose saveToHistory is explicitly false are dropped; null counts as
            // kept.
            for (event in body.events.filter { it.saveToHistory != false }) {
                val decrypted = cryptoManager.decryptRecentEvent(event, keyContext)
                // Checked after every decryption; a session change mid-loop discards the events
                // already decrypted.
                if (!tokenStore.isCurrentIdentity(identity)) return History(emptyList(), emptyList())
                events.add(decrypted)
            }
            // The apply records are passed through as received; awaitDelivery matches them against
            // event and receiver ids.
            return History(events, body.applies)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (strict) throw e
            return History(emptyList(), emptyList())
        }
    }

    /**
     * Returns true only when the session stays current across the call and the HTTP call succeeds.
     * A null reason is sent as an empty string, and non-cancellation exceptions become false.
     */
    suspend fun reportSkipped(identity: ClipboardSessionIdentity, eventId: Long, reason: String?): Boolean {
        return try {
            if (!tokenStore.isCurrentIdentity(identity)) return false
            val response = api.clipboardSkipped(
                ClipboardSkippedRequest(eventId, deviceId = identity.deviceId, reason = reason ?: ""),
                identity
            )
            if (!tokenStore.isCurrentIdentity(identity)) return false
            response.isSuccessful
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Replays stored acks first, then polls for the newest event. Null means nothing usable: a
     * session change, a missing or foreign key context, HTTP 204, or an empty body. Any other HTTP
     * failure throws IOException, and this method catches no exceptions, so callers see decryption
     * and network errors directly.
     */
    suspend fun fetchLatestClipboard(identity: ClipboardSessionIdentity, since: Long?): ClipboardPollResult? {
        replayPendingAcks(identity)
        if (!tokenStore.isCurrentIdentity(identity)) return null
        val keyContext = cryptoManager.currentKeyContext()
        if (keyContext == null || identity != keyContext.identity || !tokenStore.isCurrentIdentity(identity)) return null
        val response = api.clipboardLatest(since, identity)
        // A 204 No Content reply means no new event and is not an error.
        if (!tokenStore.isCurrentIdentity(identity) || response.code() == 204) return null
        if (!response.isSuccessful) throw IOException("Clipboard poll failed: HTTP ${response.code()}")
        val body = response.body() ?: return null
        val result = cryptoManager.decryptLatest(body, keyContext)
        if (!tokenStore.isCurrentIdentity(identity)) return null
        val disposition = result.disposition
        val waitForKey = disposition == ClipboardDecryptDisposition.KeyNotHeld
        // terminalInvalid starts true, so an Invalid disposition keeps it true. Otherwise it is
        // true only for a plaintext body with no content. For example, encrypted=false, text=""
        // and payloadBase64=null give true, while encrypted=true gives false.
        var terminalInvalid = true
        if (disposition != ClipboardDecryptDisposition.Invalid) {
            // A plaintext event without any content violates the protocol.
            terminalInvalid = !body.encrypted && body.text.isNullOrBlank() && body.payloadBase64.isNullOrBlank()
        }
        return ClipboardPollResult(result.event, waitForKey, terminalInvalid)
    }

    /**
     * Returns the server event id, or null with lastPublishStatus explaining why. Any earlier
     * stored send must settle before this one goes out. The payload is then either resent from the
     * stored sealed record with the same event id, or freshly sealed, persisted and sent.
     * Persisting before the network call lets retryPendingPublish resend it after a crash or
     * failure.
     */
    suspend fun publishEncrypted(
        identity: ClipboardSessionIdentity,
        contentType: String,
        payload: ByteArray,
        recipientDeviceIds: List<String>,
        clientEventId: String?,
        richPayload: String?
    ): Long? {
        val createClientEventId = { UUID.randomUUID().toString() }
        // A null or whitespace-only id gets a random UUID; "  abc " becomes "abc".
        val resolvedId = clientEventId?.trim()?.takeIf { it.isNotEmpty() } ?: createClientEventId()
        // Rich text sends use a derived id. publishWithRecovery only drops the rich part for ids
        // ending in "~tb-rich-v1".
        val eventId = if (contentType == "text/plain" && richPayload != null && !richPayload.isBlank()) {
            ApiResponseHelpers.richClientEventId(resolvedId)
        } else {
            resolvedId
        }
        // Set pessimistically before any work, so early returns such as the identity checks below
        // leave a "not ready" message; only a confirmed send clears it.
        lastPublishStatus = ClipboardPublishStatus(
            identity,
            eventId,
            "The encryption key or sign-in session is not ready. Keep a trusted device online and retry; this item remains local. [key_or_session_unavailable]",
            ClipboardHoldReason.SessionUnavailable
        )
        try {
            val resolution = cryptoManager.resolvePublishKey()
            val keyContext = resolution.keyContext
            if (keyContext == null) {
                markTransientFailure(
                    identity,
                    eventId,
                    recipientDeviceIds.toSet(),
                    resolution.holdReason ?: ClipboardHoldReason.SessionUnavailable
                )
                return null
            }
            val keyIdentity = keyContext.identity
            // The key context's identity must still be current and match the caller's epoch,
            // device and account. These returns leave the preset status in place.
            if (!tokenStore.isCurrentIdentity(keyIdentity) || keyIdentity.epoch != identity.epoch) return null
            if (keyIdentity.deviceId != identity.deviceId) return null
            if (keyIdentity.accountId != identity.accountId) return null
            // A stored pending record from a different account or device aborts the send rather
            // than being settled or overwritten.
            val stored = tokenStore.getPendingPublishFor(keyIdentity)
            if (stored != null) {
                if (stored.accountId != keyIdentity.accountId) return null
                if (stored.deviceId != keyIdentity.deviceId) return null
            }
            var previousAttempt: ClipboardPublishAttempt? = null
            // The helper gets lambdas that read the stored pending id, check the session, retry
            // the stored send (remembering the last attempt in previousAttempt) and clear a record
            // by id. When it reports not settled, this send is refused so the earlier one is never
            // lost.
            val settled = ApiResponseHelpers.publishPendingClientEvent(
                eventId,
                { tokenStore.getPendingPublishFor(keyIdentity)?.clientEventId },
                { tokenStore.isCurrentIdentity(keyIdentity) },
                { retryPendingPublish(it, keyIdentity).also { previousAttempt = it } },
                { tokenStore.clearPendingPublishIfId(it, keyIdentity) }
            )
            if (!settled) {
                val previous = previousAttempt
                // The message ends with the earlier retry's failure text when there was one. Its
                // "[previous_publish_unconfirmed]" tag is what
                // ClipboardPublishStatus.previousSendUnconfirmed detects.
                val previousMessage = if (previous != null) ApiResponseHelpers.publishFailureMessage(previous) else null
                val message = "The previous clipboard send is not yet confirmed. Retry after reconnecting; it has not been discarded. [previous_publish_unconfirmed] " +
                    (previousMessage ?: "")
                lastPublishStatus = ClipboardPublishStatus(keyIdentity, eventId, message, previous?.holdReason, null)
                return null
            }
            val request: ClipboardPublishRequest
            // A record still present after settling must describe this same send: encrypted, same
            // account, device, event id, content type and recipient set, compared as sets so order
            // does not matter. Any mismatch returns null.
            val existing = tokenStore.getPendingPublishFor(keyIdentity)
            if (existing != null) {
                if (!existing.encrypted || existing.accountId != keyContext.accountId) return null
                if (existing.deviceId != keyIdentity.deviceId || existing.clientEventId != eventId) return null
                if (existing.contentType != contentType) return null
                if (existing.recipients != recipientDeviceIds.toSet()) return null
                // Because existing is encrypted, sealPendingPublish returns it unchanged when
                // keyVersion > 0 and null otherwise, which is reported as a transient failure.
                val sealed = sealPendingPublish(keyIdentity, existing, keyContext)
                if (sealed == null) {
                    markTransientFailure(
                        keyIdentity,
                        eventId,
                        recipientDeviceIds.toSet(),
                        resolution.holdReason ?: ClipboardHoldReason.SessionUnavailable
                    )
                    return null
                }
                // The request is rebuilt from the stored sealed record, so on this path the
                // payload and richPayload arguments are not used and the same ciphertext is
                // resent.
                request = ClipboardPublishRequest(
                    originDeviceId = sealed.deviceId,
                    contentType = sealed.contentType,
                    text = sealed.text,
                    payloadBase64 = sealed.payloadBase64,
                    encrypted = true,
                    clientEventId = sealed.clientEventId,
                    keyVersion = sealed.keyVersion,
                    recipientDeviceIds = sealed.recipients.toList()
                )
            } else {
                val candidateKey = keyContext.accountKey
                // A fresh seal needs no hold reason, E2E enabled, a positive key version and a
                // 32-byte account key. Any miss is a transient failure, defaulting to
                // AccountKeyUnavailable.
                if (resolution.holdReason != null || !keyContext.e2eEnabled || keyContext.keyVersion <= 0 ||
                    candidateKey == null || candidateKey.size != 32
                ) {
                    markTransientFailure(
                        keyIdentity,
                        eventId,
                        recipientDeviceIds.toSet(),
                        resolution.holdReason ?: ClipboardHoldReason.AccountKeyUnavailable
                    )
                    return null
                }
                val key = keyContext.accountKey
                if (key == null) {
                    markTransientFailure(keyIdentity, eventId, recipientDeviceIds.toSet(), ClipboardHoldReason.AccountKeyUnavailable)
                    return null
                }
                // The seal is given the account id, event id, content type and device id along
                // with the key. The rich part uses a different context label than the main
                // payload.
                val sealedPayload = ClipboardEnvelope.sealClipboard(
                    payload, key, keyContext.accountId, eventId, contentType, keyIdentity.deviceId, "account-clipboard-sync-v1"
                )
                val sealedRich = if (contentType == "text/plain" && richPayload != null && !richPayload.isBlank()) {
                    ClipboardEnvelope.sealClipboard(
                        richPayload.toByteArray(Charsets.UTF_8), key, keyContext.accountId, eventId, contentType,
                        keyIdentity.deviceId, "account-clipboard-rich-v1"
                    )
                } else {
                    null
                }
                // Field mapping: for text/plain the sealed text goes in text and any sealed rich
                // part in payloadBase64. For image/png the sealed bytes go in payloadBase64 and
                // text is null. Any other content type leaves both fields null.
                val text = if (contentType == "text/plain") Base64.getEncoder().encodeToString(sealedPayload) else null
                val payloadBase64 = if (contentType == "image/png") {
                    Base64.getEncoder().encodeToString(sealedPayload)
                } else if (sealedRich != null) {
                    Base64.getEncoder().encodeToString(sealedRich)
                } else {
                    null
                }
                request = ClipboardPublishRequest(
                    originDeviceId = keyIdentity.deviceId,
                    contentType = contentType,
                    text = text,
                    payloadBase64 = payloadBase64,
                    encrypted = true,
                    clientEventId = eventId,
                    keyVersion = keyContext.keyVersion,
                    recipientDeviceIds = recipientDeviceIds
                )
                // Stored before sending so a failed or unconfirmed send can be retried. If storing
                // fails, nothing is sent and the preset status stays.
                val persisted = tokenStore.storePendingPublish(
                    keyIdentity,
                    PendingClipboardPublish(
                        keyContext.accountId,
                        keyIdentity.deviceId,
                        eventId,
                        contentType,
                        request.text,
                        request.payloadBase64,
                        true,
                        keyContext.keyVersion,
                        recipientDeviceIds.toSet(),
                        keyIdentity.relayUrl
                    )
                )
                if (!persisted) return null
            }
            if (!tokenStore.isCurrentIdentity(keyIdentity)) return null
            // Only encrypted requests with a positive key version go to the network; anything else
            // falls through to a transient failure below.
            if (request.encrypted == true && (request.keyVersion ?: 0) > 0) {
                stallReported.set(false)
                // Null here means the session changed, or a rejected rich payload could not be
                // downgraded and persisted.
                val response = publishWithRecovery(keyIdentity, request) ?: return null
                if (!tokenStore.isCurrentIdentity(keyIdentity)) return null
                val attempt = ApiResponseHelpers.toPublishOutcome(response)
                // A TerminalDisabled outcome deletes the stored record so it is not retried. Other
                // outcomes, including success, keep it until acknowledgeDelivery or a later settle
                // clears it.
                if (attempt.disposition == PublishDisposition.TerminalDisabled) {
                    tokenStore.clearPendingPublishIfId(eventId, keyIdentity)
                }
                // A returned event id clears the status; otherwise the helper's failure message,
                // hold reason and reason code are recorded.
                lastPublishStatus = if (attempt.eventId != null) {
                    null
                } else {
                    ClipboardPublishStatus(keyIdentity, eventId, ApiResponseHelpers.publishFailureMessage(attempt), attempt.holdReason, attempt.reasonCode)
                }
                return attempt.eventId
            }
            markTransientFailure(
                keyIdentity,
                eventId,
                recipientDeviceIds.toSet(),
                resolution.holdReason ?: ClipboardHoldReason.SessionUnavailable
            )
            return null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception records a generic status under the caller's identity, without a
            // hold reason, and emits a stall event.
            lastPublishStatus = ClipboardPublishStatus(
                identity,
                eventId,
                "Clipboard sending could not be confirmed. Check the connection and encryption-key availability, then retry. [publish_unconfirmed]"
            )
            Analytics.capture("sync_stalled", mapOf("cause" to "clipboard_publish_unconfirmed"))
            return null
        }
    }

    /**
     * Polls recent history up to attempts times, intervalMs apart, marking a recipient Delivered
     * once an apply record with this eventId and its device id appears. It stops early when every
     * recipient is delivered. The whole loop is capped at 15 seconds, and on timeout any recipient
     * not yet delivered becomes Unconfirmed. If the attempts run out first, those recipients stay
     * Pending. With attempts = 0 the loop does nothing and all recipients stay Pending.
     */
    suspend fun awaitDelivery(
        identity: ClipboardSessionIdentity,
        eventId: Long,
        recipientDeviceIds: List<String>,
        attempts: Int,
        intervalMs: Long
    ): ClipboardDeliveryVerification {
        // Kept outside the timeout block so the timeout path sees the progress already made; the
        // map only upgrades states, so a Delivered recipient stays Delivered.
        var deliveries: List<ClipboardRecipientDelivery> = recipientDeviceIds.map {
            ClipboardRecipientDelivery(it, DeliveryStatus.Pending, null, null)
        }
        val status = withTimeoutOrNull(15_000L) {
            repeat(attempts) { attempt ->
                val history = fetchRecentEvents(identity, 10, false)
                deliveries = deliveries.map { delivery ->
                    if (history.applies.any { it.eventId == eventId && it.receiverDeviceId == delivery.deviceId }) {
                        delivery.copy(state = DeliveryStatus.Delivered)
                    } else {
                        delivery
                    }
                }
                if (deliveries.all { it.state == DeliveryStatus.Delivered }) {
                    return@withTimeoutOrNull ClipboardDeliveryVerification(ApiResponseHelpers.aggregateDeliveryState(deliveries), deliveries)
                }
                // No delay follows the last attempt. For example, 3 attempts at 1000 ms fetch at
                // about 0, 1 and 2 seconds.
                if (attempt < attempts - 1) delay(intervalMs)
            }
            ClipboardDeliveryVerification(ApiResponseHelpers.aggregateDeliveryState(deliveries), deliveries)
        }
        if (status != null) return status
        val settled = deliveries.map {
            if (it.state != DeliveryStatus.Delivered) it.copy(state = DeliveryStatus.Unconfirmed) else it
        }
        return ClipboardDeliveryVerification(ApiResponseHelpers.aggregateDeliveryState(settled), settled)
    }

    /**
     * Per-recipient delivery status of [eventId] (clipboard/{eventId}/delivery-status), asked
     * [attempts] times [intervalMs] apart by DeliveryStatusFetcher. Without a session, or after a
     * session change, every recipient is Unconfirmed.
     */
    suspend fun verifyDelivery(
        eventId: Long,
        recipientDeviceIds: Collection<String>,
        attempts: Int,
        intervalMs: Long
    ): ClipboardDeliveryVerification {
        // Recipients are trimmed, blanks are dropped and duplicates are removed, keeping
        // first-seen order: [" a", "a", ""] becomes ["a"].
        val recipients = recipientDeviceIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        val identity = tokenStore.getIdentity()
        val status = identity?.let {
            DeliveryStatusFetcher(attempts, kotlin.jvm.internal.Ref.ObjectRef(), recipients, this, it, intervalMs, eventId).fetch()
        }
        return status ?: ClipboardDeliveryVerification(
            DeliveryStatus.Unconfirmed,
            recipients.map { ClipboardRecipientDelivery(it, DeliveryStatus.Unconfirmed, null, null) }
        )
    }

    /** A send whose delivery is confirmed is no longer kept for a retry. */
    fun acknowledgeDelivery(clientEventId: String?) = clearPendingClipboard(clientEventId)

    /**
     * A null id does nothing. The stored record is cleared when its id equals the given id or that
     * id's rich-derived form, so the base id of a rich send clears it too. The removal is bound to
     * the current identity and is conditional on the id.
     */
    fun clearPendingClipboard(clientEventId: String?) {
        if (clientEventId != null) {
            val pending = tokenStore.getPendingClipboardPublish() ?: return
            val pendingId = pending.clientEventId
            if (pendingId == clientEventId || pendingId == ApiResponseHelpers.richClientEventId(clientEventId)) {
                tokenStore.getIdentity()?.let { tokenStore.clearPendingPublishIfId(pendingId, it) }
            }
        }
    }

    /**
     * A zero or negative timeout returns false at once. Otherwise the poll runs under
     * tokenStore.runSerialized with the given or current identity. The result is true only if
     * fetchLatestClipboard returned a result within the timeout. An HTTP error from the poll
     * propagates rather than becoming false.
     */
    suspend fun awaitEvent(timeoutMillis: Long, identity: ClipboardSessionIdentity?): Boolean {
        if (timeoutMillis <= 0L) return false
        return tokenStore.runSerialized<Boolean> {
            val current = identity ?: tokenStore.getIdentity() ?: return@runSerialized false
            withTimeoutOrNull(timeoutMillis) { fetchLatestClipboard(current, null) } != null
        } ?: false
    }

    /**
     * Returns an already sealed record (positive key version) unchanged. Otherwise it seals a
     * plaintext record and persists the sealed copy. Null results from a foreign account or
     * device, an encrypted record with a non-positive version, a missing or foreign key context,
     * or content that does not fit its type. Text/plain must have text and no payloadBase64, and
     * image/png must have payloadBase64 and no text. A malformed base64 image payload throws from
     * the decoder.
     */
    fun sealPendingPublish(
        identity: ClipboardSessionIdentity,
        pending: PendingClipboardPublish,
        keyContext: ClipboardCryptoSession?
    ): PendingClipboardPublish? {
        val text = pending.text
        val payloadBase64 = pending.payloadBase64
        val contentType = pending.contentType
        if (pending.accountId == identity.accountId && pending.deviceId == identity.deviceId) {
            if (pending.encrypted) {
                if (pending.keyVersion > 0) return pending
            } else if (keyContext != null) {
                val keyVersion = keyContext.keyVersion
                if (keyContext.identity == identity && keyContext.e2eEnabled && keyVersion > 0) {
                    val key = keyContext.accountKey
                    if (key != null) {
                        val plain = if (contentType == "text/plain") {
                            if (payloadBase64 == null && text != null) text.toByteArray(Charsets.UTF_8) else null
                        } else if (contentType == "image/png" && text == null && payloadBase64 != null) {
                            Base64.getDecoder().decode(payloadBase64)
                        } else {
                            null
                        }
                        if (plain != null) {
                            val sealed = try {
                                ClipboardEnvelope.sealClipboard(
                                    plain, key, pending.accountId, pending.clientEventId, pending.contentType,
                                    pending.deviceId, "account-clipboard-sync-v1"
                                )
                            } finally {
                                // Wiped in finally so the plaintext copy is cleared even when
                                // sealing throws.
                                plain.fill(0)
                            }
                            val encoded = try {
                                Base64.getEncoder().encodeToString(sealed)
                            } finally {
                                // The raw sealed bytes are wiped once encoded; only the Base64
                                // string is kept in the record.
                                sealed.fill(0)
                            }
                            val updated = pending.copy(
                                text = if (contentType == "text/plain") encoded else null,
                                payloadBase64 = if (contentType == "image/png") encoded else null,
                                encrypted = true,
                                keyVersion = keyVersion
                            )
                            // Compare-and-set: the sealed copy is stored only if the stored record
                            // still equals the one that was sealed, so a concurrent change wins
                            // and this returns null.
                            return tokenStore.updatePendingPublish(identity) {
                                if (tokenStore.getPendingPublishFor(identity) == pending &&
                                    tokenStore.storePendingPublish(identity, updated)
                                ) {
                                    updated
                                } else {
                                    null
                                }
                            } as PendingClipboardPublish?
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Records the hold reason's user message as the current status and returns a TransientFailure
     * attempt carrying the reason's wire code. Callers return it or null.
     */
    fun markTransientFailure(
        identity: ClipboardSessionIdentity,
        clientEventId: String,
        recipientIds: Set<String>,
        holdReason: ClipboardHoldReason
    ): ClipboardPublishAttempt {
        lastPublishStatus = ClipboardPublishStatus(identity, clientEventId, holdReason.userMessage(), holdReason)
        // Report a stall only once until the next publish attempt resets the flag.
        if (stallReported.compareAndSet(false, true)) {
            Analytics.capture("sync_stalled", mapOf("cause" to holdReason.wire))
        }
        return ClipboardPublishAttempt(
            null,
            PublishDisposition.TransientFailure,
            clientEventId,
            recipientIds,
            holdReason.wire,
            holdReason
        )
    }

    /**
     * The lenient history read for the current or given session; no identity, or a null from
     * runSerialized, gives empty History.
     */
    suspend fun fetchRecentPage(limit: Int = 10, identity: ClipboardSessionIdentity? = null): History =
        tokenStore.runSerialized {
            val current = identity ?: tokenStore.getIdentity() ?: return@runSerialized null
            fetchRecentEvents(current, limit, false)
        } ?: History(emptyList(), emptyList())

    /**
     * The strict variant: a missing identity throws SessionMismatchException, and errors from the
     * strict fetch propagate.
     */
    suspend fun fetchRecentStrict(limit: Int, identity: ClipboardSessionIdentity?): History =
        tokenStore.runSerialized {
            val current = identity ?: tokenStore.getIdentity() ?: return@runSerialized null
            fetchRecentEvents(current, limit, true)
        } ?: throw SessionMismatchException()

    /**
     * Serialized wrapper around reportApplied; a null from runSerialized becomes false.
     */
    suspend fun acknowledgeLocal(
        eventId: Long,
        contentType: String,
        appliedFormat: String?,
        identity: ClipboardSessionIdentity
    ): Boolean = tokenStore.runSerialized {
        reportApplied(eventId, contentType, appliedFormat, identity)
    } ?: false

    /**
     * Serialized wrapper around reportSkipped; a null from runSerialized becomes false.
     */
    suspend fun acknowledgeSeen(eventId: Long, reason: String?, identity: ClipboardSessionIdentity): Boolean =
        tokenStore.runSerialized {
            reportSkipped(identity, eventId, reason)
        } ?: false

    /**
     * Returns true only when the session stays current, the server accepts the ack and
     * tokenStore.acknowledgeClipboard returns true. Other outcomes, including exceptions other
     * than cancellation, give false. replayPendingAcks calls this directly for each matching
     * stored ack.
     */
    suspend fun reportApplied(
        eventId: Long,
        contentType: String,
        appliedFormat: String?,
        identity: ClipboardSessionIdentity
    ): Boolean {
        try {
            if (!tokenStore.isCurrentIdentity(identity)) return false
            val response = api.clipboardApplied(
                ClipboardAppliedRequest(
                    eventId,
                    receiverDeviceId = identity.deviceId,
                    contentType = contentType,
                    appliedFormat = appliedFormat
                ),
                identity
            )
            if (!tokenStore.isCurrentIdentity(identity)) return false
            // The ack is recorded locally only after the server has accepted it. The content type is
            // trimmed to match the stored form.
            if (response.isSuccessful) {
                val ack = PendingClipboardAck(
                    identity.accountId,
                    identity.deviceId,
                    eventId,
                    contentType.trim(),
                    identity.relayUrl,
                    appliedFormat
                )
                return tokenStore.acknowledgeClipboard(identity, ack)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return false
        }
        return false
    }

    suspend fun publishRichBundle(
        bundle: ClipboardBundle,
        recipientDeviceIds: Collection<String>,
        clientEventId: String?
    ): Long? {
        // A bundle with HTML must validate, or IllegalArgumentException is thrown; a bundle
        // without HTML sends plain text only.
        val richPayload = if (bundle.hasHtml()) {
            if (!bundle.isValid()) {
                throw IllegalArgumentException("A validated rich bundle is required.")
            }
            val rich = bundle.copyData()
            // The concatenation is a separate array, so both it and rich are wiped after encoding.
            val prefixed = RichClipboardCodec.prefixBytes + rich
            try {
                Base64.getEncoder().encodeToString(prefixed)
            } finally {
                rich.fill(0)
                prefixed.fill(0)
            }
        } else {
            null
        }
        val bytes = bundle.plainText.toByteArray(Charsets.UTF_8)
        return publishPayload("text/plain", bytes, recipientDeviceIds, clientEventId, richPayload)
    }

    /**
     * Matches the last status by the given id or its rich-derived form, and only while that
     * status's identity is still current; otherwise null.
     */
    fun findPendingEvent(clientEventId: String): ClipboardPublishIssue? {
        val status = lastPublishStatus ?: return null
        if ((status.clientEventId == clientEventId || status.clientEventId == ApiResponseHelpers.richClientEventId(clientEventId)) &&
            tokenStore.isCurrentIdentity(status.identity)
        ) {
            return ClipboardPublishIssue(status.message, status.holdReason, status.previousSendUnconfirmed, status.reasonCode)
        }
        return null
    }

    suspend fun publishPayload(
        contentType: String,
        payload: ByteArray,
        recipientDeviceIds: Collection<String>,
        clientEventId: String?,
        richPayload: String?
    ): Long? {
        // Recipients are trimmed, blanks are dropped, and the list is deduplicated and sorted: ["b
        // ", " a", "b"] becomes ["a", "b"].
        val recipients = recipientDeviceIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct().sorted()
        // An empty payload, no recipients, no session, or the own device among the recipients all
        // return null without touching lastPublishStatus.
        if (payload.isNotEmpty() && recipients.isNotEmpty()) {
            val identity = tokenStore.getIdentity()
            if (identity != null && !recipients.contains(identity.deviceId)) {
                return publishQueue.withLock {
                    publishEncrypted(identity, contentType, payload, recipients, clientEventId, richPayload)
                }
            }
        }
        return null
    }

    /**
     * Sends once and returns the response unless it is a rich-payload rejection. In that case, if
     * the stored record matches the request exactly, it persists a copy without the rich part and
     * resends text only under the same event id. Null results from a session change before or
     * after the first send, or from a fallback that could not be persisted.
     */
    suspend fun publishWithRecovery(
        identity: ClipboardSessionIdentity,
        request: ClipboardPublishRequest
    ): Response<ClipboardPublishResponse>? {
        if (!tokenStore.isCurrentIdentity(identity)) return null
        val response = api.clipboardPublish(request)
        if (tokenStore.isCurrentIdentity(identity)) {
            val code = response.code()
            // Relays that reject the rich payload get a retry without it.
            val canDropRichPayload = setOf(400, 413, 415, 422).contains(code) &&
                request.contentType == "text/plain" &&
                request.encrypted == true &&
                (request.keyVersion ?: 0) > 0 &&
                !request.text.isNullOrBlank() &&
                !request.payloadBase64.isNullOrBlank() &&
                request.clientEventId?.endsWith("~tb-rich-v1") == true
            if (!canDropRichPayload) return response
            val pending = tokenStore.getPendingPublishFor(identity)
            if (pending != null &&
                pending.clientEventId == request.clientEventId &&
                pending.text == request.text &&
                pending.payloadBase64 == request.payloadBase64 &&
                pending.recipients == request.recipientDeviceIds?.toSet()
            ) {
                // The first reply's error body is unread and is closed before the second request.
                response.errorBody()?.close()
                val pendingId = pending.clientEventId
                val expectedRichPayloadBase64 = request.payloadBase64!!
                var persistedFallback = false
                // Under the store's lock, the write happens only if the session is unchanged and
                // the stored record still holds the rejected rich payload, so a concurrent update
                // is not overwritten. commit() reports whether the write succeeded.
                synchronized(tokenStore.lock) {
                    if (tokenStore.currentAuth() == identity) {
                        val current = tokenStore.getPendingClipboardPublish()
                        if (current != null &&
                            current.clientEventId == pendingId &&
                            current.contentType == "text/plain" &&
                            current.payloadBase64 == expectedRichPayloadBase64 &&
                            current.encrypted &&
                            current.keyVersion > 0 &&
                            current.relayUrl == identity.relayUrl
                        ) {
                            val editor = tokenStore.getPrefs().edit()
                            persistedFallback = SessionStore.putPendingClipboardPublish(
                                editor,
                                current.copy(payloadBase64 = null)
                            ).commit()
                        }
                    }
                }
                // The retry is sent only after the downgraded record is stored, so a later retry
                // of the stored record matches what was sent.
                if (persistedFallback && tokenStore.isCurrentIdentity(identity)) {
                    return api.clipboardPublish(request.copy(payloadBase64 = null))
                }
            }
        }
        return null
    }

    /**
     * Entries are "account|device|eventId|contentType|base64(relayUrl)" with an optional sixth "rich" or
     * "plain" field. Malformed entries, a non-positive id, a blank content type, or a relay URL that is
     * not already normalized are skipped. Any other format value becomes null.
     */
    suspend fun replayPendingAcks(identity: ClipboardSessionIdentity) {
        val stored = tokenStore.getPrefs().getStringSet("pending_clipboard_acks", emptySet()) ?: emptySet()
        val acks = ArrayList<PendingClipboardAck>()
        for (entry in stored) {
            // With limit 6, a sixth field keeps any further '|', so "rich|x" is a whole format
            // value and becomes null.
            val parts = entry.split('|', limit = 6)
            var ack: PendingClipboardAck? = null
            if ((parts.size == 5 || parts.size == 6) && parts[0].isNotBlank() && parts[1].isNotBlank()) {
                val eventId = parts[2].toLongOrNull()
                if (eventId != null) {
                    val contentType = parts[3].trim()
                    // Invalid base64 in the relay field makes the entry skipped rather than
                    // failing the replay.
                    val relayUrl = runCatching {
                        String(Base64.getDecoder().decode(parts[4]), Charsets.UTF_8)
                    }.getOrNull()
                    if (relayUrl != null && eventId > 0L && contentType.isNotEmpty() &&
                        relayUrl.canonicalOrigin() == relayUrl && relayUrl.isNotEmpty()
                    ) {
                        val format = parts.getOrNull(5)
                        val appliedFormat = if (format != null && (format == "rich" || format == "plain")) format else null
                        ack = PendingClipboardAck(parts[0], parts[1], eventId, contentType, relayUrl, appliedFormat)
                    }
                }
            }
            if (ack != null) acks.add(ack)
        }
        // Stops as soon as the session changes. Acks for another account, device or relay are left
        // alone, and this loop removes no stored entries itself.
        for (ack in acks) {
            if (!tokenStore.isCurrentIdentity(identity)) return
            if (ack.accountId == identity.accountId && ack.deviceId == identity.deviceId && ack.relayUrl == identity.relayUrl) {
                reportApplied(ack.eventId, ack.contentType, ack.appliedFormat, identity)
            }
        }
    }

    /**
     * Resends the stored pending record for this identity. A missing record, a foreign account or
     * device, no recipients, a different id or a session change gives a bare TransientFailure. A
     * null clientEventId matches any stored record, because && binds tighter than ||.
     */
    suspend fun retryPendingPublish(clientEventId: String?, identity: ClipboardSessionIdentity): ClipboardPublishAttempt {
        val pending = tokenStore.getPendingPublishFor(identity)
            ?: return ClipboardPublishAttempt(null, PublishDisposition.TransientFailure)
        var record: PendingClipboardPublish = pending
        if (record.accountId != identity.accountId ||
            record.deviceId != identity.deviceId ||
            record.recipients.isEmpty() ||
            clientEventId != null && clientEventId != record.clientEventId
        ) {
            return ClipboardPublishAttempt(null, PublishDisposition.TransientFailure)
        }
        if (!tokenStore.isCurrentIdentity(identity)) {
            return ClipboardPublishAttempt(null, PublishDisposition.TransientFailure)
        }
        // Records bound to a different relay, and unencrypted or unversioned records, are deleted
        // rather than retried. They come back with a reason code and no recipients.
        if (record.relayUrl != identity.relayUrl) {
            tokenStore.clearPendingPublishIfId(record.clientEventId, identity)
            return ClipboardPublishAttempt(
                null, PublishDisposition.TransientFailure, record.clientEventId, emptySet(),
                "legacy_relay_binding_missing", null, null, true
            )
        }
        if (!record.encrypted || record.keyVersion <= 0) {
            tokenStore.clearPendingPublishIfId(record.clientEventId, identity)
            return ClipboardPublishAttempt(
                null, PublishDisposition.TransientFailure, record.clientEventId, emptySet(),
                "legacy_plaintext_blocked", null, null, true
            )
        }
        try {
            if (!(record.encrypted && record.keyVersion > 0)) {
                val resolution = cryptoManager.resolvePublishKey()
                val sealed = sealPendingPublish(identity, record, resolution.keyContext)
                    ?: return markTransientFailure(
                        identity,
                        record.clientEventId,
                        record.recipients,
                        resolution.holdReason ?: ClipboardHoldReason.SessionUnavailable
                    )
                record = sealed
            }
            if (!tokenStore.isCurrentIdentity(identity)) {
                return ClipboardPublishAttempt(null, PublishDisposition.TransientFailure)
            }
            // Cleared so a stall in this resend can be reported again.
            stallReported.set(false)
            val response = publishWithRecovery(identity, ApiResponseHelpers.toPublishRequest(record))
                ?: return ClipboardPublishAttempt(null, PublishDisposition.TransientFailure)
            if (!tokenStore.isCurrentIdentity(identity)) {
                return ClipboardPublishAttempt(null, PublishDisposition.TransientFailure)
            }
            // The outcome is tagged with the record's id and recipients so callers can tell which
            // send it refers to.
            val attempt = ApiResponseHelpers.toPublishOutcome(response).copy(
                clientEventId = record.clientEventId,
                recipientDeviceIds = record.recipients
            )
            // A TerminalDisabled outcome deletes the record; other outcomes keep it for a later
            // retry.
            if (attempt.disposition == PublishDisposition.TerminalDisabled) {
                tokenStore.clearPendingPublishIfId(record.clientEventId, identity)
            }
            return attempt
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ClipboardPublishAttempt(null, PublishDisposition.TransientFailure)
        }
    }

    /**
     * Returns Failed for each recipient when the event id is not positive or no recipient remains
     * after trimming, which gives an empty list if none remain. Otherwise it waits for delivery
     * under tokenStore.runSerialized; no session, or a null result, yields Unconfirmed for all.
     */
    suspend fun publishAndAwaitAcks(
        eventId: Long,
        recipientDeviceIds: Collection<String>,
        attempts: Int,
        intervalMs: Long
    ): ClipboardDeliveryVerification {
        val recipients = recipientDeviceIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (eventId <= 0L || recipients.isEmpty()) {
            return ClipboardDeliveryVerification(
                DeliveryStatus.Failed,
                recipients.map { ClipboardRecipientDelivery(it, DeliveryStatus.Failed, null, null) }
            )
        }
        // Attempts are clamped to 1..24 and the interval to 0..1000 ms; 50 attempts at 5000 ms
        // become 24 at 1000 ms. Those 24 attempts need about 23 seconds of delays, so
        // awaitDelivery's 15-second cap ends the wait first and marks unconfirmed recipients
        // Unconfirmed.
        val boundedAttempts = attempts.coerceIn(1, 24)
        val boundedInterval = intervalMs.coerceIn(0L, 1000L)
        val status = tokenStore.runSerialized {
            val identity = tokenStore.getIdentity() ?: return@runSerialized null
            awaitDelivery(identity, eventId, recipients, boundedAttempts, boundedInterval)
        }
        return status ?: ClipboardDeliveryVerification(
            DeliveryStatus.Unconfirmed,
            recipients.map { ClipboardRecipientDelivery(it, DeliveryStatus.Unconfirmed, null, null) }
        )
    }
}

/**
 * The last publish problem of ClipboardRepository, for findPendingEvent: the event it belongs
 * to, the message shown and why it is held.
 */
data class ClipboardPublishStatus(
    val identity: ClipboardSessionIdentity,
    val clientEventId: String,
    val message: String,
    val holdReason: ClipboardHoldReason? = null,
    val reasonCode: String? = null,
) {
    /** Set when an earlier send blocked this one. */
    val previousSendUnconfirmed: Boolean
        get() = message.contains("[previous_publish_unconfirmed]")
}
