/*
 * Manages device session trust. It reconciles trust for the active session, applies a contact's
 * public key set to the trust store and checks the stored record against that set, and publishes
 * this device's public end-to-end key with an optional custody proof. Trust checks return
 * TrustResult values. A matching record clears that scope's entry in pending. Key publishing
 * records the session in lastError only when the upload succeeds and any required proof is
 * accepted.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.clipboard.ContactTrustLevel
import com.pritabex.app.data.clipboard.ContactTrustScope
import com.pritabex.app.data.clipboard.ContactTrustStatus
import com.pritabex.app.data.model.DeviceE2eKeyRequest
import java.util.Arrays
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Provider
import session.ClipboardLocalKeyStore
import session.ClipboardSessionKey
import session.CustodyProofSubmitter
import app.clipboard3.SessionStore
import app.clipboard.ClipboardKeySetStore
import app.clipboard.ContactTrustStore
import trust.TrustLookupOutcome
import trust.TrustStoreUpdate

class AccountSessionRepository(
    val api: PritaBexApi,
    val sessionStore: SessionStore,
    val keyStore: ClipboardKeySetStore,
    val trustStore: ContactTrustStore,
    val localKeyProvider: Provider<ClipboardLocalKeyStore>,
    val relayKeyProvider: Provider<*>,
    val pending: LinkedHashMap<ContactTrustScope, Set<Any>>,
    val lastError: AtomicReference<ClipboardSessionKey?>,
    val auditLogger: Logger,
) {

    suspend fun refreshSessionTrust(): TrustResult {
        // A null from withActiveSession, after the cast, becomes the session_unavailable failure
        // below.
        val result = sessionStore.withActiveSession { session -> reconcileSessionTrust(session) } as TrustResult?
        return result ?: TrustFailure("session_unavailable", null, false)
    }

    fun resolveTrustUpdate(
        state: ContactTrustSnapshot,
        update: TrustStoreUpdate,
        keySet: ContactClipboardPublicKeySet,
        requireVerified: Boolean,
    ): TrustResult {
        val scope = state.scope
        // The lookup outcome is checked first. Even an accepted outcome still needs a record to be
        // present.
        val failure = outcomeFailure(scope, update.outcome)
        if (failure != null) {
            return failure
        }
        val record = update.record ?: return trustFailure(scope, "trust_unavailable")
        // A record is accepted only if it has this scope, is Current, has a current hash equal
        // byte for byte to the key set's hash, and is Verified when requireVerified is set. For
        // example, a Current but unverified record passes with false and fails with true. Any
        // mismatch gives state_conflict.
        if (record.scope == scope && record.status == ContactTrustStatus.Current &&
            Arrays.equals(record.currentHash(), keySet.hash()) &&
            (!requireVerified || record.level == ContactTrustLevel.Verified)
        ) {
            // pending is a plain LinkedHashMap, so removal holds the map's monitor.
            synchronized(pending) {
                pending.remove(scope)
            }
            return TrustSuccess(
                buildTrustState(
                    state.scope, state.localKeySet, record.currentKeySet, record.candidateKeySet,
                    record.revision, record.status, record.level
                )
            )
        }
        return trustFailure(scope, "state_conflict")
    }

    /** Outcomes 0 to 2 are accepted, 3 and 4 are conflicts and 5 means no trust data is available. */
    fun outcomeFailure(scope: ContactTrustScope, outcome: TrustLookupOutcome): TrustFailure? =
        when (outcome.ordinal) {
            0, 1, 2 -> null
            3, 4 -> trustFailure(scope, "state_conflict")
            5 -> trustFailure(scope, "trust_unavailable")
            else -> throw NoWhenBranchMatchedException()
        }

    suspend fun publishContactKeySet(state: ContactTrustSnapshot): TrustResult {
        // requireVerified is false here, so any Current record whose hash matches is a success.
        val keySet = state.publicKeySet ?: return TrustFailure("keyset_missing", null, false)
        val update = trustStore.applyPublicKeySet(state.scope, keySet)
        return resolveTrustUpdate(state, update, keySet, false)
    }

    suspend fun publishDeviceKey(session: ClipboardSessionKey) {
        // A missing local key store, or a failed or blank export, ends publishing quietly before
        // any network call.
        val localKeys = runCatching { localKeyProvider.get() }.getOrNull() ?: return
        val publicKey = runCatching { localKeys.exportPublicKey() }.getOrNull()
            ?.takeIf { it.isNotBlank() } ?: return
        // The session is marked active before the upload, after the response and again after the
        // custody proof step.
        sessionStore.markSessionActive(session)
        val response = api.publishDeviceE2eKey(DeviceE2eKeyRequest(publicKey, true, true))
        if (!response.isSuccessful) {
            // The error body is closed, but the response is still examined below. A failed call
            // normally has no body, so it takes the no-proof branch.
            response.errorBody()?.close()
        }
        sessionStore.markSessionActive(session)
        val body = response.body()
        // With no proof required, HTTP success alone records the session. A failed response with
        // no body returns without recording anything.
        if (body?.custodyProofRequired != true) {
            if (response.isSuccessful) {
                lastError.set(session)
            }
            return
        }
        var proofAccepted = false
        val custodyKeys = runCatching { localKeys.custodyProofKeys() }.getOrNull()
        if (custodyKeys != null) {
            // An empty string is sent as the token when none is available.
            proofAccepted = CustodyProofSubmitter.submit(
                api,
                sessionStore.currentAuthToken() ?: "",
                session.sessionId,
                custodyKeys
            )
        }
        sessionStore.markSessionActive(session)
        // Both the upload and the custody proof must succeed before the session is recorded.
        if (response.isSuccessful && proofAccepted) {
            lastError.set(session)
        }
    }

    suspend fun publishCurrentDeviceKey() {
        val session = sessionStore.currentSessionKey() ?: return
        try {
            // Cancellation is rethrown so the coroutine can stop. Any other exception is
            // swallowed.
            publishDeviceKey(session)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Publishing is best effort.
        }
    }

    suspend fun repairSessionTrust(confirmed: Boolean): TrustResult {
        // Repair needs explicit confirmation. It then runs the same reconciliation as
        // refreshSessionTrust.
        if (!confirmed) {
            return TrustFailure("repair_confirmation_required", null, false)
        }
        val result = sessionStore.withActiveSession { session -> reconcileSessionTrust(session) } as TrustResult?
        if (result == null) {
            return TrustFailure("session_unavailable", null, false)
        }
        return result
    }
}
