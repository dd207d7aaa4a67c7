/*
 * Coordinates a device's clipboard key custody and per-contact trust. It reads local key-set state
 * from the key store, runs relay syncs through providers resolved on demand, and writes trust
 * transitions to the trust store. buildSnapshot chains syncKeySet and getContactTrust, returning
 * the first SyncFailure, then builds a ContactClipboardRequest with check codes and digests. The
 * suspend paths re-check sessionStore.isCurrentIdentity after awaiting, so work started for one
 * identity is not reported for another.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.api.SentryEventReporter
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.clipboard.ContactTrustScope
import app.ui.files.ContactOfferHelpers
import io.sentry.k4_2
import app.clipboard.ClipboardKeySetStore
import app.clipboard.ContactKeyCustodyLoadResult
import app.clipboard.ContactTrustRecordTransition
import app.clipboard.ContactTrustStore
import app.clipboard.ContactTrustTransition
import app.clipboard.CustodyState
import keys.toHex
import session.DeviceIdentity
import app.clipboard3.SessionStore
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Provider

class AccountSessionRepository constructor(
    api: PritaBexApi,
    sessionStore: SessionStore,
    keyStore: ClipboardKeySetStore,
    trustStore: ContactTrustStore,
    auditLogger: Backoff,
    relayKeyProviderLazy: Provider<ApiProvider>,
    localKeyProviderLazy: Provider<ApiProvider>,
) {
    private val api: PritaBexApi = api
    private val sessionStore: SessionStore = sessionStore
    private val keyStore: ClipboardKeySetStore = keyStore
    private val trustStore: ContactTrustStore = trustStore
    private val auditLogger: Backoff = auditLogger
    private val relayKeyProvider: Provider<ApiProvider> = relayKeyProviderLazy
    private val localKeyProvider: Provider<ApiProvider> = localKeyProviderLazy

    /**
     * Handles already seen for each trust scope. The plain mutable map is touched only inside
     * synchronized(pendingRequests).
     */
    private val pendingRequests: MutableMap<ContactTrustScope, MutableSet<String>> = mutableMapOf()

    private val cachedState: AtomicReference<CachedSyncState?> = AtomicReference(null)
    private val syncing: AtomicBoolean = AtomicBoolean(false)

    data class CachedSyncState constructor(
        val status: CustodyState,
        val sessionHandle: String?,
        val updatedAtMillis: Long,
    )

    /**
     * Checks run in order: key-set sync, contact trust load, then identity. If the session
     * switches during either await, the result is a non-retryable session_changed failure rather
     * than a request for the wrong identity.
     */
    suspend fun buildSnapshot(
        owner: String,
        identity: DeviceIdentity
    ): ContactClipboardSecurityOperation<*> {
        val keySet = syncKeySet()
        if (keySet is SyncFailure) {
            return keySet
        }

        val trustResult = getContactTrust(owner)
        if (trustResult is SyncFailure) {
            return trustResult
        }
        if (!sessionStore.isCurrentIdentity(identity)) {
            return SyncFailure(
                error = "session_changed",
                requestId = null,
                retryable = false,
            )
        }

        // Any trust result that is not a SyncFailure is taken to be a Success wrapping a snapshot.
        val loadResult = (trustResult as ContactClipboardSecurityOperation.Success<ContactClipboardSecuritySnapshot>).value
        val local = loadResult.localKeySet
        val localPublicKeySet = local?.publicKeySet ?: return SyncFailure(
            error = "local_key_unavailable",
            requestId = null,
            retryable = false,
        )

        val state = loadResult.state
        val scope = loadResult.scope
        val candidate = loadResult.candidateKeySet
        val remote = loadResult.remoteKeySet
        // checkCode exists only when a remote key set is known. It combines the relay domain with
        // both public key sets.
        val checkCode = remote?.let {
            ContactOfferHelpers.computeContactCheckCode(
                relayDomain = scope.relayDomain,
                local = localPublicKeySet,
                remote = remote
            )
        }
        // A candidate is put up for review only in FirstUse or Changed. In any other state this is
        // null, so pendingCheckCode is null too.
        val candidateReview = if (
            state == ContactSecurityState.FirstUse || state == ContactSecurityState.Changed
        ) {
             candidate
        } else {
            null
        }
        val pendingCheckCode = candidateReview?.let {
            candidate?.let {
                ContactOfferHelpers.computeContactCheckCode(
                    relayDomain = scope.relayDomain,
                    local = localPublicKeySet,
                    remote = candidateReview
                )
            }
        }
        val remoteDigest = remote?.hash()?.toHex()
        // The digest is set only for Changed, so a FirstUse request carries a pending check code
        // but no candidate digest.
        val candidateDigest = if (state == ContactSecurityState.Changed) {
             candidate?.hash()?.toHex()
        } else {
            null
        }

        return ContactClipboardSecurityOperation.Success(
            value =  ContactClipboardRequest(
                identity = identity,
                userId = scope.remoteParticipantId,
                targetUserId = scope.remoteParticipantId,
                trustStatus = state,
                checkCode = checkCode,
                pendingCheckCode = pendingCheckCode,
                remoteDigest = remoteDigest,
                candidateDigest = candidateDigest,
                trustRevision = loadResult.trustRevision,
                localHandle = scope.localParticipantId,
            )
        )
    }

    /**
     * Always returns a non-retryable SyncFailure whose error is the handle itself. The report runs
     * only when the handle is new for the scope. For example, recordSession(S, h1) twice reports
     * once, while a later recordSession(T, h1) reports again because each scope has its own set.
     */
    fun recordSession(scope: ContactTrustScope, sessionHandle: String): SyncFailure {
        var shouldEmitDivergence = false
        synchronized(pendingRequests) {
            val pendingSet = pendingRequests.getOrPut(scope) { linkedSetOf() }
            shouldEmitDivergence = pendingSet.add(sessionHandle)
        }
        // The flag is read after the synchronized block, so the report call never runs while the
        // map's lock is held.
        if (shouldEmitDivergence) {
            // Best-effort report: any failure while reporting is ignored.
            runCatching {
                k4_2.j(SentryEventReporter(sessionHandle, 3))
            }
        }
        return SyncFailure(error = sessionHandle, requestId = null, retryable = false)
    }

    /**
     * Returns the stored custody state when it is Unavailable or already meets the request.
     * Otherwise it syncs and re-reads. It falls back to the stored state after a session switch or
     * any non-cancellation exception.
     */
    suspend fun refreshLocalKeys(
        identity: DeviceIdentity,
        userId: String,
        deviceId: String,
        requiredHash: ByteArray?,
        forceSync: Boolean
    ): ContactKeyCustodyLoadResult {
        val local = keyStore.readKeySetState(
            userId = userId,
            deviceId = deviceId,
        )
        if (local.status == CustodyState.Unavailable) {
            return local
        }
        // The stored set is reused only if it is Ready with a key set, the call is not forced, and
        // no hash is required or the stored public key set hash equals the required one.
        // MessageDigest.isEqual compares the whole arrays regardless of where they differ.
        val matchesKnownCapability =
            local.status == CustodyState.Ready &&
                local.keySet != null &&
                !forceSync &&
                (requiredHash == null || MessageDigest.isEqual(local.keySet.publicKeySet.hash(), requiredHash))
        if (matchesKnownCapability) {
            return local
        }
        return try {
            syncCurrentSession()
            if (!sessionStore.isCurrentIdentity(identity)) {
                return local
            }
            // Reaching this point means the stored state did not qualify, so the deferred entry is
            // cleared and the owner sync is always forced.
            relayKeyProvider.get().deferredOwners.remove(identity)
            relayKeyProvider.get().syncOwnerFileKeys(
                forceSync = true,
                identity = identity
            )
            if (!sessionStore.isCurrentIdentity(identity)) {
                return local
            }
            keyStore.readKeySetState(
                userId = userId,
                deviceId = deviceId,
            )
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            local
        }
    }

    /**
     * Returns NotAttempted when there is no stored identity or the session switches, and Transient
     * on other exceptions. Otherwise it returns the sync's own result. forceSync only clears the
     * deferred entry, and the sync itself is called with forceSync = false.
     */
    suspend fun attemptKeyRelease(forceSync: Boolean): AttemptState {
        val identity = sessionStore.getIdentity() ?: return AttemptState.NotAttempted
        return try {
            syncCurrentSession()
            if (!sessionStore.isCurrentIdentity(identity)) {
                return AttemptState.NotAttempted
            }
            val provider = relayKeyProvider.get()
            if (forceSync) {
                provider.deferredOwners.remove(identity)
            }
            provider.syncOwnerFileKeys(
                forceSync = false,
                identity = identity
            )
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            AttemptState.Transient
        }
    }

    // MARK: - Contact Clipboard Trust

    suspend fun loadSecurityState(snapshot: ContactClipboardSecuritySnapshot): ContactClipboardSecurityOperation<*> {
        // Needs a known remote key set and fails with keyset_missing without one. The update is
        // keyed by scope and the snapshot's trust revision, and evaluateTrust reads the outcome
        // against the same key set.
        val remoteKeySet = snapshot.remoteKeySet ?: return SyncFailure(
            error = "keyset_missing",
            requestId = null,
            retryable = false,
        )
        val scope = snapshot.scope
        val trustRevision = snapshot.trustRevision
        val result = trustStore.updateRecord(scope, trustRevision, ContactTrustTransition(
            remoteKeySet,
            trustRevision,
            0,
        ))
        return evaluateTrust(
            snapshot,
            result,
            remoteKeySet,
            true
        )
    }

    suspend fun computeSecurityState(
        snapshot: ContactClipboardSecuritySnapshot,
        acceptChange: Boolean,
        allowFirstUse: Boolean
    ): ContactClipboardSecurityOperation<*> {
        // Same shape as loadSecurityState, but it acts on the candidate key set. It passes
        // acceptChange and allowFirstUse into the transition, and allowFirstUse on to
        // evaluateTrust.
        val candidateKeySet = snapshot.candidateKeySet ?: return SyncFailure(
            error = "keyset_missing",
            requestId = null,
            retryable = false,
        )
        val scope = snapshot.scope
        val trustRevision = snapshot.trustRevision
        val result = trustStore.updateRecord(scope, trustRevision, ContactTrustRecordTransition(
            candidateKeySet,
            trustRevision,
            allowFirstUse,
            acceptChange,
        ))
        return evaluateTrust(
            snapshot,
            result,
            candidateKeySet,
            allowFirstUse
        )
    }

}
