/*
 * Lets this device approve another device's join request by sealing the account's contact key set
 * to the joining device's key and uploading that grant to the relay. approveJoinRequest builds a
 * TransferScope in prepareApproval, checks the joining key against the relay's device list, and
 * reads the relay's key set through fetchKeySetState. When the relay demands a rekey,
 * fetchKeySetState first runs recoverContactKeySet. The grant is then prepared or reused from a
 * persisted DeviceGrantStore and uploaded by uploadPreparedGrant. Between network calls,
 * verifyPendingSecret re-checks that the session and device key still match the scope, and
 * pendingApprovals caches one store per relay, account, session and device key.
 */
package com.pritabex.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonParser
import com.pritabex.app.data.api.IssuerBoundApiFactory
import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant
import com.pritabex.app.data.model.ContactClipboardDeviceGrantPutRequest
import com.pritabex.app.data.model.ContactClipboardDeviceGrantWire
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import com.pritabex.app.data.model.DeviceE2eKeyRequest
import com.pritabex.app.data.model.MeQuotaResponse
import com.pritabex.app.data.model.PendingJoinRequest
import com.pritabex.app.data.model.toPublicKeySet
import app.clipboard.ClipboardKeySetStore
import app.clipboard.DeviceGrantStore
import app.clipboard.CryptoHelpers
import app.clipboard.CustodyState
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Provider
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import retrofit2.Response
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.ClipboardHelper
import app.clipboard3.DeviceKeyStore
import app.clipboard3.SessionStore

/**
 * Coordinates grant preparation, relay reads and writes, key-set recovery and per-process error
 * reporting for contact device approvals.
 */
