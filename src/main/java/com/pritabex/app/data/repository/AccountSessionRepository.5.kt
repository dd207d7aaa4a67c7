/*
 * Coordinates this device's contact clipboard key set between the local key store and the relay,
 * using an API client, session, key and trust stores and other state supplied through the
 * constructor. resolveOwnKeySet reads the relay's copy first. When that copy is current, it
 * accepts a local key set only if the local hash matches the relay's. When the relay answers 404,
 * it loads local keys and publishes them with a PUT, re-fetching once on conflict. The session
 * identity is rechecked after each relay request, so a session switch mid-flow ends in
 * session_changed rather than continuing for another account.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.api.PritaBexApi
import app.clipboard.ClipboardKeySetStore
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import app.clipboard.ContactTrustStore
import app.clipboard.CryptoHelpers
import app.clipboard.CustodyState
import com.pritabex.app.data.model.ContactClipboardKeySetPutRequest
import com.pritabex.app.data.model.DeviceIdentity
import app.clipboard3.SessionStore
import java.util.Base64
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Provider
import mapping.toPublicKeySet

class AccountSessionRepository(
    private val api: PritaBexApi,
    private val sessionStore: SessionStore,
    private val keyStore: ClipboardKeySetStore,
    private val trustStore: ContactTrustStore,
    private val localKeyProvider: Provider<LocalKeyManager>,
    private val relayKeyProvider: Provider<RelayKeyManager>,
    private val pendingRequests: LinkedHashMap<String, ByteArray>,
    private val cachedState: AtomicReference<CachedInbox?>,
    private val syncing: AtomicBoolean,
    private val auditLogger: AuditLogger,
    private val lock: Any,
) {
    /**
     * Resolves this device's own contact clipboard key set against the relay, publishing the
     * locally held one when the relay has none yet.
     */
    private suspend fun resolveOwnKeySet(
        identity: DeviceIdentity,
        participantId: String,
        allowBootstrap: Boolean,
    ): AccountResult<ContactClipboardLocalKeySet> {
        if (!sessionStore.isCurrentIdentity(identity)) return ErrorResult("session_changed", null, false)
        // An unset server URL is normalized as an empty string. If normalization throws, the flow
        // stops with invalid_relay before any request. The normalized origin is compared against
        // every key set checked below.
        val relayDomain = runCatching { CryptoHelpers.normalizeOrigin(sessionStore.getServerUrl() ?: "") }
            .getOrElse { return ErrorResult("invalid_relay", null, false) }
        val remoteResponse = try {
            api.getContactClipboardOwnKeySet()
        } catch (e: Exception) {
            // Coroutine cancellation must propagate, so it is rethrown instead of reported. Any
            // other failure becomes network_unavailable, the only error in this method built with
            // a true third argument.
            return if (e is CancellationException) throw e else ErrorResult("network_unavailable", null, true)
        }
        if (!sessionStore.isCurrentIdentity(identity)) return ErrorResult("session_changed", null, false)
        if (remoteResponse.isSuccessful) {
            val remoteResponseBody = remoteResponse.body()
            // A missing body also fails this check, because its state is null rather than
            // "current". A successful response without a body is therefore treated as needing
            // manual approval.
            if (remoteResponseBody?.state != "current") {
                return ErrorResult("manual_e2e_account_key_approval_required", null, false)
            }
            val remote = runCatching { remoteResponseBody.toPublicKeySet() }.getOrElse { return ErrorResult("invalid_keyset", null, false) }
            // The relay's set must belong to the same normalized origin and participant; otherwise
            // local keys are never consulted.
            if (remote.relayDomain != relayDomain || remote.participantId != participantId) {
                return ErrorResult("local_keyset_mismatch", null, false)
            }
            val approvalRequired = remoteResponseBody.custody == "approval_required"
            // Local keys are refreshed against the remote hash, with a flag saying whether the
            // relay marked custody as approval_required.
            val loaded = refreshLocalKeys(identity, relayDomain, participantId, remote.hash(), approvalRequired)
            // A local set is returned only when its custody is Ready, validatePrivateKeyBinding
            // does not throw, and its public hash equals the relay's byte for byte. Any failed
            // check falls through to manual approval.
            loaded.keySet?.takeIf { loaded.status == CustodyState.Ready }?.takeIf {
                runCatching { it.validatePrivateKeyBinding() }.isSuccess &&
                    it.publicKeySet.hash().contentEquals(remote.hash())
            }?.let { local -> return SuccessResult(local) }
            return ErrorResult("manual_e2e_account_key_approval_required", null, false)
        }
        // Any unsuccessful code other than 404 goes to mapErrorResponse. A 404 means the relay
        // holds no key set and opens the local publishing path.
        if (remoteResponse.code() != 404) return mapErrorResponse(remoteResponse)
        // Without allowBootstrap, only the account's sole active device publishes from local keys.
        if (!allowBootstrap && !isOnlyActiveDevice(identity)) {
            return ErrorResult("manual_e2e_account_key_approval_required", null, false)
        }
        val activeLoadResult = keyStore.loadActiveKeySet(relayDomain, participantId)
        // The fallback set is tried only when the active one is Missing. Any other non-Ready
        // status from the active load ends in manual approval below.
        val loadedResult = if (activeLoadResult.status == CustodyState.Missing) {
            keyStore.loadFallbackKeySet(relayDomain, participantId)
        } else {
            activeLoadResult
        }
        val loaded = loadedResult.keySet
        if (loadedResult.status != CustodyState.Ready || loaded == null) return ErrorResult("manual_e2e_account_key_approval_required", null, false)
        if (!sessionStore.isCurrentIdentity(identity)) return ErrorResult("session_changed", null, false)
        // The same binding, origin and participant checks as the remote path are applied before
        // anything is uploaded.
        if (
            !runCatching { loaded.validatePrivateKeyBinding() }.isSuccess ||
            loaded.publicKeySet.relayDomain != relayDomain ||
            loaded.publicKeySet.participantId != participantId
        ) {
            return ErrorResult("local_keyset_mismatch", null, false)
        }
        try {
            // Exceptions from publishKeySet are handled like network errors; its result is not
            // otherwise inspected.
            publishKeySet(identity)
        } catch (e: Exception) {
            return if (e is CancellationException) throw e else ErrorResult("network_unavailable", null, true)
        }
        if (!sessionStore.isCurrentIdentity(identity)) return ErrorResult("session_changed", null, false)
        val public = loaded.publicKeySet
        // Keys and signature are sent as URL-safe Base64 without padding, so a 32-byte key becomes
        // 43 characters. expectedGeneration and custodyVersion are fixed at 0 and 1, and
        // acceptReplaceContacts is true.
        val publicPayload = ContactClipboardKeySetPutRequest(
            relayDomain = public.relayDomain,
            participantId = public.participantId,
            keySetId = public.keySetId,
            receivePublicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(public.receivePublicKey),
            signingPublicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(public.signingPublicKey),
            selfSignature = Base64.getUrlEncoder().withoutPadding().encodeToString(public.selfSignature),
            expectedGeneration = 0L,
            custodyVersion = 1L,
            acceptReplaceContacts = true
        )
        val putResponse = try {
            api.putContactClipboardOwnKeySet(publicPayload)
        } catch (e: Exception) {
            return if (e is CancellationException) throw e else ErrorResult("network_unavailable", null, true)
        }
        if (!sessionStore.isCurrentIdentity(identity)) return ErrorResult("session_changed", null, false)
        val putSet = runCatching { putResponse.body()?.toPublicKeySet() }.getOrNull()
        // The PUT counts as accepted only if the relay echoes a current key set with the same
        // origin, participant and hash as the one sent.
        if (putResponse.isSuccessful &&
            putResponse.body()?.state == "current" &&
            putSet?.participantId == participantId &&
            putSet.relayDomain == relayDomain &&
            putSet.hash().contentEquals(public.hash())
        ) {
            // Own device grants are synced only after such a confirmed publish.
            syncOwnDeviceGrants()
            return SuccessResult(loaded)
        }
        // On 409 the relay's current set is fetched again, and local keys are refreshed against
        // that copy instead of the one just sent.
        if (putResponse.code() == 409) {
            val refetched = try {
                api.getContactClipboardOwnKeySet()
            } catch (e: Exception) {
                // Unlike the other requests, a failed fetch here yields null and ends as
                // local_keyset_mismatch rather than network_unavailable.
                if (e is CancellationException) throw e
                null
            }
            if (!sessionStore.isCurrentIdentity(identity)) return ErrorResult("session_changed", null, false)
            if (refetched == null || !refetched.isSuccessful) return ErrorResult("local_keyset_mismatch", null, false)
            val remoteData = refetched.body()
            val remote = runCatching { remoteData?.toPublicKeySet() }.getOrNull()
            if (
                remoteData?.state != "current" ||
                remote == null ||
                remote.relayDomain != relayDomain ||
                remote.participantId != participantId
            ) {
                return ErrorResult("local_keyset_mismatch", null, false)
            }
            val approvalRequired = remoteData.custody == "approval_required"
            // Success here needs Ready custody and a local public hash equal to the re-fetched
            // relay hash.
            val retryLoaded = refreshLocalKeys(identity, relayDomain, participantId, remote.hash(), approvalRequired)
            retryLoaded.keySet?.takeIf { retryLoaded.status == CustodyState.Ready }
                ?.takeIf { it.publicKeySet.hash().contentEquals(remote.hash()) }
                ?.let { local -> return SuccessResult(local) }
            return ErrorResult("manual_e2e_account_key_approval_required", null, false)
        }
        // Any other PUT outcome, including a successful code whose echoed set differs, is reported
        // as a mismatch.
        return ErrorResult("local_keyset_mismatch", null, false)
    }

}
