/*
 * Checks the relay's record of this account's contact key set against local key custody, decides
 * whether this device is the account's only active one, and pages through incoming or outgoing
 * contact clipboard offers. Each network-backed method checks the session identity again after its
 * suspending calls, so results that arrive after the session has changed are not used. Failed
 * offer syncs go through publishSession, which stores the last identity for each direction under
 * lock and updates a scope tag only when that identity changes. A fully successful sync clears
 * that entry, so the next failure for the same identity is tagged again.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.ContactClipboardOfferPageResponse
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import com.pritabex.app.data.model.formatRelayUtcTimestamp
import app.clipboard.ClipboardKeySetStore
import contactkeys.ContactPublicKeyCrypto
import app.clipboard.ContactTrustStore
import contactkeys.CustodyState
import contactkeys.KeySetLoadResult
import io.sentry.k4_2
import keymapping.toPublicKeySet
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Provider
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import session.DeviceIdentity
import app.clipboard3.SessionStore

class AccountSessionRepository(
    private val api: PritaBexApi,
    private val sessionStore: SessionStore,
    private val keyStore: ClipboardKeySetStore,
    private val trustStore: ContactTrustStore,
    private val localKeyProvider: Provider<ContactPublicKeyProof?>,
    private val relayKeyProvider: Provider<RelayLocalKeyBinding?>,
    private val pendingRequests: LinkedHashMap<DeviceIdentity, PendingRequest>,
    private val cachedState: AtomicReference<AccountClipboardState?>,
    private val syncing: AtomicBoolean,
    private val lastError: AtomicReference<String?>,
    private val auditLogger: ShareImportLock,
    private val lock: Any,
) {
    /**
     * Keyed by direction (true means incoming); holds the identity whose sync failure was last
     * published, and is read and written only inside synchronized(lock).
     */
    private val latestSessions = LinkedHashMap<Boolean, DeviceIdentity?>()

    fun publishSession(incoming: Boolean, identity: DeviceIdentity, failure: SyncFailure) {
        // Session-change failures are not published, because they reflect a switched session
        // rather than a failed sync.
        if (
            failure.code == "session_changed" ||
            failure.code == "session_unavailable"
        ) return
        val changed = synchronized(lock) {
            if (latestSessions[incoming] == identity) false
            else {
                latestSessions[incoming] = identity
                true
            }
        }
        if (changed) {
            // runCatching stops any exception from the tag update escaping this method; the update
            // has already been skipped when the identity was unchanged.
            runCatching {
                k4_2.j { scope -> scope.setTag("contact_clipboard_offers", if (incoming) "incoming" else "outgoing") }
            }
        }
    }

    suspend fun checkKeySetState(identity: DeviceIdentity): KeySetRecord? {
        sessionStore.requireIdentity(identity)
        val response = api.getContactClipboardOwnKeySet(true, identity)
        // The session can change while the request is suspended, so requireIdentity is called
        // again before the response is read.
        sessionStore.requireIdentity(identity)
        if (response.code() == 404) {
            val proof = response.errorBody()?.use { body ->
                val source = body.source()
                // Okio buffers at most 1025 bytes here. A buffer larger than 1024 means the body
                // is too long to inspect, so it is not treated as proof. For example, a 2000-byte
                // body buffers 1025 bytes, proof is false, and the method errors instead of
                // returning null.
                source.request(1025)
                source.buffer.size <= 1024 &&
                    ApiResponseHelpers.isNotFoundNonRetryable(source.buffer.readUtf8())
            } ?: false
            if (proof) return null
            error("File security could not be verified. Existing keys were preserved.")
        }
        if (!response.isSuccessful) {
            error("File security could not be verified. Existing keys were preserved.")
        }
        val body = checkNotNull(response.body())
        if (body.state !in setOf("current", "rekey_required")) error("File security needs review.")
        val domain = ContactPublicKeyCrypto.normalizeRelayDomain(sessionStore.serverUrl ?: "")
        val keySet = body.toPublicKeySet()
        // The key set must belong to the relay this session talks to; a mismatch stops the check
        // before any local custody is loaded.
        if (keySet.relayDomain != domain) error("Check failed.")
        // This flag is stored in the returned record. It becomes true only when no usable local
        // key set exists and the relay reports that an orphan rekey is available now.
        val missingNeedsReset = if (body.state == "current") {
            val load = keyStore.loadKeySet(domain, keySet.participantId)
            val localPresent = load.status == CustodyState.Ready ||
                load.status == CustodyState.RepairPrepared
            val matches = localPresent &&
                load.keySet?.publicKeySet?.hash()?.contentEquals(keySet.hash()) == true
            // A matching key set still in RepairPrepared state produces a record with the flag set
            // to false, so the caller can finish the repair.
            if (load.status == CustodyState.RepairPrepared && matches) false
            // A matching key set that is already ready needs no new record.
            else if (matches) return null
            else if (body.orphanRekeyAvailable == true) true
            else {
                // With no rekey available, a formatted wait time is shown as an ApprovalException;
                // without a time, nothing is returned.
                val ready = formatRelayUtcTimestamp(body.orphanRekeyAvailableAtUtc)
                if (ready != null) {
                    throw ApprovalException("New contact keys can be set up after $ready.")
                }
                return null
            }
        } else {
            val participantId = keySet.participantId
            val hash = keySet.hash()
            val pairedRelay = keyStore.keyRegistry?.getPairedRelay(domain)
            // The retired-key check, pairing check and load all run under custodyLock, so a key
            // retired or re-paired at the same moment is not loaded. When either check fails, the
            // result is treated as Unavailable.
            val load = synchronized(ClipboardKeySetStore.custodyLock) {
                if (
                    !ClipboardKeySetStore.retiredCustodyKeys.contains(
                        keyStore.storagePrefix + ClipboardKeySetStore.custodyKey(domain, participantId)
                    ) && keyStore.isPairingCurrent(domain, participantId, pairedRelay)
                ) {
                    keyStore.custodyFor(domain, participantId).loadMatching(hash)
                } else {
                    KeySetLoadResult(CustodyState.Unavailable, null, null)
                }
            }
            // For rekey_required, only a Ready load that matches the relay's hash counts as
            // present; anything else falls into the same orphan-rekey rules as the current state.
            val present = load.status == CustodyState.Ready && load.keySet != null
            if (!present) {
                if (body.orphanRekeyAvailable == true) true
                else {
                    val ready = formatRelayUtcTimestamp(body.orphanRekeyAvailableAtUtc)
                    if (ready != null) {
                        throw ApprovalException("New contact keys can be set up after $ready.")
                    }
                    return null
                }
            } else false
        }
        return KeySetRecord(
            identity,
            keySet.participantId,
            body.directoryRevision,
            body.grantEpoch,
            body.keySetHash,
            body.state,
            missingNeedsReset,
        )
    }

    /**
     * Returns false whenever the answer is uncertain: a stale identity, a missing device key, a
     * session id that differs from the device id, or a request or response failure.
     */
    suspend fun isOnlyActiveDevice(identity: DeviceIdentity): Boolean {
        if (!sessionStore.isCurrentIdentity(identity)) return false
        val session = sessionStore.authState
        val deviceKey = session.deviceKey
        if (deviceKey.isNullOrBlank() || session.sessionId != identity.deviceId) {
            return false
        }
        val response = try {
            api.getMyDevices(session = session)
        } catch (cause: CancellationException) {
            throw cause
        } catch (ignored: Exception) {
            return false
        }
        if (!response.isSuccessful) {
            response.errorBody()?.close()
            return false
        }
        if (!sessionStore.isCurrentIdentity(identity)) return false
        val devices = response.body()?.devices.orEmpty().filterNot {
            it.isRevoked || it.isServerAgent
        }
        // Revoked and server-agent devices are ignored. For example, this device plus a revoked
        // one gives true; this device plus another active one gives false; an empty list gives
        // false.
        return devices.isNotEmpty() && devices.all { it.deviceId == identity.deviceId }
    }

    suspend fun collectOffers(
        incoming: Boolean,
        limit: Int,
    ): SyncCallback {
        val identity = sessionStore.identity ?: return SyncFailure(
            "session_unavailable",
            null,
            false,
        )
        val offers = ArrayList<ContactClipboardOfferResponse>()
        // Holds every cursor already followed, so a cursor the server repeats ends the sync as
        // invalid_response instead of looping forever.
        val cursors = LinkedHashSet<String>()
        var cursor: String? = null
        currentCoroutineContext().ensureActive()
        if (!sessionStore.isCurrentIdentity(identity)) {
            return SyncFailure("session_changed", null, false)
        }
        // The outgoing listing takes only the cursor, so limit affects incoming pages alone.
        var result = executeRequest {
            if (incoming) {
                api.listIncomingContactClipboardOffers(limit, cursor)
            } else {
                api.listOutgoingContactClipboardOffers(cursor)
            }
        }
        while (true) {
            currentCoroutineContext().ensureActive()
            if (!sessionStore.isCurrentIdentity(identity)) {
                return SyncFailure("session_changed", null, false)
            }
            // Any failure from executeRequest is published for this direction and returned at
            // once, which drops offers gathered from earlier pages.
            val page = when (result) {
                is SyncSuccess -> result.value as ContactClipboardOfferPageResponse
                is SyncFailure -> {
                    publishSession(incoming, identity, result)
                    return result
                }
            }
            val items = page.items ?: return SyncFailure(
                "invalid_response", null, false,
            ).also { publishSession(incoming, identity, it) }
            offers.addAll(items)
            // A null cursor ends paging. For example, cursors "a", "b", then null give three
            // requests with their items joined in order.
            val next = page.nextCursor
                ?: break
            if (
                next.isBlank() ||
                !cursors.add(next)
            ) return SyncFailure(
                "invalid_response",
                null, false
            ).also { publishSession(incoming, identity, it) }
            cursor = next
            currentCoroutineContext().ensureActive()
            // The identity is checked again before each further page, so one sync never mixes
            // pages from two sessions.
            if (!sessionStore.isCurrentIdentity(identity)) {
                return SyncFailure("session_changed", null, false)
            }
            result = executeRequest {
                if (incoming) {
                    api.listIncomingContactClipboardOffers(limit, cursor)
                } else {
                    api.listOutgoingContactClipboardOffers(cursor)
                }
            }
        }
        // After a full sync the failure marker for this direction is cleared, but only if it still
        // names this identity, so a later failure is published again.
        synchronized(lock) { if (latestSessions[incoming] == identity) latestSessions.remove(incoming) }
        // The combined result has a null next cursor because every page has already been read.
        return SyncSuccess(ContactClipboardOfferPageResponse(offers, null))
    }

}