class ContactDeviceGrantRepository @Inject internal constructor(
    private val tokens: SessionStore,
    private val devices: Provider<DeviceKeyStore>,
    private val custody: Provider<ClipboardKeySetStore>,
    private val apiFactory: IssuerBoundApiFactory,
    context: Context,
) {
    /**
     * Wraps the storage reader so that each call casts its result to String?; a non-string result
     * throws ClassCastException.
     */
    internal val readStorage: (String) -> String? = ReadPreferencesStorage(context, 0).let { read -> { key -> read(key) as String? } }
    /**
     * Commit wrapper used by each DeviceGrantStore; the result is cast to Boolean, so any other
     * result type throws.
     */
    private val commitStorage: (String, String?) -> Boolean = CommitPreferencesStorage(context, 0).let { commit -> { key, value -> commit(key, value) as Boolean } }
    internal val operationMutex = Mutex()
    // Prepared approvals, keyed by a digest of relay domain, account, session and device key.
    private val pendingApprovals = ConcurrentHashMap<String, DeviceGrantStore>()
    /**
     * Passed to recoverContactKeySet as its backoff, so failed recovery attempts are remembered
     * across calls on this repository.
     */
    private val retryBackoff = ShareImportLock()
    private val stateFlow = MutableStateFlow<Any?>(null)
    val state: StateFlow<Any?> = stateFlow

    init {
        // Each callback from the session store empties the cache, so the next prepareApproval
        // builds a fresh store bound to the then-current session.
        tokens.addListener { pendingApprovals.clear() }
    }

    // Each reason is reported at most once per process.
    private val reportedErrors = ConcurrentHashMap.newKeySet<String>()

    companion object {
        @Volatile
        lateinit var sharedPreferences: SharedPreferences

        private const val GRANT_APPROVAL_STORE_DIGEST_TAG = "pritabex-device-grant-approval-store-v1"
    }

    /**
     * Turns the key-set state into a result: no relay key set gives null, which makes
     * approveJoinRequest return false, and a set still needing recovery reports once and throws a
     * user-facing error.
     */
    private suspend fun syncClipboard(scope: TransferScope): ContactClipboardKeySetResponse? =
        when (val state = fetchKeySetState(scope)) {
            GrantNotFoundState -> null
            GrantRecoveryState -> {
                reportErrorOnce("not_completed")
                throw RepositoryStateException("Your contact encryption keys need recovery before this device can send them. Open Files to restore contact keys, or approve on a device that holds them.")
            }
            is DirectoryState -> state.directory
        }

    /**
     * Returns true only when the relay lists a non-revoked device with the request's device id,
     * whose non-blank E2E key equals the key carried in the request.
     */
    private suspend fun isJoiningKeyCurrent(scope: TransferScope, request: PendingJoinRequest): Boolean {
        val session = checkNotNull(tokens.currentIdentity())
        val identity = scope.identity
        // Fails unless the live session still has the scope's account, session id and generation.
        check(
            session.accountId == identity.accountId &&
                session.sessionId == identity.sessionId &&
                session.generation == identity.generation
        )
        val devices = executeAndCheck(scope) { scope.api.getMyDevices(expectedSession = tokens.currentSession()) }.devices
        val joiningKey = devices
            .firstOrNull { !it.isRevoked && it.deviceId == request.joiningDeviceId }
            ?.e2ePublicKey
            ?.takeIf { !it.isBlank() }
        return joiningKey != null && joiningKey == request.joiningE2ePublicKey
    }

    /**
     * Rechecks that the grant belongs to this account, relay, session and device key. If it
     * matches the key set's directory, revision and epoch, the grant is uploaded and the result is
     * true. Otherwise the session is rechecked, the stored grant is dropped only if it is this
     * one, and the result is false.
     */
    internal suspend fun applyDeviceGrant(
        scope: TransferScope,
        grant: PreparedContactDeviceGrant,
        keySet: ContactClipboardKeySetResponse,
    ): Boolean {
        val identity = scope.identity
        grant.validateOwner(
            identity.accountId,
            scope.relayDomain,
            identity.sessionId,
            Base64.getDecoder().decode(scope.devicePublicKey),
        )
        if (grant.matchesDirectory(keySet.toPublicKeySet(), keySet.directoryRevision, keySet.grantEpoch)) {
            uploadPreparedGrant(scope, grant, keySet)
            return true
        }
        verifyPendingSecret(scope)
        tokens.withIdentity(scope.identity) { scope.grantStore.clearIfMatches(grant) }
        return false
    }

    /**
     * Builds the per-approval context: it requires the given identity to be the current one,
     * derives the relay domain from the session URL, and keys a persisted grant store by a SHA-256
     * digest of tagged, length-prefixed fields.
     */
    internal fun prepareApproval(identity: ClipboardSessionIdentity): TransferScope {
        tokens.requireIdentity(identity)
        val sessionId = identity.sessionId
        val session = checkNotNull(tokens.currentIdentity())
        val accountId = identity.accountId
        check(
            session.accountId == accountId &&
                session.sessionId == sessionId &&
                session.generation == identity.generation
        )
        val baseUrl = session.relayUrl
        val relayDomain = CryptoHelpers.normalizeOrigin(baseUrl)
        // Fails if no verified device key pair exists; only its public half goes into the digest
        // and the scope.
        val grantingDevice = checkNotNull(devices.get().loadVerifiedDeviceKeyPair())
        val devicePublicKey = grantingDevice.first
        val storeInput = CryptoHelpers.concatWithLabel(
            GRANT_APPROVAL_STORE_DIGEST_TAG,
            CryptoHelpers.encodeUtf8WithLength(relayDomain),
            CryptoHelpers.encodeUtf8WithLength(accountId),
            CryptoHelpers.encodeUtf8WithLength(sessionId),
            CryptoHelpers.encodeUtf8WithLength(devicePublicKey),
        )
        // The digest is URL-safe Base64 without padding, so it can serve directly as a storage
        // key.
        val approvalStoreKey = Base64.getUrlEncoder().withoutPadding().encodeToString(CryptoHelpers.sha256(storeInput))
        // The first store put under a key wins; later callers reuse it.
        val store = pendingApprovals.getOrPut(approvalStoreKey) {
            DeviceGrantStore(
                { readStorage(approvalStoreKey) },
                { value -> commitStorage(approvalStoreKey, value) },
            )
        }
        // The API client is bound to the session's relay URL and current session.
        val api = apiFactory.create(baseUrl, tokens.currentSession(), true)
        return TransferScope(identity, relayDomain, devicePublicKey, api, store)
    }

    /**
     * Runs on the IO dispatcher. Throws if the joining key no longer matches, returns false when
     * the relay has no key set, and otherwise returns the result of applyDeviceGrant.
     */
    suspend fun approveJoinRequest(
        identity: ClipboardSessionIdentity,
        request: PendingJoinRequest,
        approvalToken: String,
    ): Boolean = withContext(Dispatchers.IO) {
        val scope = prepareApproval(identity)
        check(isJoiningKeyCurrent(scope, request))
        val keySet = syncClipboard(scope) ?: return@withContext false
        val grant = scope.grantStore.prepare(request, keySet, approvalToken)
        applyDeviceGrant(scope, grant, keySet)
    }

    /**
     * Seals the local contact key set to the joining device's E2E key (the reverse of
     * ContactClipboardGrant.openLocalKeySet) and keeps the prepared grant in this store until it is
     * uploaded. A grant already prepared for the same request, key and directory is reused, so a
     * retry uploads the same grant. The joining key is the one whose fingerprint the user compared.
     */
    private fun DeviceGrantStore.prepare(
        request: PendingJoinRequest,
        keySet: ContactClipboardKeySetResponse,
        @Suppress("UNUSED_PARAMETER") approvalToken: String,
    ): PreparedContactDeviceGrant {
        // A stored grant is reused only if it has the current account, the same join request,
        // device and key, and the current directory state; anything else leads to a new grant.
        val identity = checkNotNull(tokens.currentIdentity())
        val publicKeySet = keySet.toPublicKeySet()
        val prepared = readGrant()?.takeIf {
            it.ownerAccountId == identity.accountId &&
                it.matchesRequest(request.joinRequestId, request.joiningDeviceId, request.joiningE2ePublicKey) &&
                it.matchesDirectory(publicKeySet, keySet.directoryRevision, keySet.grantEpoch)
        } ?: run {
            val (devicePublic, devicePrivate) = checkNotNull(devices.get().loadVerifiedDeviceKeyPair())
            val loaded = custody.get().readKeySetState(publicKeySet.relayDomain, publicKeySet.participantId)
            // Throws if custody has no local key set, so a grant is never built without local
            // private keys.
            val local = checkNotNull(loaded.keySet)
            try {
                // The local set must hash the same as the relay's public set, so the sealed keys
                // are the ones the relay lists.
                check(local.publicKeySet.hash().contentEquals(publicKeySet.hash()))
                val grant = app.clipboard.createDeviceGrant(
                    local,
                    request.joinRequestId,
                    identity.sessionId,
                    Base64.getDecoder().decode(devicePublic),
                    CryptoHelpers.parsePrivateKey(Base64.getDecoder().decode(devicePrivate)),
                    request.joiningDeviceId,
                    Base64.getDecoder().decode(checkNotNull(request.joiningE2ePublicKey)),
                    keySet.grantEpoch,
                )
                // Validated and persisted before it is returned, so a failed upload can be retried
                // with the identical grant.
                PreparedContactDeviceGrant(1, identity.accountId, keySet.directoryRevision, grant).also {
                    it.validate()
                    commitVerified(gson.toJson(it))
                }
            } finally {
                // Runs whether or not creation succeeded, zeroing the local private key bytes
                // after use.
                local.receivePrivatePkcs8.fill(0)
                local.signingPrivatePkcs8.fill(0)
            }
        }
        return prepared
    }

    // Confirms the session and the device key are still the ones this scope was built for.
    internal suspend fun verifyPendingSecret(scope: TransferScope) {
        // Throws if the coroutine was cancelled, so no later network step starts after
        // cancellation.
        coroutineContext.ensureActive()
        tokens.requireIdentity(scope.identity)
        val keyPair = devices.get().loadVerifiedDeviceKeyPair()
        // A missing key pair also fails here, because a null public key never equals the scope's
        // key.
        check(keyPair?.first == scope.devicePublicKey)
    }

    /**
     * Returns GrantNotFoundState, GrantRecoveryState or a DirectoryState carrying the relay's
     * current key set.
     */
    internal suspend fun fetchKeySetState(scope: TransferScope): RepositoryTag {
        val quota = executeAndCheck(scope) { scope.api.getMeQuota(scope.identity) }
        // The quota endpoint must report the scope's account, or the approval stops.
        check(quota.userId == scope.identity.accountId)
        var ownKeySet = scope.api.getContactClipboardOwnKeySet(expectedSession = scope.identity)
        verifyPendingSecret(scope)

        // Read at most 1024 bytes of the error body.
        val rekeyRequired = ownKeySet.body()?.state == "rekey_required" ||
            (ownKeySet.code() == 409 && ownKeySet.errorBody()?.use { error ->
                val source = error.source()
                // Requests one byte past the limit: a body longer than 1024 bytes leaves more than
                // 1024 buffered, so it is never treated as a rekey signal.
                source.request(1025L)
                source.buffer.size <= 1024L && ApiResponseHelpers.isRekeyRequired(source.buffer.readUtf8())
            } == true)

        if (rekeyRequired) {
            // Recovery failures are reported once under "threw_" plus the exception's class name
            // (for example threw_IOException) and rethrown; cancellation passes through
            // unreported.
            val recovered = try {
                recoverKeySet(scope, quota)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reportErrorOnce("threw_" + e.javaClass.simpleName)
                throw e
            }
            // When nothing was recovered, the first response's error body is closed before
            // returning the recovery state.
            if (!recovered) {
                if (!ownKeySet.isSuccessful) ownKeySet.errorBody()?.close()
                return GrantRecoveryState
            }
            // After a successful recovery the relay is read again, so the rest of the method sees
            // the replaced key set.
            ownKeySet = scope.api.getContactClipboardOwnKeySet(expectedSession = scope.identity)
            verifyPendingSecret(scope)
        }

        return ownKeySet.errorBody().use { error ->
            verifyPendingSecret(scope)
            // A 404 counts as "no key set" only when its short body says the absence is permanent
            // and custody also reports no local set; any other 404 throws.
            if (ownKeySet.code() == 404) {
                if (error != null) {
                    val source = error.source()
                    source.request(1025L)
                    if (source.buffer.size <= 1024L && ApiResponseHelpers.isPermanentNotFound(source.buffer.readUtf8())) {
                        val loaded = custody.get().loadLocalKeySet(
                            scope.relayDomain,
                            ApiResponseHelpers.resolveParticipantId(scope.identity.accountId, quota, null),
                        )
                        try {
                            check(loaded.status == CustodyState.Missing && loaded.keySet == null)
                        } finally {
                            // Zeroes any private keys loaded for the check, even when the check
                            // fails.
                            loaded.keySet?.let {
                                it.receivePrivatePkcs8.fill(0)
                                it.signingPrivatePkcs8.fill(0)
                            }
                        }
                        return GrantNotFoundState
                    }
                }
                throw IllegalStateException("Check failed.")
            }
            check(ownKeySet.isSuccessful)
            val keySet = checkNotNull(ownKeySet.body())
            val publicKeySet = keySet.toPublicKeySet()
            // Accepts only a current key set with positive revision and epoch whose relay domain
            // and participant id match this scope.
            check(
                keySet.state == "current" &&
                    keySet.directoryRevision > 0L &&
                    keySet.grantEpoch > 0L &&
                    publicKeySet.relayDomain == scope.relayDomain &&
                    publicKeySet.participantId == ApiResponseHelpers.resolveParticipantId(scope.identity.accountId, quota, publicKeySet.participantId)
            )
            DirectoryState(keySet)
        }
    }

    /**
     * Publishes this device's E2E key to the relay, and throws if that fails. If the relay then
     * asks for a custody proof and a verified key pair exists, the proof is requested. The session
     * is rechecked after each call.
     */
    private suspend fun includeDeviceKeyBundle(scope: TransferScope) {
        verifyPendingSecret(scope)
        val published = scope.api.publishDeviceE2eKey(DeviceE2eKeyRequest(scope.devicePublicKey, true, true))
        if (!published.isSuccessful) published.errorBody()?.close()
        verifyPendingSecret(scope)
        if (!published.isSuccessful) {
            throw IllegalStateException("Device approval could not be confirmed. The prepared keys were kept. Retry from Devices.")
        }
        if (published.body()?.custodyProofRequired != true) return
        val keyPair = devices.get().loadVerifiedDeviceKeyPair()
        if (keyPair != null) {
            ClipboardHelper.instance.requestCustodyProof(scope.api, tokens.getServerUrl() ?: "", scope.identity.sessionId, keyPair)
        }
        verifyPendingSecret(scope)
    }

    /**
     * Uploads a prepared grant after revalidating its owner and directory and publishing the
     * device key. It clears the stored grant only on a confirmed success or when the requester is
     * revoked.
     */
    private suspend fun uploadPreparedGrant(
        scope: TransferScope,
        grant: PreparedContactDeviceGrant,
        keySet: ContactClipboardKeySetResponse,
    ) {
        val identity = scope.identity
        grant.validateOwner(
            identity.accountId,
            scope.relayDomain,
            identity.sessionId,
            Base64.getDecoder().decode(scope.devicePublicKey),
        )
        check(grant.matchesDirectory(keySet.toPublicKeySet(), keySet.directoryRevision, keySet.grantEpoch))
        val uploadedGrant = grant.grant
        includeDeviceKeyBundle(scope)
        verifyPendingSecret(scope)
        val uploaded = scope.api.putContactClipboardDeviceGrant(
            uploadedGrant.joinRequestId,
            ContactClipboardDeviceGrantPutRequest(
                grant.expectedDirectoryRevision,
                true,
                ContactClipboardDeviceGrantWire(
                    uploadedGrant.relayDomain,
                    uploadedGrant.ownerParticipantId,
                    uploadedGrant.joinRequestId,
                    uploadedGrant.grantingDeviceId,
                    uploadedGrant.grantingDevicePublicKey,
                    uploadedGrant.joiningDeviceId,
                    uploadedGrant.joiningDevicePublicKey,
                    uploadedGrant.grantEpoch,
                    uploadedGrant.keySetHash,
                    uploadedGrant.nonce,
                    uploadedGrant.ciphertext,
                ),
            ),
            scope.identity,
        )
        if (uploaded.isSuccessful) {
            val mutation = checkNotNull(uploaded.body())
            // Success requires status created or unchanged, and the relay must echo the same join
            // request, target device, epoch and key-set hash; a repeated upload of the same grant
            // passes as unchanged.
            check(
                setOf("created", "unchanged").contains(mutation.status) &&
                    mutation.joinRequestId == uploadedGrant.joinRequestId &&
                    mutation.targetDeviceId == uploadedGrant.joiningDeviceId &&
                    mutation.grantEpoch == uploadedGrant.grantEpoch &&
                    mutation.keySetHash == uploadedGrant.keySetHash
            )
            verifyPendingSecret(scope)
            // Clears the stored grant under the scope's identity only if it is still this grant,
            // so a newer grant for another request survives.
            tokens.withIdentity(scope.identity) { scope.grantStore.clearIfMatches(grant) }
            return
        }

        // Read at most 1024 bytes of the error body.
        val errorText = uploaded.errorBody()?.use { body ->
            val source = body.source()
            source.request(1025L)
            if (source.buffer.size <= 1024L) source.buffer.readUtf8() else ""
        } ?: ""
        verifyPendingSecret(scope)
        val code = uploaded.code()
        if (code == 404) {
            // Only a JSON object whose reasonCode is the string "requester_revoked" counts;
            // malformed bodies and parse failures yield false.
            val requesterRevoked = runCatching {
                val element = JsonParser.parseString(errorText)
                if (element.isJsonObject) {
                    element.asJsonObject.get("reasonCode")?.takeIf { it.isJsonPrimitive }?.asString == "requester_revoked"
                } else {
                    false
                }
            }.getOrDefault(false)
            if (requesterRevoked) {
                // The requester is gone, so the prepared grant is dropped rather than kept for
                // retry.
                tokens.withIdentity(scope.identity) { scope.grantStore.clearIfMatches(grant) }
                try {
                    // Sentry failures are swallowed so they cannot replace the user-facing error.
                    io.sentry.Sentry.withScope { sentryScope -> sentryScope.setTag("device_grant", "requester_revoked") }
                } catch (e: Exception) {
                }
                throw IllegalStateException("That device request was removed. Its prepared approval was dropped.")
            }
        }
        // Every other failure keeps the stored grant so a later retry can reuse it.
        throw IllegalStateException("Device approval could not be confirmed. The prepared keys were kept. Retry from Devices.")
    }

    /**
     * Reports a reason to Sentry only the first time the set accepts it, so repeated reasons in
     * one process add no new reports.
     */
    internal fun reportErrorOnce(reason: String) {
        if (reportedErrors.add(reason)) {
            try {
                io.sentry.Sentry.withScope { sentryScope -> sentryScope.setTag("contact_key_issue", reason) }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Wraps a relay call between two session checks. On failure it closes the error body and
     * throws the generic approval error, and it requires a non-null body on success.
     */
    internal suspend fun <T : Any> executeAndCheck(scope: TransferScope, request: suspend () -> Response<T>): T {
        verifyPendingSecret(scope)
        val response = request()
        if (!response.isSuccessful) response.errorBody()?.close()
        verifyPendingSecret(scope)
        if (!response.isSuccessful) {
            throw IllegalStateException("Device approval could not be confirmed. The prepared keys were kept. Retry from Devices.")
        }
        return checkNotNull(response.body())
    }

    /**
     * Passes scope-bound callbacks into recoverContactKeySet so it can recheck the session,
     * report, run custody work under the identity, and publish the device key.
     */
    private suspend fun recoverKeySet(scope: TransferScope, quota: MeQuotaResponse): Boolean =
        recoverContactKeySet(
            scope.api,
            scope.identity,
            scope.relayDomain,
            quota,
            { verifyPendingSecret(scope) },
            { reason: String -> reportErrorOnce(reason) },
            { tokens.requireIdentity(scope.identity) },
            { block: (TransferScope) -> Any? -> runUnderIdentity(scope, block) },
            { includeDeviceKeyBundle(scope) },
            retryBackoff,
        )

    /**
     * Recovers the account's contact key set when the relay asks for a rekey: a replacement set is
     * prepared in custody against the relay's revision and epoch, this device's key bundle is
     * published, the replacement is put to the relay and promoted once the relay holds it. A failed
     * attempt is remembered per directory state in [backoff]; false means nothing was recovered.
     */
    private suspend fun recoverContactKeySet(
        api: com.pritabex.app.data.api.PritaBexApi,
        identity: ClipboardSessionIdentity,
        relayDomain: String,
        quota: MeQuotaResponse,
        checkpoint: suspend () -> Unit,
        report: (String) -> Unit,
        requireIdentity: () -> Unit,
        underIdentity: ((TransferScope) -> Any?) -> Any?,
        publishDeviceKey: suspend () -> Unit,
        backoff: ShareImportLock,
    ): Boolean {
        // The relay's key set is read again with the extra flag. If there is no body, the error
        // body is closed and nothing is recovered.
        val described = api.getContactClipboardOwnKeySet(true, expectedSession = identity)
        checkpoint()
        val remote = described.body() ?: run { described.errorBody()?.close(); return false }
        // Recovery runs only for rekey_required; any other state returns true only when that state
        // is current.
        if (remote.state != "rekey_required") return remote.state == "current"
        val participantId = ApiResponseHelpers.resolveParticipantId(identity.accountId, quota, remote.participantId)
        // Identifies one directory state for the backoff; for example domain d, participant p,
        // revision 7 and epoch 3 give "d|p|7|3", so a new revision or epoch is a separate attempt.
        val attempt = "$relayDomain|$participantId|${remote.directoryRevision}|${remote.grantEpoch}"
        if (!backoff.canImport(attempt)) return false
        val prepared = underIdentity {
            custody.get().requestRepair(relayDomain, participantId, remote.directoryRevision, remote.grantEpoch, true)
        } as app.clipboard.ContactKeyCustodyLoadResult
        // A replacement is accepted only when custody reports RepairPrepared and a key set with a
        // public part.
        val replacement = prepared.keySet?.publicKeySet?.takeIf { prepared.status == CustodyState.RepairPrepared }
        if (replacement == null) {
            report("repair_unavailable")
            backoff.markFailed(attempt, "repair_unavailable", false)
            return false
        }
        // The device key is published and the identity re-required before the replacement is put.
        publishDeviceKey()
        requireIdentity()
        val encoder = Base64.getUrlEncoder().withoutPadding()
        // The put carries the relay's revision and epoch from the earlier read, with the public
        // keys and self-signature in URL-safe Base64 without padding.
        val put = api.putContactClipboardOwnKeySet(
            com.pritabex.app.data.model.ContactClipboardKeySetPutRequest(
                replacement.relayDomain,
                replacement.participantId,
                replacement.keySetId,
                encoder.encodeToString(replacement.receivePublicKey),
                encoder.encodeToString(replacement.signingPublicKey),
                encoder.encodeToString(replacement.selfSignature),
                remote.directoryRevision,
                remote.grantEpoch,
            ),
            expectedSession = identity,
        )
        checkpoint()
        if (!put.isSuccessful || put.body()?.state != "current") {
            put.errorBody()?.close()
            report("rekey_publish_failed")
            // Server errors may pass; a refused key set stays refused for this directory state.
            backoff.markFailed(attempt, "rekey_publish_failed", put.code() >= 500)
            return false
        }
        // Promotion runs only after the relay reports current. The result is true only if the
        // promoted set hashes the same as the one that was put.
        val promoted = underIdentity { custody.get().promotePending(relayDomain, participantId) } as app.clipboard.ContactKeyCustodyLoadResult
        backoff.markSucceeded(attempt)
        return promoted.keySet?.publicKeySet?.hash()?.contentEquals(replacement.hash()) == true
    }

    /**
     * Runs the block with the scope under the session store's identity guard and returns the
     * block's result.
     */
    fun runUnderIdentity(scope: TransferScope, block: (TransferScope) -> Any?): Any? {
        val identity = scope.identity
        return tokens.withIdentity(identity) { block(scope) }
    }
}
