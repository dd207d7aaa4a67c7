/*
 * Keeps this device's contact clipboard key set in step with the relay and turns contact key sets
 * into trust snapshots that a user can review and confirm. Most network steps follow one pattern:
 * capture the session or identity, call the API, then re-check that it is still current, returning
 * session_changed if not. Results travel as ContactClipboardSecurityOperation, either Success or a
 * SyncFailure with a code, an optional retry time and a retryable flag. Shared state is small: a
 * cached participant id, the last published identity, per-scope sets of reported failure codes,
 * and a rekey gate keyed by relay and identity.
 */
package com.pritabex.app.data.repository

import app.clipboard.ClipboardKeySetStore
import app.clipboard.ContactKeyCustodyLoadResult
import app.clipboard.acceptPendingKeySet
import app.clipboard.ContactTrustStore
import app.clipboard.verifySafetyNumber
import app.clipboard.advanceForFreshOffer
import app.clipboard.CryptoHelpers
import app.clipboard.CustodyState
import app.clipboard.createDeviceGrant
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.DeviceKeyStore
import app.clipboard3.SessionStore
import com.google.gson.JsonParser
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.api.SentryEventReporter
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.clipboard.ContactTrustLevel
import com.pritabex.app.data.clipboard.ContactTrustScope
import com.pritabex.app.data.clipboard.ContactTrustStatus
import app.clipboard.ManualTransferCrypto
import com.pritabex.app.data.model.ContactClipboardAutoDeviceGrantsPutRequest
import com.pritabex.app.data.model.ContactClipboardDeviceGrantWire
import com.pritabex.app.data.model.ContactClipboardKeySetPutRequest
import com.pritabex.app.data.model.ContactClipboardKeySetResetRequest
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import com.pritabex.app.data.model.ContactClipboardOfferPageResponse
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import com.pritabex.app.data.model.DeviceE2eKeyRequest
import com.pritabex.app.data.model.MeQuotaResponse
import com.pritabex.app.data.model.formatRelayUtcTimestamp
import com.pritabex.app.data.model.toPublicKeySet
import app.text.ClipTextExtractor
import io.sentry.Sentry
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import java.util.ArrayList
import java.util.Arrays
import java.util.Base64
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import retrofit2.Response
import app.clipboard3.ClipboardHelper
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import app.clipboard.ContactKeyStatus
import app.clipboard.ContactTrustChange
import app.clipboard.ContactTrustMutationResult2

/**
 * One instance is shared, so its mutable maps are guarded: latestSessions by lock and
 * pendingRequests by synchronizing on the map itself. Both Provider parameters are resolved with
 * get() each time they are used, not at construction.
 */
