/*
 * Checks and coordinates the device's clipboard key material with the relay server for the current
 * session identity. isOwnKeySetValid compares the server's published own key set with the locally
 * held one. runSecurityOperation reloads contact trust, rejects callers whose view is out of date,
 * and then acts according to the update state. syncCurrentSession publishes the key set unless
 * publishedIdentity already holds the session identity.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.api.PritaBexApi
import app.ui.files.ContactOfferHelpers
import app.clipboard.ClipboardKeySetStore
import app.clipboard.ContactTrustStore
import app.clipboard.CryptoHelpers
import app.clipboard.CustodyState
import keystore.ManualTransferCrypto
import mapping.ClipTextExtractor
import session.DeviceIdentity
import app.clipboard3.SessionStore
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

@Singleton
class AccountSessionRepository @Inject constructor(
    private val api: PritaBexApi,
    private val sessionStore: SessionStore,
    private val keyStore: ClipboardKeySetStore,
    private val trustStore: ContactTrustStore,
    private val localKeyProvider: Provider<LocalClipboardKeyProvider>,
    private val relayKeyProvider: Provider<RelayClipboardKeyProvider>
) {
    // Identity whose own key set is already published.
    private val publishedIdentity = AtomicReference<DeviceIdentity?>()

    /**
     * Any missing identity, unparsable server URL, network failure or mismatch gives false; only
     * coroutine cancellation propagates.
     */
    suspend fun isOwnKeySetValid(): Boolean {
        val identity = sessionStore.getIdentity() ?: return false
        val relayOrigin = runCatching {
            CryptoHelpers.normalizeOrigin(sessionStore.getServerUrl().orEmpty())
        }.getOrNull() ?: return false
        val response = try {
            api.getContactClipboardOwnKeySet(
                includePublicKeySet = true,
                identity = identity
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            return false
        }
        // Identity is checked again because the session may have switched while the call was
        // suspended; an unsuccessful response's error body is closed before returning.
        if (!sessionStore.isCurrentIdentity(identity) || !response.isSuccessful) {
            if (!response.isSuccessful) response.errorBody()?.close()
            return false
        }
        val keySetResponse = response.body() ?: return false
        // Only a current key set with no approval requirement and no quarantine end time counts as
        // valid.
        if (keySetResponse.state != "current" || keySetResponse.custody == "approval_required" ||
            !keySetResponse.quarantineEndsAtUtc.isNullOrBlank()
        ) return false
        val publicKeySet = runCatching {
            ClipTextExtractor.extractPublicKeySet(keySetResponse)
        }.getOrNull() ?: return false
        // The published key set must belong to the same normalized relay origin the session uses.
        if (publicKeySet.relayDomain != relayOrigin) return false
        val local = keyStore.readKeySetState(relayOrigin, publicKeySet.participantId)
        // Local custody must be Ready and the local public key set's hash must equal the server's
        // byte for byte; a missing local key set gives false.
        return local.status == CustodyState.Ready &&
            local.keySet?.publicKeySet?.hash()?.contentEquals(publicKeySet.hash()) == true
    }

    suspend fun runSecurityOperation(
        request: ContactClipboardRequest,
        force: Boolean
    ): ContactClipboardSecurityOperation<ContactClipboardSecuritySnapshot> {
        // Requests made under a previous session are rejected before any trust lookup.
        if (!sessionStore.isCurrentIdentity(request.owner)) {
            return ContactClipboardSecurityOperation.Error("session_changed", null, false)
        }
        // An Error from the trust lookup is returned as is; any other result is cast to Success.
        val initial = getContactTrust(request.participantId).let {
            if (it is ContactClipboardSecurityOperation.Error) return it
            (it as ContactClipboardSecurityOperation.Success<ContactClipboardSecuritySnapshot>).value
        }
        val scope = initial.scope
        val state = initial.state
        // The caller's local participant, trust revision and state must all match the freshly
        // loaded values, or the operation fails with state_conflict.
        if (scope.localParticipantId != request.localParticipantId ||
            initial.trustRevision != request.trustRevision ||
            state != request.state
        ) return ContactClipboardSecurityOperation.Error("state_conflict", null, false)
        val local = initial.localKeySet
            ?: return ContactClipboardSecurityOperation.Error("local_key_unavailable", null, false)
        val localPublic = local.publicKeySet
            ?: return ContactClipboardSecurityOperation.Error("local_key_unavailable", null, false)
        val candidate = initial.candidateKeySet
        // Forcing needs the check code over the relay domain, local public key set and the forced
        // key set. That key set is the candidate for Unchanged and Changed and the remote key set
        // for Stale and Conflicted. Retracted yields keyset_missing.
        if (force) {
            val latestCandidate = when (state) {
                ClipboardUpdate.Unchanged -> candidate
                ClipboardUpdate.Stale -> initial.remoteKeySet
                ClipboardUpdate.Changed -> candidate
                ClipboardUpdate.Conflicted -> initial.remoteKeySet
                ClipboardUpdate.Retracted -> null
            } ?: return ContactClipboardSecurityOperation.Error("keyset_missing", null, false)
            val check = ContactOfferHelpers.computeContactCheckCode(
                scope.relayDomain,
                localPublic,
                latestCandidate
            )
            if (request.activeCode == null || check != request.activeCode) {
                return ContactClipboardSecurityOperation.Error("state_conflict", null, false)
            }
        } else if (state == ClipboardUpdate.Changed) {
            // A missing candidate gives a null hash and so state_conflict.
            val currentHash = candidate?.hash()?.let { ManualTransferCrypto.toHex(it) }
            if (request.candidateHash == null || currentHash != request.candidateHash) {
                return ContactClipboardSecurityOperation.Error("state_conflict", null, false)
            }
        }
        return when (state) {
            ClipboardUpdate.Unchanged -> {
                val checked = checkTrust(initial)
                // Without force, the checkTrust result is returned directly; with force, a
                // successful snapshot goes on to loadSecurityState.
                if (!force || checked is ContactClipboardSecurityOperation.Error) return checked
                loadSecurityState(
                    (checked as ContactClipboardSecurityOperation.Success<ContactClipboardSecuritySnapshot>).value
                )
            }
            ClipboardUpdate.Stale ->
                if (force) loadSecurityState(initial) else ContactClipboardSecurityOperation.Success(initial)
            ClipboardUpdate.Changed -> computeSecurityState(initial, true, force)
            ClipboardUpdate.Conflicted -> ContactClipboardSecurityOperation.Success(initial)
            ClipboardUpdate.Retracted ->
                ContactClipboardSecurityOperation.Error("trust_unavailable", null, false)
        }
    }

    suspend fun syncCurrentSession() {
        val identity = sessionStore.getIdentity() ?: return
        // The lookup is skipped when publishedIdentity equals the current identity.
        if (publishedIdentity.get() == identity) return
        // Publication failures are swallowed so the caller never fails, but cancellation is
        // rethrown.
        try {
            publishKeySet(identity)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            // Publication errors are ignored here.
        }
    }
}
