/*
 * Reconciles this device's contact clipboard key set with the relay's copy for the current
 * session, and returns either the key set or a failure carrying a reason string and a retryable
 * flag. ensureOwnKeySet fetches the relay's own key set and resolves the participant. It then
 * tries, in order: finishing a prepared repair by rekeying, syncing against a "current" remote
 * set, loading the local set, comparing hashes, and publishing the local set when the relay
 * answers 404. The session is rechecked after every network call. auditLogger gates each repair
 * attempt and is told the outcome.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.model.ContactClipboardKeySetPutRequest
import keysets.ContactClipboardKeySets
import keystore.ContactClipboardKeyStore
import keystore.ContactClipboardKeyVault
import keystore.LocalKeyState
import keystore.RelayDomains
import app.clipboard3.SessionStore
import java.util.Arrays
import java.util.Base64
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Provider

/**
 * Groups the API, session store and key store collaborators that ensureOwnKeySet combines, with
 * auditLogger used as a per-repair-key gate through canImport, markSucceeded and markFailed.
 */
class AccountSessionRepository(
    val api: PritaBexApi,
    val sessionStore: SessionStore,
    val keyStore: ContactClipboardKeyStore,
    val keyVault: ContactClipboardKeyVault,
    val keyStoreProvider: Provider<*>,
    val syncProvider: Provider<*>,
    val auditLogger: ShareImportLock
) {

    val pendingRequests = LinkedHashMap<Any, Any>()
    val cachedState = AtomicReference<Any?>()
    val syncing = AtomicBoolean(false)
    val lastError = AtomicReference<String?>()

    /**
     * Makes sure this device holds a local contact clipboard key set that matches the one the
     * relay has for the signed-in participant, publishing the local one when the relay has none.
     */
    suspend fun ensureOwnKeySet(): RepositoryResult<ContactClipboardLocalKeySet> {
        // Capturing the session before any suspension lets later isCurrent checks detect a
        // sign-out or account switch, so results are never returned for a session that is no
        // longer current.
        val session = sessionStore.currentSession()
            ?: return RepositoryFailure("session_unavailable", null, false)

        // Cancellation is rethrown so coroutine cancellation keeps propagating, while any other
        // exception becomes a retryable network failure.
        val response = try {
            api.getContactClipboardOwnKeySet(true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return RepositoryFailure("network_unavailable", null, true)
        }
        if (!sessionStore.isCurrent(session)) {
            return RepositoryFailure("session_changed", null, false)
        }

        // The participant id is read only from a successful body, so a 404 hands null to
        // resolveParticipant, and any resolution other than ParticipantResolved is converted
        // straight into the returned result.
        val participantId = response.body()?.takeIf { response.isSuccessful }?.participantId
        val resolution = resolveParticipant(participantId, session)
        val participant = (resolution as? ParticipantResolved)?.participantId
            ?: return resolution.toResult()

        // A missing domain is normalized from an empty string; if normalize throws, relayDomain
        // stays null and both the repair branch and the current-state sync branch are skipped.
        val relayDomain = runCatching {
            RelayDomains.normalize(sessionStore.relayDomain() ?: "")
        }.getOrNull()
        val quarantineEndsAtUtc = response.body()?.quarantineEndsAtUtc
        // Only a non-null, non-blank end timestamp counts as quarantined, and quarantine
        // suppresses both rekey paths below.
        val quarantined = !(quarantineEndsAtUtc == null || quarantineEndsAtUtc.isBlank())

        // A prepared repair is finished by rekeying, at most as often as the lock allows.
        if (relayDomain != null && !quarantined &&
            keyStore.lookup(relayDomain, participant).state == LocalKeyState.RepairPrepared
        ) {
            // The lock key is built from the relay domain and session, and a failure's reason and
            // retryable flag are passed to markFailed unchanged.
            val repairKey = repairLockKey(relayDomain, session)
            if (!auditLogger.canImport(repairKey)) {
                return RepositoryFailure("local_key_repair_required", null, false)
            }
            val result = rekey(session, null)
            when (result) {
                is RepositorySuccess -> auditLogger.markSucceeded(repairKey)
                is RepositoryFailure -> auditLogger.markFailed(repairKey, result.reason, result.retryable)
            }
            return result
        }

        // syncLocalKeySet receives the remote hash and whether custody requires approval. Success
        // needs a Ready state and an identical hash; any other state except Missing falls through
        // to the local lookup below.
        if (relayDomain != null && response.isSuccessful && response.body()?.state == "current") {
            val publicKeySet = runCatching { ContactClipboardKeySets.fromResponse(response.body()!!) }.getOrNull()
                ?: return RepositoryFailure("invalid_keyset", null, false)
            val approvalRequired = response.body()?.custody == "approval_required"
            val lookup = syncLocalKeySet(session, relayDomain, participant, publicKeySet.hash(), approvalRequired)
            val state = lookup.state
            val keySet = lookup.keySet
            if (state == LocalKeyState.Ready && keySet != null &&
                Arrays.equals(keySet.publicKeySet.hash(), publicKeySet.hash())
            ) {
                return RepositorySuccess(keySet)
            }
            if (lookup.state == LocalKeyState.Missing) {
                return RepositoryFailure("account_key_approval_required", null, false)
            }
        }

        // The domain is normalized again here, so a domain that cannot be normalized is reported
        // as "invalid_relay" at this point.
        val localResult: RepositoryResult<ContactClipboardLocalKeySet> = runCatching {
            RelayDomains.normalize(sessionStore.relayDomain() ?: "")
        }.fold(
            onSuccess = { relay ->
                var lookup = keyStore.lookup(relay, participant)
                if (lookup.state == LocalKeyState.Missing) {
                    // The legacy lookup runs only when the primary lookup reports Missing.
                    lookup = keyStore.lookupLegacy(relay, participant)
                }
                val state = lookup.state
                val keySet = lookup.keySet
                if (state == LocalKeyState.Ready && keySet != null) {
                    RepositorySuccess(keySet)
                } else {
                    // LegacyAlias and RepairPrepared are reported as repairable, and every other
                    // non-ready state is reported as unavailable.
                    val reason = if (state in setOf(LocalKeyState.LegacyAlias, LocalKeyState.RepairPrepared)) {
                        "local_key_repair_required"
                    } else {
                        "local_key_unavailable"
                    }
                    RepositoryFailure(reason, null, false)
                }
            },
            onFailure = { RepositoryFailure("invalid_relay", null, false) }
        )
        val localKeySet = (localResult as? RepositorySuccess)?.value ?: return localResult

        if (response.isSuccessful && response.body() != null) {
            val remoteKeySet = runCatching { ContactClipboardKeySets.fromResponse(response.body()!!) }.getOrNull()
                ?: return RepositoryFailure("invalid_keyset", null, false)
            // A "rekey_required" remote set whose hash equals the local one triggers a rekey. With
            // no relay domain there is no lock key, so the rekey runs ungated; if the lock
            // refuses, control reaches the state check below and returns "state_conflict".
            if (response.body()!!.state == "rekey_required" && !quarantined &&
                Arrays.equals(remoteKeySet.hash(), localKeySet.publicKeySet.hash())
            ) {
                val repairKey = relayDomain?.let { repairLockKey(it, session) }
                if (repairKey == null || auditLogger.canImport(repairKey)) {
                    val result = rekey(session, null)
                    if (repairKey != null) {
                        when (result) {
                            is RepositorySuccess -> auditLogger.markSucceeded(repairKey)
                            is RepositoryFailure -> auditLogger.markFailed(repairKey, result.reason, result.retryable)
                        }
                    }
                    return result
                }
            }
            if (response.body()!!.state != "current") {
                return RepositoryFailure("state_conflict", null, false)
            }
            // The remote and local public key sets must hash identically byte for byte; otherwise
            // the result is a mismatch.
            return if (Arrays.equals(remoteKeySet.hash(), localKeySet.publicKeySet.hash())) {
                RepositorySuccess(localKeySet)
            } else {
                // Reports the key set mismatch to Sentry.
                runCatching { io.sentry.k4_2.j { } }
                RepositoryFailure("local_keyset_mismatch", null, false)
            }
        }
        // Any response that is not a successful one with a body, including a 2xx with a null body,
        // ends here unless it is a 404.
        if (response.code() != 404) {
            return failureFrom(response)
        }

        // The relay has no key set yet: register and publish the local one.
        try {
            // The participant is registered before the key set is published, and registration
            // errors are handled like those of the fetch above.
            registerParticipant(session)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return RepositoryFailure("network_unavailable", null, true)
        }
        if (!sessionStore.isCurrent(session)) {
            return RepositoryFailure("session_changed", null, false)
        }
        val publicKeySet = localKeySet.publicKeySet
        // The public keys and self-signature are sent as URL-safe Base64 without padding.
        val request = ContactClipboardKeySetPutRequest(
            publicKeySet.relayDomain,
            publicKeySet.participantId,
            publicKeySet.keySetId,
            Base64.getUrlEncoder().withoutPadding().encodeToString(publicKeySet.receivePublicKey),
            Base64.getUrlEncoder().withoutPadding().encodeToString(publicKeySet.signingPublicKey),
            Base64.getUrlEncoder().withoutPadding().encodeToString(publicKeySet.selfSignature),
            0L,
            1L,
            true
        )
        val putResponse = try {
            api.putContactClipboardOwnKeySet(request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return RepositoryFailure("network_unavailable", null, true)
        }
        if (!sessionStore.isCurrent(session)) {
            return RepositoryFailure("session_changed", null, false)
        }
        // The relay must echo back a key set whose hash matches what was sent; only then is
        // refreshState called and the local set returned.
        if (putResponse.isSuccessful && putResponse.body() != null) {
            val storedKeySet = runCatching { ContactClipboardKeySets.fromResponse(putResponse.body()!!) }.getOrNull()
                ?: return RepositoryFailure("invalid_keyset", null, false)
            if (Arrays.equals(storedKeySet.hash(), publicKeySet.hash())) {
                refreshState()
                return RepositorySuccess(localKeySet)
            }
            return RepositoryFailure("local_keyset_mismatch", null, false)
        }
        // A failed PUT, or a successful one with no body, is mapped by failureFrom.
        return failureFrom(putResponse)
    }
}