@Singleton
class AccountSessionRepository @Inject constructor(
    internal val api: PritaBexApi,
    private val sessionStore: SessionStore,
    private val keyStore: ClipboardKeySetStore,
    private val trustStore: ContactTrustStore,
    private val localKeyProvider: Provider<DeviceKeyStore>,
    private val relayKeyProvider: Provider<FileApprovalRepository>
) {
    /**
     * Keyed by offer direction, with true for incoming and false for sent. Holds the identity for
     * which the last offer-listing failure was reported, so publishSession reports a direction
     * again only when the identity changes. collectOffers removes the entry after a complete
     * listing for that identity.
     */
    private val latestSessions = LinkedHashMap<Boolean, DeviceIdentity?>()
    // Last resolved participant id together with the identity it was resolved for.
    private val cachedState = AtomicReference<Pair<DeviceIdentity, String>?>(null)
    // Ensures the missing-quota report is sent only once.
    private val syncing = AtomicBoolean(false)
    /**
     * Gate for automatic rekeys, keyed by buildCacheKey. canImport decides whether an attempt may
     * run, and markSucceeded or markFailed record its outcome. syncOwnKeySet evicts the key after
     * a completed rekey.
     */
    internal val auditLogger = ShareImportLock()
    // Identity whose own key set is already published.
    internal val publishedIdentity = AtomicReference<DeviceIdentity?>()
    /**
     * Any session change drops the cached participant id, so the next resolveParticipantId without
     * a hint queries the quota endpoint again.
     */
    init {
        // Cached key-set state belongs to the session it was loaded for.
        sessionStore.addListener { cachedState.set(null) }
    }

    /**
     * Guards latestSessions only; pendingRequests is synchronized on itself.
     */
    private val lock = Any()

    /**
     * Per trust scope, the failure codes that recordSession has already reported. A code is
     * reported only the first time it is added. A successful trust result removes the whole scope,
     * so the same code is reported again after the next divergence.
     */
    private val pendingRequests: MutableMap<ContactTrustScope, MutableSet<String>> = mutableMapOf()

    /**
     * Constants and helpers here use no instance state, so they can run without a repository.
     */
    companion object {
        // These failure codes are used through the constants only in syncOwnKeySet; the other
        // methods write the same strings inline.
        private const val ERROR_INVALID_RELAY = "invalid_relay"
        private const val ERROR_INVALID_KEYSET = "invalid_keyset"
        private const val ERROR_LOCAL_KEY_UNAVAILABLE = "local_key_unavailable"
        private const val ERROR_LOCAL_KEYSET_MISMATCH = "local_keyset_mismatch"
        private const val ERROR_KEYSET_CONFLICT = "keyset_conflict"
        private const val ERROR_STATE_CONFLICT = "state_conflict"
        private const val ERROR_ORPHAN_COOLDOWN = "orphan_rekey_cooldown"
        private const val ERROR_NETWORK_UNAVAILABLE = "network_unavailable"
        private const val ERROR_SESSION_CHANGED = "session_changed"
        private const val ERROR_DEVICE_APPROVAL_REQUIRED =
            "contact_clipboard_device_approval_required"
        // Unit separator keeps the parts of the key apart.
        fun buildCacheKey(relayGeneration: String, identity: ClipboardSessionIdentity): String =
            "$relayGeneration\u001f${identity.accountId}\u001f${identity.deviceId}"

        // Builds the snapshot returned after a trust load or update. Callers pass the record's
        // current key set, its candidate and its revision into the last three key positions.
        fun toTrustState(
            scope: ContactTrustScope, localKeySet: ContactClipboardLocalKeySet?, publicKeySet: ContactClipboardPublicKeySet,
            peerKeySet: ContactClipboardPublicKeySet?, pinnedAtMs: Long, verification: ContactTrustStatus, trustLevel: ContactTrustLevel
        ): ContactClipboardSecuritySnapshot {
            val securityState = when (verification) {
                ContactTrustStatus.Current -> {
                    // Current is reported as Verified only when the trust level is Verified as well.
                    // RekeyRequired and Unavailable both map to Unavailable.
                    if (trustLevel == ContactTrustLevel.Verified) ContactSecurityState.Verified else ContactSecurityState.Tofu
                }
                // Changed is reported as Changed whatever the trust level.
                ContactTrustStatus.Changed -> ContactSecurityState.Changed
                ContactTrustStatus.RekeyRequired, ContactTrustStatus.Unavailable -> ContactSecurityState.Unavailable
            }
            return ContactClipboardSecuritySnapshot(securityState, scope, localKeySet, publicKeySet, peerKeySet, pinnedAtMs)
        }

        /**
         * The code both contacts compare: the same for either side, since the two key-set hashes
         * enter in byte order, and different for any other pair of key sets or relay.
         */
        fun computeContactCheckCode(
            relayDomain: String,
            local: ContactClipboardPublicKeySet,
            remote: ContactClipboardPublicKeySet,
        ): String {
            val a = local.hash()
            val b = remote.hash()
            // Sorting the two hashes makes the code symmetric. If the local hash starts with 0x10
            // and the remote one with 0x80, local goes first here; on the peer the arguments are
            // swapped, but the sorted pair, and so the code, is the same.
            val (first, second) = if (java.util.Arrays.compareUnsigned(a, b) <= 0) a to b else b to a
            // Length-prefixing the relay domain keeps the boundary between the domain and the
            // first hash unambiguous inside the labelled input.
            return CryptoHelpers.shortAuthString(
                CryptoHelpers.concatWithLabel(
                    "samplelink-contact-check-code-v1",
                    CryptoHelpers.encodeUtf8WithLength(relayDomain),
                    first,
                    second,
                )
            )
        }

        // Only 409 bodies are read. Every other status maps to a fixed code without touching the
        // body.
        fun mapErrorResponse(response: Response<*>): SyncFailure {
            return when (val status = response.code()) {
                409 -> {
                    // Only error bodies of at most 1024 bytes are parsed.
                    val fromCode = runCatching {
                        // request(1025) buffers at most one byte past the limit, so an oversized
                        // body is detected without reading all of it. If 1025 bytes arrive, takeIf
                        // yields null and the body is treated as absent. Any read or parse error
                        // also yields null.
                        response.errorBody()?.use { val source = it.source(); source.request(1025L); source.buffer.size.takeIf { it <= 1024L }?.let { source.buffer.readUtf8() } }
                    }.getOrNull()?.let { bodyStr ->
                        runCatching { JsonParser.parseString(bodyStr).takeIf { it.isJsonObject }?.asJsonObject }.getOrNull()
                    }
                    // A code that is blank, missing or not a JSON primitive counts as no code.
                    val code = fromCode?.get("code")?.takeIf { it.isJsonPrimitive }?.asString?.takeUnless { it.isBlank() }
                    // quarantineEndsAtUtc takes precedence over orphanRekeyAvailableAtUtc when
                    // both are present. The chosen string becomes retryNotBeforeUtc unchanged.
                    val notBeforeUtc = fromCode?.get("quarantineEndsAtUtc")?.takeIf { it.isJsonPrimitive }?.asString?.takeUnless { it.isBlank() }
                        ?: fromCode?.get("orphanRekeyAvailableAtUtc")?.takeIf { it.isJsonPrimitive }?.asString?.takeUnless { it.isBlank() }
                    val keyResetConflictCodes = setOf(
                        "state_conflict",
                        "keyset_conflict",
                        "rekey_required",
                        "orphan_rekey_cooldown",
                        "contact_keys_quarantined",
                        "contact_key_reset_requires_holder",
                        "contact_clipboard_device_approval_required",
                        "contact_clipboard_device_key_needs_approval",
                        "contact_clipboard_device_key_proof_required"
                    )
                    // A code outside the allowed set, a missing body or unparsable JSON all
                    // collapse to state_conflict. A 409 is never marked retryable.
                    SyncFailure(
                        code = code?.takeIf { it in keyResetConflictCodes } ?: "state_conflict",
                        retryNotBeforeUtc = notBeforeUtc,
                        retryable = false
                    )
                }
                else -> {
                    // Example: 500 maps to http_500 and is retryable, while 404 maps to not_found
                    // and is not.
                    val code = when (status) {
                        401 -> "unauthorized"
                        404 -> "not_found"
                        413 -> "payload_too_large"
                        429 -> "rate_limited"
                        503 -> "temporarily_unavailable"
                        else -> "http_${status}"
                    }
                    // Retryability comes from its own status set, separate from the code mapping.
                    // A 408 gives http_408 and is retryable; 401 and 413 are not.
                    SyncFailure(code, null, response.code() in setOf(408, 429, 500, 502, 503, 504))
                }
            }
        }

        // The receiver supplies directoryRevision and grantEpoch, so the put carries exactly the
        // revision and epoch that this relay response reported. Keys and signature are sent as
        // unpadded URL-safe Base64.
        fun ContactClipboardKeySetResponse.toPutRequest(publicKeys: ContactClipboardPublicKeySet): ContactClipboardKeySetPutRequest {
            val relayDomain = publicKeys.relayDomain
            val participantId = publicKeys.participantId
            val keySetId = publicKeys.keySetId
            val receivePublicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(publicKeys.receivePublicKey)
            val signingPublicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(publicKeys.signingPublicKey)
            val signature = Base64.getUrlEncoder().withoutPadding().encodeToString(publicKeys.selfSignature)
            val directoryRevision = this.directoryRevision
            val grantEpoch = this.grantEpoch
            return ContactClipboardKeySetPutRequest(relayDomain, participantId, keySetId, receivePublicKey, signingPublicKey, signature, directoryRevision, grantEpoch, true, true, true)
        }

        // Creates two independent P-256 key pairs, one for receiving and one for signing, under a
        // fresh lowercase UUID as the key-set id.
        fun generateKeySet(relayDomain: String, participantId: String): ContactClipboardLocalKeySet {
            val gen = KeyPairGenerator.getInstance("EC"); gen.initialize(ECGenParameterSpec("secp256r1")); val receiveKeys = gen.generateKeyPair()
            val gen2 = KeyPairGenerator.getInstance("EC"); gen2.initialize(ECGenParameterSpec("secp256r1")); val signingKeys = gen2.generateKeyPair()
            val uuid = UUID.randomUUID().toString().lowercase(Locale.ROOT)
            val keySet = ContactClipboardPublicKeySet.create(relayDomain, participantId, uuid, receiveKeys, signingKeys)
            val keySet2 = ContactClipboardLocalKeySet(keySet, receiveKeys.private.encoded, signingKeys.private.encoded)
            // Throws if the private keys do not bind to the public set. Both callers wrap
            // generateKeySet in runCatching and turn a throw into local_key_unavailable or a
            // skipped retry.
            keySet2.validatePrivateKeyBinding()
            return keySet2
        }
    }

    suspend fun refreshKeySets(): Any? = syncKeySet()

    /**
     * Applies a review previously returned by checkKeySetState. The review is fetched again and
     * compared with equals, so a review that no longer equals the fresh one fails with
     * state_conflict before anything is changed.
     */
    suspend fun applyKeySetChange(change: ContactIdentityRepairReview): Any? {
        sessionStore.requireIdentity(change.owner)
        // The change only applies while it is still the current one for its session.
        if (checkKeySetState(change.owner) != change) {
            return SyncFailure("state_conflict", null, false)
        }
        // Reviews flagged orphanRekey go to syncOwnKeySet with the review, which compares the
        // relay state against it once more. All other reviews run the normal syncKeySet.
        return if (change.orphanRekey) {
            syncOwnKeySet(change.owner, change)
        } else {
            syncKeySet()
        }
    }

    /**
     * Wraps one API call. Any non-cancellation exception becomes a retryable network_unavailable,
     * and a session switch during the call becomes session_changed. A success status with an empty
     * body goes through mapErrorResponse; for example, a 200 with no body gives http_200.
     */
    suspend fun <T> authorizedCall(block: suspend () -> Response<T>): ContactClipboardSecurityOperation<T> {
        val session = sessionStore.currentSession()
            ?: return SyncFailure("session_unavailable", null, false)
        val response = try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return SyncFailure("network_unavailable", null, true)
        }
        // A response for a session that has since been replaced is discarded.
        if (!sessionStore.isCurrent(session)) {
            return SyncFailure("session_changed", null, false)
        }
        if (response.isSuccessful && response.body() != null) {
            return ContactClipboardSecurityOperation.Success(response.body()!!)
        }
        return mapErrorResponse(response)
    }

    data class CachedSyncState constructor(
        val status: CustodyState,
        val sessionHandle: String?,
        val updatedAtMillis: Long,
    )

    /**
     * Builds the review for one contact. It first makes sure the own key set is in step through
     * syncKeySet, then loads the contact's trust. It derives check codes for the current remote
     * set and, in FirstUse or Changed state, for the candidate set.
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
        /**
         * Checked after both network steps, so no review is built for an identity that is no
         * longer signed in.
         */
        if (!sessionStore.isCurrentIdentity(identity)) {
            return SyncFailure(
                code = "session_changed",
                retryNotBeforeUtc = null,
                retryable = false,
            )
        }

        val loadResult = (trustResult as ContactClipboardSecurityOperation.Success<ContactClipboardSecuritySnapshot>).value
        val local = loadResult.localKeySet
        val localPublicKeySet = local?.publicKeySet ?: return SyncFailure(
            code = "local_key_unavailable",
            retryNotBeforeUtc = null,
            retryable = false,
        )

        val state = loadResult.state
        val scope = loadResult.scope
        val candidate = loadResult.candidateKeySet
        val remote = loadResult.remoteKeySet
        val checkCode = remote?.let {
            computeContactCheckCode(
                relayDomain = scope.relayDomain,
                local = localPublicKeySet,
                remote = remote
            )
        }
        /**
         * Only FirstUse and Changed have a candidate to compare. In Tofu or Verified the candidate
         * code stays null.
         */
        val candidateReview = if (
            state == ContactSecurityState.FirstUse || state == ContactSecurityState.Changed
        ) {
             candidate
        } else {
            null
        }
        val pendingCheckCode = candidateReview?.let {
            candidate?.let {
                computeContactCheckCode(
                    relayDomain = scope.relayDomain,
                    local = localPublicKeySet,
                    remote = candidateReview
                )
            }
        }
        /**
         * Hashes are hex strings. candidateHash is filled only in Changed; runSecurityOperation
         * later compares it with the candidate's hex hash to detect a candidate replaced since the
         * review.
         */
        val remoteDigest = remote?.hash()?.toHex()
        val candidateDigest = if (state == ContactSecurityState.Changed) {
             candidate?.hash()?.toHex()
        } else {
            null
        }

        /**
         * recipientUserId and participantId both carry the remote participant id. trustRevision
         * and localParticipantId are echoed back so runSecurityOperation can reject a stale
         * review.
         */
        return ContactClipboardSecurityOperation.Success(
            value =  FileContactSecurityReview(
                owner = identity,
                recipientUserId = scope.remoteParticipantId,
                participantId = scope.remoteParticipantId,
                state = state,
                currentCode = checkCode,
                candidateCode = pendingCheckCode,
                currentHash = remoteDigest,
                candidateHash = candidateDigest,
                trustRevision = loadResult.trustRevision,
                localParticipantId = scope.localParticipantId,
            )
        )
    }

    /**
     * Returns a non-retryable failure carrying the given code and reports it once per scope.
     * Set.add returns false for a repeat, so the report is skipped until a successful trust result
     * removes the scope's entry.
     */
    fun recordSession(scope: ContactTrustScope, sessionHandle: String): SyncFailure {
        var shouldEmitDivergence = false
        synchronized(pendingRequests) {
            val pendingSet = pendingRequests.getOrPut(scope) { linkedSetOf() }
            shouldEmitDivergence = pendingSet.add(sessionHandle)
        }
        if (shouldEmitDivergence) {
            // Best-effort report: any failure while reporting is ignored.
            runCatching {
                Sentry.withScope(SentryEventReporter(sessionHandle, 3))
            }
        }
        return SyncFailure(sessionHandle, null, false)
    }

    /**
     * Returns local custody unchanged when it is Ready and, if a hash is required, matches that
     * hash in a constant-time comparison. Otherwise it publishes the device key, runs a forced
     * owner file-key sync and reads custody again. Unavailable custody is returned without a sync,
     * and any exception or identity change falls back to the first read.
     */
    suspend fun refreshLocalKeys(
        identity: DeviceIdentity,
        relayDomain: String,
        participantId: String,
        requiredHash: ByteArray?,
        forceSync: Boolean
    ): ContactKeyCustodyLoadResult {
        val local = keyStore.readKeySetState(
            relayDomain = relayDomain,
            participantId = participantId,
        )
        if (local.status == CustodyState.Unavailable) {
            return local
        }
        // forceSync skips this shortcut even for a matching Ready set. syncKeySet and
        // resolveOwnKeySet set it when the relay reports approval_required custody.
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
            relayKeyProvider.get().settledOwners.remove(identity)
            relayKeyProvider.get().syncOwnerFileKeys(
                forceSync = true,
                identity = identity
            )
            if (!sessionStore.isCurrentIdentity(identity)) {
                return local
            }
            keyStore.readKeySetState(
                relayDomain = relayDomain,
                participantId = participantId,
            )
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            local
        }
    }

    /**
     * Publishes the device key and then runs the owner file-key sync. forceSync only decides
     * whether settledOwners is cleared first; the sync call itself always passes forceSync =
     * false. Exceptions give Transient, and a missing or changed identity gives NotAttempted.
     */
    suspend fun attemptKeyRelease(forceSync: Boolean): FileOwnerOperationResult {
        val identity = sessionStore.getIdentity() ?: return FileOwnerOperationResult.NotAttempted
        return try {
            syncCurrentSession()
            if (!sessionStore.isCurrentIdentity(identity)) {
                return FileOwnerOperationResult.NotAttempted
            }
            val provider = relayKeyProvider.get()
            if (forceSync) {
                provider.settledOwners.remove(identity)
            }
            provider.syncOwnerFileKeys(
                forceSync = false,
                identity = identity
            )
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            FileOwnerOperationResult.Transient
        }
    }

    // MARK: - Contact Clipboard Trust

    suspend fun loadSecurityState(snapshot: ContactClipboardSecuritySnapshot): ContactClipboardSecurityOperation<*> {
        // Promotes the snapshot's current remote key set to verified. verifySafetyNumber runs
        // under updateRecord with the snapshot's revision, and resolveTrustUpdate is called with
        // requireVerified = true, so the record must end Current at Verified level for exactly
        // that key set.
        val remoteKeySet = snapshot.remoteKeySet ?: return SyncFailure(
            code = "keyset_missing",
            retryNotBeforeUtc = null,
            retryable = false,
        )
        val scope = snapshot.scope
        val trustRevision = snapshot.trustRevision
        val result = trustStore.updateRecord(scope, trustRevision) { it.verifySafetyNumber(
            remoteKeySet,
            trustRevision,
        ) }
        return resolveTrustUpdate(
            snapshot,
            result,
            remoteKeySet,
            true
        )
    }

    /**
     * Accepts the snapshot's pending candidate. allowFirstUse is passed both to
     * acceptPendingKeySet and as requireVerified. A forced acceptance must therefore end Verified,
     * while an unforced one may end at a lower level.
     */
    suspend fun computeSecurityState(
        snapshot: ContactClipboardSecuritySnapshot,
        acceptChange: Boolean,
        allowFirstUse: Boolean
    ): ContactClipboardSecurityOperation<*> {
        val candidateKeySet = snapshot.candidateKeySet ?: return SyncFailure(
            code = "keyset_missing",
            retryNotBeforeUtc = null,
            retryable = false,
        )
        val scope = snapshot.scope
        val trustRevision = snapshot.trustRevision
        val result = trustStore.updateRecord(scope, trustRevision) { it.acceptPendingKeySet(
            candidateKeySet,
            trustRevision,
            allowFirstUse,
            acceptChange,
        ) }
        return resolveTrustUpdate(
            snapshot,
            result,
            candidateKeySet,
            allowFirstUse
        )
    }

    /**
     * True only when the relay reports a current key set with no approval and no quarantine
     * pending, on this relay, and local custody is Ready with the same hash. Any error, missing
     * body or changed identity gives false.
     */
    suspend fun isOwnKeySetValid(): Boolean {
        val identity = sessionStore.getIdentity() ?: return false
        val relayOrigin = runCatching {
            CryptoHelpers.normalizeOrigin(sessionStore.getServerUrl().orEmpty())
        }.getOrNull() ?: return false
        val response = try {
            api.getContactClipboardOwnKeySet(
                includeRekey = true,
                expectedSession = identity
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            return false
        }
        if (!sessionStore.isCurrentIdentity(identity) || !response.isSuccessful) {
            // The error body is closed on failure so that the underlying connection is released.
            if (!response.isSuccessful) response.errorBody()?.close()
            return false
        }
        val keySetResponse = response.body() ?: return false
        if (keySetResponse.state != "current" || keySetResponse.custody == "approval_required" ||
            !keySetResponse.quarantineEndsAtUtc.isNullOrBlank()
        ) return false
        val publicKeySet = runCatching {
            keySetResponse.toPublicKeySet()
        }.getOrNull() ?: return false
        if (publicKeySet.relayDomain != relayOrigin) return false
        val local = keyStore.readKeySetState(relayOrigin, publicKeySet.participantId)
        return local.status == CustodyState.Ready &&
            local.keySet?.publicKeySet?.hash()?.contentEquals(publicKeySet.hash()) == true
    }

    /**
     * Carries out a review the user acted on. Freshly loaded trust must still match the review's
     * local participant, trust revision and state. With force, activeCode must equal the check
     * code of the key set being confirmed; without force, a Changed review must still name the
     * same candidate hash.
     */
    suspend fun runSecurityOperation(
        request: FileContactSecurityReview,
        force: Boolean
    ): ContactClipboardSecurityOperation<*> {
        if (!sessionStore.isCurrentIdentity(request.owner)) {
            return SyncFailure("session_changed", null, false)
        }
        val initial = getContactTrust(request.participantId).let {
            if (it is SyncFailure) return it
            (it as ContactClipboardSecurityOperation.Success<ContactClipboardSecuritySnapshot>).value
        }
        val scope = initial.scope
        val state = initial.state
        if (scope.localParticipantId != request.localParticipantId ||
            initial.trustRevision != request.trustRevision ||
            state != request.state
        ) return SyncFailure("state_conflict", null, false)
        val local = initial.localKeySet
            ?: return SyncFailure("local_key_unavailable", null, false)
        val localPublic = local.publicKeySet
            ?: return SyncFailure("local_key_unavailable", null, false)
        val candidate = initial.candidateKeySet
        if (force) {
            // The key set the user's code refers to: the candidate in FirstUse and Changed, the
            // current remote set in Tofu and Verified. Unavailable has none and fails with
            // keyset_missing.
            val latestCandidate = when (state) {
                ContactSecurityState.FirstUse -> candidate
                ContactSecurityState.Tofu -> initial.remoteKeySet
                ContactSecurityState.Changed -> candidate
                ContactSecurityState.Verified -> initial.remoteKeySet
                ContactSecurityState.Unavailable -> null
            } ?: return SyncFailure("keyset_missing", null, false)
            val check = computeContactCheckCode(
                scope.relayDomain,
                localPublic,
                latestCandidate
            )
            if (request.activeCode == null || check != request.activeCode) {
                return SyncFailure("state_conflict", null, false)
            }
        } else if (state == ContactSecurityState.Changed) {
            val currentHash = candidate?.hash()?.let { ManualTransferCrypto.toHex(it) }
            if (request.candidateHash == null || currentHash != request.candidateHash) {
                return SyncFailure("state_conflict", null, false)
            }
        }
        // FirstUse runs checkTrust, which records the key; without force that result is returned,
        // with force it is then promoted through loadSecurityState. Tofu is promoted only with
        // force. Changed accepts the candidate and requires Verified only when forced. Verified is
        // returned as it is.
        return when (state) {
            ContactSecurityState.FirstUse -> {
                val checked = checkTrust(initial)
                if (!force || checked is SyncFailure) return checked
                loadSecurityState(
                    (checked as ContactClipboardSecurityOperation.Success<ContactClipboardSecuritySnapshot>).value
                )
            }
            ContactSecurityState.Tofu ->
                if (force) loadSecurityState(initial) else ContactClipboardSecurityOperation.Success(initial)
            ContactSecurityState.Changed -> computeSecurityState(initial, true, force)
            ContactSecurityState.Verified -> ContactClipboardSecurityOperation.Success(initial)
            ContactSecurityState.Unavailable ->
                SyncFailure("trust_unavailable", null, false)
        }
    }

    /**
     * Publishes the device key at most once per identity. publishDeviceKey sets publishedIdentity
     * only after a full success, so later calls for that identity return at once, and failed ones
     * are tried again next time.
     */
    suspend fun syncCurrentSession() {
        val identity = sessionStore.getIdentity() ?: return
        if (publishedIdentity.get() == identity) return
        try {
            publishDeviceKey(identity)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            // Publication errors are ignored here.
        }
    }

    /**
     * Makes sure this device holds a local contact clipboard key set that matches the one the
     * relay has for the signed-in participant, publishing the local one when the relay has none.
     */
    suspend fun syncKeySet(): ContactClipboardSecurityOperation<ContactClipboardLocalKeySet> {
        // The session is captured once, and each later network step checks isCurrent(session), so
        // results that arrive after a session switch are dropped.
        val session = sessionStore.currentSession()
        val identity = sessionStore.getIdentity()
            ?: return SyncFailure("session_unavailable", null, false)

        val response = try {
            api.getContactClipboardOwnKeySet(true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return SyncFailure("network_unavailable", null, true)
        }
        if (!sessionStore.isCurrent(session)) {
            return SyncFailure("session_changed", null, false)
        }

        // On a failed response participantId is null, and resolveParticipantId falls back to the
        // cached id or the quota endpoint.
        val participantId = response.body()?.takeIf { response.isSuccessful }?.participantId
        val resolution = resolveParticipantId(participantId, identity)
        val participant = (resolution as? ContactClipboardParticipantResult)?.participant
            ?: return resolution.provide()

        val relayDomain = runCatching {
            CryptoHelpers.normalizeOrigin(sessionStore.relayDomain() ?: "")
        }.getOrNull()
        val quarantineEndsAtUtc = response.body()?.quarantineEndsAtUtc
        // A non-blank quarantineEndsAtUtc blocks both automatic rekey paths below.
        val quarantined = !(quarantineEndsAtUtc == null || quarantineEndsAtUtc.isBlank())

        // A prepared repair is finished by rekeying, at most as often as the lock allows.
        if (relayDomain != null && !quarantined &&
            keyStore.readKeySetState(relayDomain, participant).status == CustodyState.RepairPrepared
        ) {
            val repairKey = buildCacheKey(relayDomain, identity)
            if (!auditLogger.canImport(repairKey)) {
                return SyncFailure("local_key_repair_required", null, false)
            }
            // No review is passed, so syncOwnKeySet takes the participant from the relay response
            // and skips the comparison with a prior review.
            val result = syncOwnKeySet(identity, null)
            when (result) {
                is ContactClipboardSecurityOperation.Success -> auditLogger.markSucceeded(repairKey)
                is SyncFailure -> auditLogger.markFailed(repairKey, result.code, result.retryable)
            }
            return result
        }

        // Fast path when the relay has a current key set. refreshLocalKeys is asked for that exact
        // hash and forces a sync when custody awaits approval.
        if (relayDomain != null && response.isSuccessful && response.body()?.state == "current") {
            val publicKeySet = runCatching { response.body()!!.toPublicKeySet() }.getOrNull()
                ?: return SyncFailure("invalid_keyset", null, false)
            val approvalRequired = response.body()?.custody == "approval_required"
            val lookup = refreshLocalKeys(identity, relayDomain, participant, publicKeySet.hash(), approvalRequired)
            val state = lookup.status
            val keySet = lookup.keySet
            if (state == CustodyState.Ready && keySet != null &&
                Arrays.equals(keySet.publicKeySet.hash(), publicKeySet.hash())
            ) {
                return ContactClipboardSecurityOperation.Success(keySet)
            }
            // Missing after the refresh is reported as account_key_approval_required. Any other
            // non-matching status falls through to the local lookup below.
            if (lookup.status == CustodyState.Missing) {
                return SyncFailure("account_key_approval_required", null, false)
            }
        }

        // Local lookup order: active custody, then loadLocalKeySet, then recoverKeySet, the last
        // only on a relay 404. An unparsable relay domain gives invalid_relay.
        val localResult: ContactClipboardSecurityOperation<ContactClipboardLocalKeySet> = runCatching {
            CryptoHelpers.normalizeOrigin(sessionStore.relayDomain() ?: "")
        }.fold(
            onSuccess = { relay ->
                var lookup = keyStore.readKeySetState(relay, participant)
                if (lookup.status == CustodyState.Missing) {
                    lookup = keyStore.loadLocalKeySet(relay, participant)
                }
                // With no key set on the relay (404) and none here, this device makes the account's first one.
                if (lookup.status == CustodyState.Missing && response.code() == 404) lookup = keyStore.recoverKeySet(relay, participant)
                val state = lookup.status
                val keySet = lookup.keySet
                if (state == CustodyState.Ready && keySet != null) {
                    ContactClipboardSecurityOperation.Success(keySet)
                } else {
                    // LegacyAlias and RepairPrepared need a repair; every other status that is not
                    // Ready is local_key_unavailable.
                    val reason = if (state in setOf(CustodyState.LegacyAlias, CustodyState.RepairPrepared)) {
                        "local_key_repair_required"
                    } else {
                        "local_key_unavailable"
                    }
                    SyncFailure(reason, null, false)
                }
            },
            onFailure = { SyncFailure("invalid_relay", null, false) }
        )
        val localKeySet = (localResult as? ContactClipboardSecurityOperation.Success)?.value ?: return localResult

        if (response.isSuccessful && response.body() != null) {
            val remoteKeySet = runCatching { response.body()!!.toPublicKeySet() }.getOrNull()
                ?: return SyncFailure("invalid_keyset", null, false)
            // A rekey_required relay state whose key set still equals the local one is resolved by
            // rekeying through syncOwnKeySet. The gate applies only when the relay domain is
            // known; without it the rekey runs ungated and nothing is recorded.
            if (response.body()!!.state == "rekey_required" && !quarantined &&
                Arrays.equals(remoteKeySet.hash(), localKeySet.publicKeySet.hash())
            ) {
                val repairKey = relayDomain?.let { buildCacheKey(it, identity) }
                if (repairKey == null || auditLogger.canImport(repairKey)) {
                    val result = syncOwnKeySet(identity, null)
                    if (repairKey != null) {
                        when (result) {
                            is ContactClipboardSecurityOperation.Success -> auditLogger.markSucceeded(repairKey)
                            is SyncFailure -> auditLogger.markFailed(repairKey, result.code, result.retryable)
                        }
                    }
                    return result
                }
            }
            // Any other state that is not current is a state_conflict. This includes
            // rekey_required when the gate refuses or the hashes differ.
            if (response.body()!!.state != "current") {
                return SyncFailure("state_conflict", null, false)
            }
            return if (Arrays.equals(remoteKeySet.hash(), localKeySet.publicKeySet.hash())) {
                ContactClipboardSecurityOperation.Success(localKeySet)
            } else {
                // Reports the key set mismatch to Sentry.
                runCatching { io.sentry.Sentry.withScope { } }
                SyncFailure("local_keyset_mismatch", null, false)
            }
        }
        // Only 404 means the relay has no key set yet; every other error goes through
        // mapErrorResponse.
        if (response.code() != 404) {
            return mapErrorResponse(response)
        }

        // The relay has no key set yet: register and publish the local one.
        try {
            publishDeviceKey(identity)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return SyncFailure("network_unavailable", null, true)
        }
        if (!sessionStore.isCurrent(session)) {
            return SyncFailure("session_changed", null, false)
        }
        val publicKeySet = localKeySet.publicKeySet
        // The first publish sends fixed expected values, revision 0 and epoch 1, unlike
        // toPutRequest, which copies them from a relay response.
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
            return SyncFailure("network_unavailable", null, true)
        }
        if (!sessionStore.isCurrent(session)) {
            return SyncFailure("session_changed", null, false)
        }
        if (putResponse.isSuccessful && putResponse.body() != null) {
            val storedKeySet = runCatching { putResponse.body()!!.toPublicKeySet() }.getOrNull()
                ?: return SyncFailure("invalid_keyset", null, false)
            // The stored set must hash the same as the set that was sent. On success the cached
            // participant id is dropped, so the next resolution queries again.
            if (Arrays.equals(storedKeySet.hash(), publicKeySet.hash())) {
                cachedState.set(null)
                return ContactClipboardSecurityOperation.Success(localKeySet)
            }
            return SyncFailure("local_keyset_mismatch", null, false)
        }
        return mapErrorResponse(putResponse)
    }

    /**
     * Resolves this device's own contact clipboard key set against the relay, publishing the
     * locally held one when the relay has none yet.
     */
    internal suspend fun resolveOwnKeySet(
        identity: DeviceIdentity,
        participantId: String,
        allowBootstrap: Boolean,
    ): ContactClipboardSecurityOperation<ContactClipboardLocalKeySet> {
        // Unlike syncKeySet, this compares identities rather than a session object. Any outcome
        // where no usable local set is found becomes manual_e2e_account_key_approval_required.
        if (!sessionStore.isCurrentIdentity(identity)) return SyncFailure("session_changed", null, false)
        val relayDomain = runCatching { CryptoHelpers.normalizeOrigin(sessionStore.getServerUrl() ?: "") }
            .getOrElse { return SyncFailure("invalid_relay", null, false) }
        val remoteResponse = try {
            api.getContactClipboardOwnKeySet()
        } catch (e: Exception) {
            return if (e is CancellationException) throw e else SyncFailure("network_unavailable", null, true)
        }
        if (!sessionStore.isCurrentIdentity(identity)) return SyncFailure("session_changed", null, false)
        if (remoteResponse.isSuccessful) {
            val remoteResponseBody = remoteResponse.body()
            // A successful response in any state other than current, rekey_required included,
            // needs approval rather than a repair here.
            if (remoteResponseBody?.state != "current") {
                return SyncFailure("manual_e2e_account_key_approval_required", null, false)
            }
            val remote = runCatching { remoteResponseBody.toPublicKeySet() }.getOrElse { return SyncFailure("invalid_keyset", null, false) }
            if (remote.relayDomain != relayDomain || remote.participantId != participantId) {
                return SyncFailure("local_keyset_mismatch", null, false)
            }
            val approvalRequired = remoteResponseBody.custody == "approval_required"
            // The relay's exact hash is required. The loaded set must also pass the private-key
            // binding check before it is returned.
            val loaded = refreshLocalKeys(identity, relayDomain, participantId, remote.hash(), approvalRequired)
            loaded.keySet?.takeIf { loaded.status == CustodyState.Ready }?.takeIf {
                runCatching { it.validatePrivateKeyBinding() }.isSuccess &&
                    it.publicKeySet.hash().contentEquals(remote.hash())
            }?.let { local -> return ContactClipboardSecurityOperation.Success(local) }
            return SyncFailure("manual_e2e_account_key_approval_required", null, false)
        }
        if (remoteResponse.code() != 404) return mapErrorResponse(remoteResponse)
        // Without allowBootstrap, only the account's sole active device publishes from local keys.
        if (!allowBootstrap && !isOnlyActiveDevice(identity)) {
            return SyncFailure("manual_e2e_account_key_approval_required", null, false)
        }
        // The account's only device makes the account's first key set when it holds none yet.
        if (keyStore.readKeySetState(relayDomain, participantId).status == CustodyState.Missing &&
            keyStore.loadLocalKeySet(relayDomain, participantId).status == CustodyState.Missing
        ) keyStore.recoverKeySet(relayDomain, participantId)
        // Custody is read again after a possible recovery, falling back to loadLocalKeySet while
        // active custody is still missing.
        val activeLoadResult = keyStore.readKeySetState(relayDomain, participantId)
        val loadedResult = if (activeLoadResult.status == CustodyState.Missing) {
            keyStore.loadLocalKeySet(relayDomain, participantId)
        } else {
            activeLoadResult
        }
        val loaded = loadedResult.keySet
        if (loadedResult.status != CustodyState.Ready || loaded == null) return SyncFailure("manual_e2e_account_key_approval_required", null, false)
        if (!sessionStore.isCurrentIdentity(identity)) return SyncFailure("session_changed", null, false)
        // Before publishing, the local set must pass the private-key binding check and belong to
        // this relay and participant.
        if (
            !runCatching { loaded.validatePrivateKeyBinding() }.isSuccess ||
            loaded.publicKeySet.relayDomain != relayDomain ||
            loaded.publicKeySet.participantId != participantId
        ) {
            return SyncFailure("local_keyset_mismatch", null, false)
        }
        try {
            publishDeviceKey(identity)
        } catch (e: Exception) {
            return if (e is CancellationException) throw e else SyncFailure("network_unavailable", null, true)
        }
        if (!sessionStore.isCurrentIdentity(identity)) return SyncFailure("session_changed", null, false)
        val public = loaded.publicKeySet
        val publicPayload = ContactClipboardKeySetPutRequest(
            relayDomain = public.relayDomain,
            participantId = public.participantId,
            keySetId = public.keySetId,
            receivePublicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(public.receivePublicKey),
            signingPublicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(public.signingPublicKey),
            selfSignature = Base64.getUrlEncoder().withoutPadding().encodeToString(public.selfSignature),
            expectedDirectoryRevision = 0L,
            expectedGrantEpoch = 1L,
            explicitOwnerIntent = true
        )
        val putResponse = try {
            api.putContactClipboardOwnKeySet(publicPayload)
        } catch (e: Exception) {
            return if (e is CancellationException) throw e else SyncFailure("network_unavailable", null, true)
        }
        if (!sessionStore.isCurrentIdentity(identity)) return SyncFailure("session_changed", null, false)
        val putSet = runCatching { putResponse.body()?.toPublicKeySet() }.getOrNull()
        // Success needs a current state and a returned set on the same relay and participant with
        // the same hash. Grants for pending devices are then uploaded before returning.
        if (putResponse.isSuccessful &&
            putResponse.body()?.state == "current" &&
            putSet?.participantId == participantId &&
            putSet.relayDomain == relayDomain &&
            putSet.hash().contentEquals(public.hash())
        ) {
            syncOwnDeviceGrants()
            return ContactClipboardSecurityOperation.Success(loaded)
        }
        // On 409 the relay's set is fetched again. It is accepted only if local custody, refreshed
        // for that exact hash, already holds it; anything else needs approval or is a mismatch.
        if (putResponse.code() == 409) {
            val refetched = try {
                api.getContactClipboardOwnKeySet()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                null
            }
            if (!sessionStore.isCurrentIdentity(identity)) return SyncFailure("session_changed", null, false)
            if (refetched == null || !refetched.isSuccessful) return SyncFailure("local_keyset_mismatch", null, false)
            val remoteData = refetched.body()
            val remote = runCatching { remoteData?.toPublicKeySet() }.getOrNull()
            if (
                remoteData?.state != "current" ||
                remote == null ||
                remote.relayDomain != relayDomain ||
                remote.participantId != participantId
            ) {
                return SyncFailure("local_keyset_mismatch", null, false)
            }
            val approvalRequired = remoteData.custody == "approval_required"
            val retryLoaded = refreshLocalKeys(identity, relayDomain, participantId, remote.hash(), approvalRequired)
            retryLoaded.keySet?.takeIf { retryLoaded.status == CustodyState.Ready }
                ?.takeIf { it.publicKeySet.hash().contentEquals(remote.hash()) }
                ?.let { local -> return ContactClipboardSecurityOperation.Success(local) }
            return SyncFailure("manual_e2e_account_key_approval_required", null, false)
        }
        return SyncFailure("local_keyset_mismatch", null, false)
    }

    /**
     * Reports an offer-listing failure once per direction and identity. session_changed and
     * session_unavailable are never reported.
     */
    fun publishSession(incoming: Boolean, identity: DeviceIdentity, failure: SyncFailure) {
        if (
            failure.code == "session_changed" ||
            failure.code == "session_unavailable"
        ) return
        // The check and the update run under lock, so two concurrent failures for the same
        // identity produce a single report.
        val changed = synchronized(lock) {
            if (latestSessions[incoming] == identity) false
            else {
                latestSessions[incoming] = identity
                true
            }
        }
        if (changed) {
            runCatching {
                Sentry.withScope { scope -> scope.setTag("contact_clipboard_offers", if (incoming) "incoming" else "outgoing") }
            }
        }
    }

    /**
     * Decides whether the account's own key set needs a repair review. Returns null when nothing
     * is to be done: a permanent 404, a matching Ready local set, or no orphan rekey and no
     * cooldown time. Throws ApprovalException with the formatted time during a cooldown, and
     * throws for anything it cannot verify.
     */
    suspend fun checkKeySetState(identity: DeviceIdentity): ContactIdentityRepairReview? {
        sessionStore.requireIdentity(identity)
        val response = api.getContactClipboardOwnKeySet(true, identity)
        sessionStore.requireIdentity(identity)
        if (response.code() == 404) {
            // Only a 404 body of at most 1024 bytes that the helper judges permanent counts as
            // proof that no key set exists. Any other 404 is treated as unverifiable.
            val proof = response.errorBody()?.use { body ->
                val source = body.source()
                source.request(1025)
                source.buffer.size <= 1024 &&
                    ApiResponseHelpers.isPermanentNotFound(source.buffer.readUtf8())
            } ?: false
            if (proof) return null
            error("File security could not be verified. Existing keys were preserved.")
        }
        if (!response.isSuccessful) {
            error("File security could not be verified. Existing keys were preserved.")
        }
        val body = checkNotNull(response.body())
        if (body.state !in setOf("current", "rekey_required")) error("File security needs review.")
        val domain = CryptoHelpers.normalizeOrigin(sessionStore.serverUrl ?: "")
        val keySet = body.toPublicKeySet()
        if (keySet.relayDomain != domain) error("Check failed.")
        // missingNeedsReset is true when local custody lacks the relay's set and the relay allows
        // an orphan rekey. It is false when custody already holds the set and only a repair
        // remains.
        val missingNeedsReset = if (body.state == "current") {
            val load = keyStore.readKeySetState(domain, keySet.participantId)
            val localPresent = load.status == CustodyState.Ready ||
                load.status == CustodyState.RepairPrepared
            val matches = localPresent &&
                load.keySet?.publicKeySet?.hash()?.contentEquals(keySet.hash()) == true
            // Example: RepairPrepared custody whose hash equals the relay's gives false, so a
            // review is still returned to finish that repair.
            if (load.status == CustodyState.RepairPrepared && matches) false
            // A matching key set that is already ready needs no new record.
            else if (matches) return null
            else if (body.orphanRekeyAvailable == true) true
            else {
                val ready = formatRelayUtcTimestamp(body.orphanRekeyAvailableAtUtc)
                if (ready != null) {
                    throw ApprovalException("New contact keys can be set up after $ready.")
                }
                return null
            }
        } else {
            // For rekey_required, custody counts only if it holds this exact hash and is Ready; a
            // different set is treated like Unavailable.
            val participantId = keySet.participantId
            val hash = keySet.hash()
            // Only custody holding this exact key set counts; anything else is Unavailable.
            val load = keyStore.readKeySetState(domain, participantId).takeIf {
                it.keySet?.publicKeySet?.hash()?.contentEquals(hash) == true
            } ?: ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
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
        // These values are what applyKeySetChange and syncOwnKeySet later compare against the
        // relay's fresh state.
        return ContactIdentityRepairReview(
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
     * Requires a device key, and an auth session id equal to this identity's device id. Revoked
     * and server-agent entries are ignored. Example: this device plus a revoked one gives true;
     * this device plus another active one gives false; an empty list gives false.
     */
    suspend fun isOnlyActiveDevice(identity: DeviceIdentity): Boolean {
        if (!sessionStore.isCurrentIdentity(identity)) return false
        val session = sessionStore.authState
        val deviceKey = session.deviceKey
        if (deviceKey.isNullOrBlank() || session.sessionId != identity.deviceId) {
            return false
        }
        val response = try {
            api.getMyDevices(expectedSession = session)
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
        return devices.isNotEmpty() && devices.all { it.deviceId == identity.deviceId }
    }

    /**
     * Gathers every page of incoming or sent offers into one response with a null next cursor. A
     * blank cursor, or one already seen, ends with invalid_response, so a relay that repeats a
     * cursor cannot keep the loop running.
     */
    suspend fun collectOffers(
        incoming: Boolean,
        limit: Int,
    ): ContactClipboardSecurityOperation<ContactClipboardOfferPageResponse> {
        val identity = sessionStore.identity ?: return SyncFailure(
            "session_unavailable",
            null,
            false,
        )
        val offers = ArrayList<ContactClipboardOfferResponse>()
        val cursors = LinkedHashSet<String>()
        var cursor: String? = null
        // Cancellation and the session are checked before each request and again after each page,
        // so a cancelled or switched collector stops between pages.
        currentCoroutineContext().ensureActive()
        if (!sessionStore.isCurrentIdentity(identity)) {
            return SyncFailure("session_changed", null, false)
        }
        var result = authorizedCall {
            if (incoming) {
                api.getIncomingContactClipboardOffers(limit, cursor)
            } else {
                api.getSentContactClipboardOffers(limit, cursor)
            }
        }
        while (true) {
            currentCoroutineContext().ensureActive()
            if (!sessionStore.isCurrentIdentity(identity)) {
                return SyncFailure("session_changed", null, false)
            }
            val page = when (result) {
                is ContactClipboardSecurityOperation.Success -> result.value as ContactClipboardOfferPageResponse
                is SyncFailure -> {
                    publishSession(incoming, identity, result)
                    return result
                }
            }
            val items = page.offers ?: return SyncFailure(
                "invalid_response", null, false,
            ).also { publishSession(incoming, identity, it) }
            offers.addAll(items)
            // A null nextCursor marks the last page.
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
            if (!sessionStore.isCurrentIdentity(identity)) {
                return SyncFailure("session_changed", null, false)
            }
            result = authorizedCall {
                if (incoming) {
                    api.getIncomingContactClipboardOffers(limit, cursor)
                } else {
                    api.getSentContactClipboardOffers(limit, cursor)
                }
            }
        }
        // After a complete listing, the failure marker for this direction is removed only if it
        // belongs to this identity, so a later failure is reported again.
        synchronized(lock) { if (latestSessions[incoming] == identity) latestSessions.remove(incoming) }
        return ContactClipboardSecurityOperation.Success(ContactClipboardOfferPageResponse(offers, null))
    }

    /**
     * Loads the local key set and the contact's published set, then reconciles them with the
     * stored trust record. With no record the contact is FirstUse, with the remote set as
     * candidate and revision 0. A Ready record is advanced with the fresh remote set. An
     * Unavailable store gives an Unavailable snapshot without a candidate.
     */
    suspend fun getContactTrust(contactId: String): ContactClipboardSecurityOperation<*> {
        val identity = sessionStore.getIdentity() ?: return SyncFailure("session_unavailable", null, false)
        val relayDomain = runCatching {
            CryptoHelpers.normalizeOrigin(sessionStore.getServerUrl().orEmpty())
        }.getOrElse { return SyncFailure("invalid_relay", null, false) }
        val resolution = resolveParticipantId(null, identity)
        val localParticipantId = (resolution as? ContactClipboardParticipantResult)
            ?.participant ?: return resolution.provide()
        // The contact id must normalize as a UUID and differ from the local participant, otherwise
        // invalid_participant or self_contact is returned.
        val partnerId = normalizeUuid(contactId) ?: return SyncFailure("invalid_participant", null, false)
        if (localParticipantId == partnerId) return SyncFailure("self_contact", null, false)
        val scope = runCatching {
            ContactTrustScope(
                relayDomain = relayDomain,
                localParticipantId = localParticipantId,
                remoteParticipantId = partnerId
            )
        }.getOrElse { return SyncFailure("invalid_scope", null, false) }

        // With requiredHash null, any Ready local set is accepted without a sync.
        val localKey = refreshLocalKeys(
            identity = identity,
            relayDomain = relayDomain,
            participantId = localParticipantId,
            requiredHash = null,
            forceSync = false
        )
        val localKeySet = localKey.keySet
        // Missing maps to local_key_missing, Mismatch and CorruptedLocal to
        // local_key_repair_required, and any other status that is not Ready to
        // local_key_unavailable.
        if (localKey.status != CustodyState.Ready || localKeySet == null) {
            return SyncFailure(
                when (localKey.status) {
                    CustodyState.Missing -> "local_key_missing"
                    CustodyState.Mismatch, CustodyState.CorruptedLocal ->
                        "local_key_repair_required"
                    else -> "local_key_unavailable"
                },
                null,
                false
            )
        }

        val response = try {
            api.getContactClipboardContactKeySet(partnerId)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return SyncFailure("network_unavailable", null, true)
        }
        if (!sessionStore.isCurrentIdentity(identity)) {
            return SyncFailure("session_changed", null, false)
        }
        if (response.code() == 404) {
            return SyncFailure("contact_keyset_missing", null, false)
        }
        if (!response.isSuccessful) return mapErrorResponse(response)
        val remote = runCatching { response.body()?.toPublicKeySet() }.getOrNull()
            ?: return SyncFailure("invalid_keyset", null, false)
        // A key set for another relay or participant is tagged and rejected as invalid_keyset.
        if (remote.relayDomain != relayDomain || remote.participantId != partnerId) {
            runCatching {
                Sentry.withScope { it.setTag("contact_keyset", "scope_mismatch") }
            }
            return SyncFailure("invalid_keyset", null, false)
        }

        val loadStatus = trustStore.loadRecord(scope)
        if (!sessionStore.isCurrentIdentity(identity)) {
            return SyncFailure("session_changed", null, false)
        }
        val mutation = when (loadStatus.status) {
            ContactKeyStatus.Missing -> {
                return ContactClipboardSecurityOperation.Success(
                    ContactClipboardSecuritySnapshot(
                        state = ContactSecurityState.FirstUse,
                        scope = scope,
                        localKeySet = localKeySet,
                        remoteKeySet = remote,
                        candidateKeySet = remote,
                        trustRevision = 0L
                    )
                )
            }
            ContactKeyStatus.Ready -> {
                val current = loadStatus.record ?: return SyncFailure("trust_record_missing", null, false)
                // The update is conditioned on the revision just read, and its outcome is checked
                // through outcomeFailure below.
                trustStore.updateRecord(
                    scope = scope,
                    expectedRevision = current.revision,
                ) { it.advanceForFreshOffer(remote, current.revision) }
            }
            ContactKeyStatus.Unavailable -> {
                return ContactClipboardSecurityOperation.Success(
                    ContactClipboardSecuritySnapshot(
                        state = ContactSecurityState.Unavailable,
                        scope = scope,
                        localKeySet = localKeySet,
                        remoteKeySet = remote,
                        candidateKeySet = null,
                        trustRevision = 0L
                    )
                )
            }
        }
        if (!sessionStore.isCurrentIdentity(identity)) {
            return SyncFailure("session_changed", null, false)
        }
        outcomeFailure(scope, mutation.status)?.let { return it }
        val current = mutation.record ?: return recordSession(scope, "trust_unavailable")
        // A record for another scope, or a Current record whose key differs from the fetched one,
        // is reported as trust_unavailable.
        if (
            current.scope != scope ||
            (current.status == ContactTrustStatus.Current &&
                !current.currentHash().contentEquals(remote.hash()))
        ) {
            return recordSession(scope, "trust_unavailable")
        }
        // A good result clears the scope's reported codes, so the next divergence is reported
        // again.
        synchronized(pendingRequests) { pendingRequests.remove(scope) }
        return ContactClipboardSecurityOperation.Success(
            toTrustState(
                scope,
                localKeySet,
                current.currentKeySet,
                current.candidateKeySet,
                current.revision,
                current.status,
                current.level
            )
        )
    }

    /**
     * Finds the local participant id. Without a hint, a cached id for the same identity is
     * returned at once; otherwise the quota endpoint is queried. With a hint, the hint is
     * normalized and used without a network call. Results other than
     * ContactClipboardParticipantResult go back to callers, which call provide() on them.
     */
    private suspend fun resolveParticipantId(
        localParticipantId: String?,
        identity: DeviceIdentity
    ): SourceProvider {
        if (localParticipantId == null) {
            cachedState.get()?.let { (cachedIdentity, resolved) ->
                if (cachedIdentity == identity) return ContactClipboardParticipantResult(resolved)
            }
        }
        // A missing or malformed user id ends with NullSource before any network call.
        val userId = normalizeUuid(sessionStore.getUserId())
            ?: return NullSource.INSTANCE
        val quotaResult: MeQuotaResponse? = if (localParticipantId == null) {
            try {
                api.getMeQuota(identity)
                    .takeIf { response -> response.isSuccessful }
                    ?.body()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                null
            }
        } else {
            null
        }
        val isCurrent = sessionStore.isCurrentIdentity(identity)
        // When the quota call yields nothing for the current identity, IdleSource is returned. The
        // missing quota is tagged only once per repository instance, because syncing is never
        // reset.
        if (isCurrent && localParticipantId == null && quotaResult == null) {
            if (syncing.compareAndSet(false, true)) {
                runCatching {
                    Sentry.withScope { it.setTag("participant_quota", "unavailable") }
                }
            }
            return IdleSource.INSTANCE
        }
        var resolution: SourceProvider = NullSource.INSTANCE
        if (normalizeUuid(userId) != null) {
            // An identity that stopped being current during the quota call gives DefaultSource.
            if (!isCurrent) {
                resolution = DefaultSource.INSTANCE
            } else if (localParticipantId == null && quotaResult == null) {
                resolution = IdleSource.INSTANCE
            } else {
                val normalizedUserId = normalizeUuid(userId)
                var selected: String? = null
                if (normalizedUserId != null) {
                    selected = if (localParticipantId != null) {
                        normalizeUuid(localParticipantId)
                    } else {
                        // A quota response for another user is ignored; without a participant id the user id is used.
                        val participantId = quotaResult
                            ?.takeIf { quota -> normalizeUuid(quota.userId) == normalizedUserId }
                            ?.participantId
                            ?.takeIf { value -> value.isNotBlank() }
                        if (participantId != null) normalizeUuid(participantId) else normalizedUserId
                    }
                }
                if (selected != null) {
                    resolution = ContactClipboardParticipantResult(selected)
                }
            }
        }
        if (resolution is ContactClipboardParticipantResult) {
            // Only a participant result is cached. Hinted calls also overwrite the cache with the
            // normalized hint.
            cachedState.set(identity to resolution.participant)
        }
        return resolution
    }

    /**
     * Runs an own-key-set rekey for the active session; a null from withActiveSession becomes
     * session_unavailable.
     */
    suspend fun refreshSessionTrust(): ContactClipboardSecurityOperation<*> {
        val result = sessionStore.withActiveSession { session -> syncOwnKeySet(session, null) } as ContactClipboardSecurityOperation<*>?
        return result ?: SyncFailure("session_unavailable", null, false)
    }

    /**
     * Turns a trust mutation into a result. A rejected outcome or a missing record is recorded as
     * a failure. Success needs a record in this scope that is Current, holds exactly keySet, and
     * is Verified when requireVerified is set; anything else becomes state_conflict.
     */
    fun resolveTrustUpdate(
        state: ContactClipboardSecuritySnapshot,
        update: ContactTrustMutationResult2,
        keySet: ContactClipboardPublicKeySet,
        requireVerified: Boolean,
    ): ContactClipboardSecurityOperation<*> {
        val scope = state.scope
        val failure = outcomeFailure(scope, update.status)
        if (failure != null) {
            return failure
        }
        val record = update.record ?: return recordSession(scope, "trust_unavailable")
        if (record.scope == scope && record.status == ContactTrustStatus.Current &&
            Arrays.equals(record.currentHash(), keySet.hash()) &&
            (!requireVerified || record.level == ContactTrustLevel.Verified)
        ) {
            synchronized(pendingRequests) {
                pendingRequests.remove(scope)
            }
            return ContactClipboardSecurityOperation.Success(
                toTrustState(
                    state.scope, state.localKeySet, record.currentKeySet, record.candidateKeySet,
                    record.revision, record.status, record.level
                )
            )
        }
        return recordSession(scope, "state_conflict")
    }

    /** Outcomes 0 to 2 are accepted, 3 and 4 are conflicts and 5 means no trust data is available. */
    fun outcomeFailure(scope: ContactTrustScope, outcome: ContactTrustChange): SyncFailure? =
        when (outcome.ordinal) {
            // The mapping follows the declaration order of ContactTrustChange, so reordering its
            // constants changes these results.
            0, 1, 2 -> null
            3, 4 -> recordSession(scope, "state_conflict")
            5 -> recordSession(scope, "trust_unavailable")
            else -> throw NoWhenBranchMatchedException()
        }

    /**
     * Records the remote key set for a first-use contact. requireVerified is false, so the result
     * need not be Verified.
     */
    suspend fun checkTrust(state: ContactClipboardSecuritySnapshot): ContactClipboardSecurityOperation<*> {
        val keySet = state.remoteKeySet ?: return SyncFailure("keyset_missing", null, false)
        val update = trustStore.acceptCandidate(state.scope, keySet)
        return resolveTrustUpdate(state, update, keySet, false)
    }

    suspend fun publishDeviceKey(session: DeviceIdentity) {
        // A missing local key store or a blank public key returns before the session is checked or
        // the API is called.
        val localKeys = runCatching { localKeyProvider.get() }.getOrNull() ?: return
        val keyPair = runCatching { localKeys.getOrCreateDeviceKeyPair() }.getOrNull() ?: return
        val publicKey = keyPair.first.takeIf { it.isNotBlank() } ?: return
        sessionStore.requireIdentity(session)
        // Exceptions from here on are not caught in this method. syncCurrentSession and
        // publishCurrentDeviceKey swallow them; syncKeySet, resolveOwnKeySet and syncOwnKeySet
        // turn them into a retryable network_unavailable.
        val response = api.publishDeviceE2eKey(DeviceE2eKeyRequest(publicKey, true, true))
        if (!response.isSuccessful) {
            response.errorBody()?.close()
        }
        sessionStore.requireIdentity(session)
        val body = response.body()
        // Without a custody proof request, the identity is recorded as published only when the
        // publish call succeeded.
        if (body?.custodyProofRequired != true) {
            if (response.isSuccessful) {
                publishedIdentity.set(session)
            }
            return
        }
        // If the device key cannot be read, proofAccepted stays false and nothing is recorded.
        val proofAccepted = runCatching { localKeys.loadVerifiedDeviceKeyPair() }.getOrNull()?.let { custodyKeys ->
            ClipboardHelper.instance.requestCustodyProof(
                api,
                sessionStore.getServerUrl() ?: "",
                session.deviceId,
                custodyKeys
            )
        } ?: false
        sessionStore.requireIdentity(session)
        // Both the publish and the custody proof must succeed before the identity is marked
        // published; otherwise the next syncCurrentSession tries again.
        if (response.isSuccessful && proofAccepted) {
            publishedIdentity.set(session)
        }
    }

    /**
     * Best-effort publish for the signed-in identity; returns quietly when there is none.
     */
    suspend fun publishCurrentDeviceKey() {
        val session = sessionStore.getIdentity() ?: return
        try {
            publishDeviceKey(session)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Publishing is best effort.
        }
    }

    /**
     * Same rekey as refreshSessionTrust, but only after explicit confirmation.
     */
    suspend fun repairSessionTrust(confirmed: Boolean): ContactClipboardSecurityOperation<*> {
        if (!confirmed) {
            return SyncFailure("repair_confirmation_required", null, false)
        }
        val result = sessionStore.withActiveSession { session -> syncOwnKeySet(session, null) } as ContactClipboardSecurityOperation<*>?
        if (result == null) {
            return SyncFailure("session_unavailable", null, false)
        }
        return result
    }

    // Throws the given throwable as-is; callers may write "throw rethrow(e)".
    @Suppress("UNCHECKED_CAST")
    private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
        throw thrown as T
    }

    class VaultLockedException : Exception()

    private class ResolvedParticipant(
        val participantId: String,
        val source: String,
        val relayDomain: String?,
        val label: String?
    )


    /**
     * Creates key-set grants for this account's pending devices and uploads them.
     * Returns the number of grants the server saved, or 0 when nothing was done or anything failed.
     */
    suspend fun syncOwnDeviceGrants(): Int {
        val identity = sessionStore.getIdentity() ?: return 0
        try {
            val relayDomain = CryptoHelpers.normalizeOrigin(sessionStore.getServerUrl().orEmpty())
            // The verified device key pair holds standard Base64 strings, public key first and
            // private key second.
            val localDeviceKeys = runCatching { localKeyProvider.get() }.getOrNull() ?: return 0
            val localPair = runCatching { localDeviceKeys.loadVerifiedDeviceKeyPair() }.getOrNull() ?: return 0
            val grantingPublicKey = runCatching { Base64.getDecoder().decode(localPair.first) }.getOrNull() ?: return 0
            val grantingPrivateKey = runCatching {
                CryptoHelpers.parsePrivateKey(Base64.getDecoder().decode(localPair.second))
            }.getOrNull() ?: return 0
            val participantId = (resolveParticipantId(null, identity) as? ContactClipboardParticipantResult)?.participant ?: return 0
            val localState = keyStore.readKeySetState(relayDomain, participantId)
            val local = localState.keySet ?: return 0
            if (localState.status != CustodyState.Ready ||
                local.publicKeySet.relayDomain != relayDomain ||
                local.publicKeySet.participantId != participantId
            ) return 0

            val pendingResponse = api.getPendingOwnDeviceGrants(identity)
            if (!sessionStore.isCurrentIdentity(identity)) return 0
            if (!pendingResponse.isSuccessful) {
                pendingResponse.errorBody()?.close()
                return 0
            }
            val pending = pendingResponse.body() ?: return 0
            // The pending list must be non-empty, carry a positive revision and epoch, and name a
            // 32-byte key-set hash equal to the local set's. An undecodable hash also returns 0.
            if (pending.devices.isEmpty() ||
                pending.directoryRevision <= 0L ||
                pending.grantEpoch <= 0L ||
                !MessageDigest.isEqual(local.publicKeySet.hash(), runCatching { CryptoHelpers.decodeBase64UrlFixed(32, pending.keySetHash) }.getOrNull() ?: return 0)
            ) return 0

            val grants = ArrayList<ContactClipboardDeviceGrantWire>()
            // At most 32 pending devices are handled per call. Entries for this device, blank ids
            // or keys, undecodable keys and failed grants are skipped.
            for (target in pending.devices.take(32)) {
                val joiningDeviceId = target.deviceId.trim()
                val publicKey = target.e2ePublicKey.trim()
                if (joiningDeviceId.isEmpty() || joiningDeviceId == identity.deviceId || publicKey.isEmpty()) continue
                val joiningPublicKey = runCatching { Base64.getDecoder().decode(publicKey) }.getOrNull() ?: continue
                val grant = runCatching {
                    // Each grant gets its own lowercase UUID as join request id and uses the epoch
                    // from the pending list.
                    createDeviceGrant(
                        participantKeys = local,
                        joinRequestId = UUID.randomUUID().toString().lowercase(Locale.ROOT),
                        grantingDeviceId = identity.deviceId,
                        grantingDevicePublic = grantingPublicKey,
                        grantingDevicePrivate = grantingPrivateKey,
                        joiningDeviceId = joiningDeviceId,
                        joiningDevicePublic = joiningPublicKey,
                        grantEpoch = pending.grantEpoch
                    )
                }.getOrNull() ?: continue
                grants.add(
                    ContactClipboardDeviceGrantWire(
                        relayDomain = grant.relayDomain,
                        ownerParticipantId = grant.ownerParticipantId,
                        joinRequestId = grant.joinRequestId,
                        grantingDeviceId = grant.grantingDeviceId,
                        grantingDevicePublicKey = grant.grantingDevicePublicKey,
                        joiningDeviceId = grant.joiningDeviceId,
                        joiningDevicePublicKey = grant.joiningDevicePublicKey,
                        grantEpoch = grant.grantEpoch,
                        keySetHash = grant.keySetHash,
                        nonce = grant.nonce,
                        ciphertext = grant.ciphertext
                    )
                )
            }
            if (grants.isEmpty()) return 0

            // The device key is published before the upload; its exceptions fall to the outer
            // catch and give 0.
            publishDeviceKey(identity)
            if (!sessionStore.isCurrentIdentity(identity)) return 0
            // The directory revision from the pending list is sent back as the expected revision.
            val response = api.putAutoOwnDeviceGrants(
                ContactClipboardAutoDeviceGrantsPutRequest(
                    expectedDirectoryRevision = pending.directoryRevision,
                    grants = grants
                ),
                identity
            )
            if (!response.isSuccessful) {
                response.errorBody()?.close()
                return 0
            }
            if (!sessionStore.isCurrentIdentity(identity)) return 0
            return response.body()?.saved ?: 0
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return 0
        }
    }


    // The account's own contact key set synced with the relay: generating,
    // publishing, and rotating the device's contact public key.
    suspend fun syncOwnKeySet(
        identity: DeviceIdentity,
        expectedReview: ContactIdentityRepairReview?,
    ): ContactClipboardSecurityOperation<ContactClipboardLocalKeySet> {
        // Rekeys the account's own key set. Order: read the relay state, compare it with an
        // optional prior review, require that an orphan rekey is allowed, and publish the device
        // key. A current set is then reset to rekey_required, and a new or repaired local set is
        // put and made the ready custody.
        val origin = runCatching {
            CryptoHelpers.normalizeOrigin(sessionStore.getServerUrl().orEmpty())
        }.getOrElse { return SyncFailure(ERROR_INVALID_RELAY, null, false) }

        val firstResponse = try {
            api.getContactClipboardOwnKeySet(true, identity)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return SyncFailure(ERROR_NETWORK_UNAVAILABLE, null, true)
        }
        if (!sessionStore.isCurrentIdentity(identity)) {
            return SyncFailure(ERROR_SESSION_CHANGED, null, false)
        }
        if (!firstResponse.isSuccessful || firstResponse.body() == null) {
            return mapErrorResponse(firstResponse)
        }

        var serverResponse = firstResponse.body()!!
        // Any drift from the reviewed state, whether in state, revision, epoch or hash, aborts, so
        // a stale confirmation is never applied.
        expectedReview?.let { review ->
            val changed = serverResponse.state != review.directoryState ||
                serverResponse.directoryRevision != review.directoryRevision ||
                serverResponse.grantEpoch != review.grantEpoch ||
                serverResponse.keySetHash != review.keyHash
            if (changed) return SyncFailure(ERROR_STATE_CONFLICT, null, false)
        }
        if (
            serverResponse.state != "rekey_required" &&
            serverResponse.state != "current"
        ) {
            return SyncFailure(ERROR_STATE_CONFLICT, null, false)
        }
        // Without permission for an orphan rekey, a cooldown time gives orphan_rekey_cooldown with
        // that time as retryNotBeforeUtc; with no time it gives the device-approval code.
        if (serverResponse.orphanRekeyAvailable != true) {
            return serverResponse.orphanRekeyAvailableAtUtc
                ?.takeIf { it.isNotBlank() }
                ?.let { SyncFailure(ERROR_ORPHAN_COOLDOWN, it, false) }
                ?: SyncFailure(ERROR_DEVICE_APPROVAL_REQUIRED, null, false)
        }

        val serverKeySet = runCatching { serverResponse.toPublicKeySet() }.getOrNull()
            ?: return SyncFailure(ERROR_INVALID_KEYSET, null, false)
        // The review's participant takes precedence. Otherwise the relay's participant id serves
        // as the hint and is normalized.
        val participantId = expectedReview?.participant ?: run {
            val resolved = resolveParticipantId(
                localParticipantId = serverKeySet.participantId,
                identity = identity,
            )
            (resolved as? ContactClipboardParticipantResult)?.participant ?: return resolved.provide()
        }
        if (
            serverKeySet.relayDomain != origin ||
            serverKeySet.participantId != participantId
        ) {
            return SyncFailure(ERROR_INVALID_KEYSET, null, false)
        }

        try {
            publishDeviceKey(identity)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return SyncFailure(ERROR_NETWORK_UNAVAILABLE, null, true)
        }
        if (!sessionStore.isCurrentIdentity(identity)) {
            return SyncFailure(ERROR_SESSION_CHANGED, null, false)
        }
        // A current set is reset first, with a fresh reset id and the relay's revision and epoch
        // as expectations. The reset response replaces the state used below.
        if (serverResponse.state == "current") {
            val resetResponse = try {
                api.resetContactClipboardOwnKeySet(
                    request = ContactClipboardKeySetResetRequest(
                        relayDomain = origin,
                        resetId = UUID.randomUUID().toString().lowercase(Locale.ROOT),
                        expectedDirectoryRevision = serverResponse.directoryRevision,
                        expectedGrantEpoch = serverResponse.grantEpoch,
                        explicitOwnerIntent = true,
                        allowNoLiveHolderRecovery = true,
                    ),
                    expectedSession = identity,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                return SyncFailure(ERROR_NETWORK_UNAVAILABLE, null, true)
            }
            if (!sessionStore.isCurrentIdentity(identity)) {
                return SyncFailure(ERROR_SESSION_CHANGED, null, false)
            }
            if (!resetResponse.isSuccessful || resetResponse.body() == null) {
                return mapErrorResponse(resetResponse)
            }
            serverResponse = resetResponse.body()!!
        }

        // From here the relay must report rekey_required, whether directly or after the reset.
        val repairResponse = serverResponse
        if (
            repairResponse.state != "rekey_required"
        ) {
            return SyncFailure(ERROR_STATE_CONFLICT, null, false)
        }
        val confirmedServerKeySet =
            runCatching { repairResponse.toPublicKeySet() }.getOrNull() ?: return SyncFailure(
                ERROR_INVALID_KEYSET, null, false,
            )
        if (
            confirmedServerKeySet.relayDomain != origin ||
            confirmedServerKeySet.participantId != participantId
        ) {
            return SyncFailure(ERROR_INVALID_KEYSET, null, false)
        }
        var custody = keyStore.readKeySetState(origin, participantId)
        val pendingRepair = custody.repair
        // A fresh key set is generated only when no custody exists yet.
        val isNewKeySet = custody.status == CustodyState.Missing
        var localKeySet = if (isNewKeySet) {
            runCatching { generateKeySet(origin, participantId) }.getOrNull()
                ?: return SyncFailure(ERROR_LOCAL_KEY_UNAVAILABLE, null, false)
        } else {
            // A prepared repair is discarded when it already matches the relay's key set
            // or was prepared for a different directory state.
            if (
                custody.status == CustodyState.RepairPrepared &&
                (
                    custody.keySet?.publicKeySet?.hash()
                        ?.contentEquals(confirmedServerKeySet.hash()) == true ||
                        (
                            pendingRepair == null ||
                                pendingRepair.expectedDirectoryRevision !=
                                repairResponse.directoryRevision ||
                                pendingRepair.expectedGrantEpoch != repairResponse.grantEpoch ||
                                !pendingRepair.publishExistingRekey
                            )
                    )
            ) {
                // The prepared repair is finalized and custody is reread, so that a fresh repair
                // can be requested below.
                keyStore.finalizeRotation(origin, participantId)
                custody = keyStore.readKeySetState(origin, participantId)
            }
            // Ready or LegacyAlias custody gets a repair prepared against the relay's current
            // revision and epoch.
            if (custody.status in setOf(CustodyState.Ready, CustodyState.LegacyAlias)) {
                custody = keyStore.requestRepair(
                    relayDomain = origin,
                    participantId = participantId,
                    directoryRevision = repairResponse.directoryRevision,
                    grantEpoch = repairResponse.grantEpoch,
                    publishExistingRekey = true,
                )
            }
            val candidate = custody.keySet
            if (custody.status != CustodyState.RepairPrepared || candidate == null) {
                return SyncFailure(ERROR_LOCAL_KEY_UNAVAILABLE, null, false)
            }
            candidate
        }
        var putResponse = try {
            api.putContactClipboardOwnKeySet(
                request = repairResponse.toPutRequest(localKeySet.publicKeySet),
                expectedSession = identity,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return SyncFailure(ERROR_NETWORK_UNAVAILABLE, null, true)
        }
        if (!sessionStore.isCurrentIdentity(identity)) {
            return SyncFailure(ERROR_SESSION_CHANGED, null, false)
        }
        // A failed put other than keyset_conflict finalizes the rotation for existing custody and
        // returns the failure.
        if (!putResponse.isSuccessful) {
            val failure = mapErrorResponse(putResponse)
            if (failure.code != ERROR_KEYSET_CONFLICT) {
                if (!isNewKeySet) keyStore.finalizeRotation(origin, participantId)
                return failure
            }
            // On keyset_conflict, one retry is made with a different set: a newly generated one,
            // or a freshly prepared repair. If the replacement is missing or hashes the same as
            // the first attempt, the original failure is returned.
            val originalLocalKeySet = localKeySet
            val retryKeySet = if (isNewKeySet) {
                runCatching { generateKeySet(origin, participantId) }.getOrNull()
            } else {
                keyStore.finalizeRotation(origin, participantId)
                keyStore.requestRepair(
                    relayDomain = origin,
                    participantId = participantId,
                    directoryRevision = repairResponse.directoryRevision,
                    grantEpoch = repairResponse.grantEpoch,
                    publishExistingRekey = true,
                ).keySet
            }
            if (
                retryKeySet == null ||
                retryKeySet.publicKeySet.hash().contentEquals(
                    originalLocalKeySet.publicKeySet.hash(),
                )
            ) {
                if (!isNewKeySet) keyStore.finalizeRotation(origin, participantId)
                return failure
            }
            localKeySet = retryKeySet
            putResponse = try {
                api.putContactClipboardOwnKeySet(
                    request = repairResponse.toPutRequest(localKeySet.publicKeySet),
                    expectedSession = identity,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                return SyncFailure(ERROR_NETWORK_UNAVAILABLE, null, true)
            }
            if (!sessionStore.isCurrentIdentity(identity)) {
                return SyncFailure(ERROR_SESSION_CHANGED, null, false)
            }
            if (!putResponse.isSuccessful) {
                val retryFailure = mapErrorResponse(putResponse)
                // A retryable failure on the retry leaves the prepared repair in place; a
                // non-retryable one finalizes it.
                val shouldFinalizeNow = !isNewKeySet && !retryFailure.retryable
                if (shouldFinalizeNow) keyStore.finalizeRotation(origin, participantId)
                return retryFailure
            }
        }
        val storedRepairResponse =
            putResponse.body()?.let { runCatching { it.toPublicKeySet() }.getOrNull() }
                ?: return SyncFailure(ERROR_INVALID_KEYSET, null, false)
        // The relay must store exactly the sent set, in current state.
        if (
            putResponse.body()?.state != "current" ||
            !storedRepairResponse.hash().contentEquals(
                localKeySet.publicKeySet.hash(),
            )
        ) {
            return SyncFailure(ERROR_LOCAL_KEYSET_MISMATCH, null, false)
        }
        // A new set is stored; an existing repair is promoted from pending to active custody.
        val finalCustody = if (isNewKeySet) {
            keyStore.storeKeySet(localKeySet)
        } else {
            keyStore.promotePending(origin, participantId)
        }
        val synced = finalCustody.keySet
        if (finalCustody.status != CustodyState.Ready || synced == null) {
            return SyncFailure(ERROR_LOCAL_KEY_UNAVAILABLE, null, false)
        }
        // The rekey gate entry for this relay and identity is cleared, and grants for pending
        // devices are uploaded. The grant count is not used.
        auditLogger.evict(buildCacheKey(origin, identity))
        syncOwnDeviceGrants()
        return ContactClipboardSecurityOperation.Success(synced)
    }

}

/**
 * Hex form used for the review's hash fields.
 */
private fun ByteArray.toHex(): String = ManualTransferCrypto.toHex(this)
