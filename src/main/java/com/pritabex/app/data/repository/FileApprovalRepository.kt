/*
 * Takes this device through approval to receive the account's file keys from another of the
 * owner's devices. There are two paths: a user-compared invite and join request, or import of an
 * automatic grant. startApproval and continueApproval hold the mutex, build a
 * ContactClipboardScope in prepareApprovalRequest and pass it to advanceApproval. advanceApproval
 * keeps a small JSON progress record in private SharedPreferences under a hashed storage key and
 * ends by polling the device grant. syncOwnerFileKeys checks isOwnerEligible, then resolveApproval
 * fetches, imports and confirms a pending automatic grant. Almost every network or storage step is
 * wrapped in checks that the owner is still active and the device key unchanged.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.repository.ApiResponseHelpers.resolveParticipantId
import android.content.Context
import android.content.SharedPreferences
import app.clipboard3.ClipboardHelper
import app.clipboard3.DeviceKeyStore
import app.clipboard3.ClipboardSessionIdentity as FileClipboardAccountOwner
import app.clipboard3.PairingFingerprint
import app.clipboard3.SessionStore
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.ConsumeInviteRequest
import com.pritabex.app.data.model.CreateAccountScopeInviteRequest
import com.pritabex.app.data.model.ConsumeInviteResponse
import com.pritabex.app.data.model.ContactClipboardDeviceGrantResponse
import com.pritabex.app.data.model.DeviceE2eKeyRequest
import app.clipboard.ClipboardKeySetStore
import app.clipboard.CryptoHelpers
import app.clipboard.CustodyState
import app.clipboard.ContactClipboardGrant as DeviceGrantVerifier
import app.clipboard.ContactKeyCustodyLoadResult
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import app.clipboard.ContactClipboardOfferHeader
import com.pritabex.app.data.model.toPublicKeySet
import com.pritabex.app.data.repository.ApiResponseHelpers.isPermanentNotFound as isRecognizedNotFound
import com.pritabex.app.data.repository.AutoGrantAnomalyException as BindingException
import com.pritabex.app.data.repository.ApiResponseHelpers.isGrantStatePending as isApprovalRecorded
import com.pritabex.app.data.repository.ApiResponseHelpers.isExpiredInviteConflict as isInviteExpiredError
import com.pritabex.app.data.repository.ApiResponseHelpers.isCustodyConflict
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext

/**
 * Owns the approval progress records for owners of this device and the in-memory sets that block
 * or skip later attempts; the context is used only to reach the application context for
 * preferences.
 */
class FileApprovalRepository(
    internal val api: PritaBexApi,
    internal val tokens: SessionStore,
    internal val devices: DeviceKeyStore,
    internal val custody: ClipboardKeySetStore,
    context: Context
) {
    /**
     * Held by startApproval and continueApproval so only one of them advances a stored record at a
     * time; resolveApproval and syncOwnerFileKeys run without it.
     */
    internal val mutex = Mutex()
    /**
     * Opens the preferences on first use from the application context; runCatching keeps an
     * opening failure as a failed Result, and because lazy caches that Result, preferences()
     * returns the same failure on every later call instead of trying again.
     */
    private val preferencesResult: Lazy<Result<SharedPreferences>> = context.applicationContext.let { appContext ->
        lazy { runCatching { appContext.getSharedPreferences("own_file_approval_state", Context.MODE_PRIVATE) } }
    }
    /**
     * Storage keys whose write failed in saveState; loadState then refuses them and
     * isOwnerEligible and resolveApproval treat them as blocked for as long as this instance
     * lives.
     */
    internal val unavailableStorageKeys = LinkedHashSet<String>()
    private val importSupport = GrantAnomalyLog(15)
    /**
     * Owners found to already hold matching keys or just imported a grant; isOwnerEligible returns
     * false for them, and resolveApproval removes an owner again once it finds work to do.
     */
    internal val settledOwners = ConcurrentHashMap.newKeySet<FileClipboardAccountOwner>()
    /**
     * Waits before each foreground retry after a 204: at most three extra grant requests, 650 +
     * 1000 + 1500 = 3150 ms of waiting in total.
     */
    private val grantRetryDelaysMs = listOf(650L, 1000L, 1500L)

    /**
     * Moves the stored record for request one step and returns what the UI shows. expectedAttempt
     * is null on a fresh start; on continuation it is the attempt or request id the UI received
     * earlier and must match the record. Records take these shapes: {stage:creating, attempt[,
     * abandoned]}, {stage:invite, invite, secret}, {stage:expired, attempt, invite, secret},
     * {request[, poll]} later with digest, revision and epoch, the same with ended:true, and a
     * confirmed record written by resolveApproval.
     */
    suspend fun advanceApproval(
        request: ContactClipboardScope,
        owner: FileClipboardAccountOwner,
        expectedAttempt: String?
    ): OwnDeviceFileApproval {
        // When keys were replaced or the same keys are being approved again, a join request id
        // remembered by the session store is dropped first so it is not adopted below as recovered
        // progress.
        val resetting = request.replacedKeys || request.reapproving
        if (resetting) {
            val pendingId = tokens.pendingJoinRequestId(request.publicKey, owner)
            if (pendingId != null) {
                tokens.clearPendingJoinRequestId(request.publicKey, pendingId, owner)
            }
        }
        var state = loadState(request)
        // A confirmed record from an earlier import would otherwise stop a reset; it is deleted
        // under the owner lock after checking the device key, and the flow continues as if nothing
        // was stored.
        if (resetting && state != null && state.get("confirmed")?.asBoolean == true) {
            ensureDeviceKeyUnchanged(request)
            tokens.withOwnerLock(request.owner) {
                preferences().getOrThrow().edit().remove(request.storageKey).commit()
            }
            state = null
        }
        // A confirmation recorded for an older grant epoch no longer applies.
        if (state != null && state.get("confirmed")?.asBoolean == true &&
            !isApprovalRecorded(state.toString(), request.keySet.grantEpoch)
        ) {
            ensureDeviceKeyUnchanged(request)
            tokens.withOwnerLock(request.owner) {
                preferences().getOrThrow().edit().remove(request.storageKey).commit()
            }
            state = null
        }

        // Only when no record exists is a join request id remembered by the session store adopted,
        // written as a new {request} record so polling resumes from it.
        val pendingId = if (state == null) tokens.pendingJoinRequestId(request.publicKey, owner) else null
        if (pendingId != null) {
            val recovered = JsonObject()
            recovered.addProperty("request", canonicalId(pendingId))
            saveState(request, recovered)
            state = recovered
        }

        // The && pairs bind tighter than ||, so three shapes are accepted: a creating or expired
        // record whose attempt equals expectedAttempt, or an ended record whose request equals it.
        // For example, if the UI holds "A", then {stage:creating, attempt:"A"} passes while
        // {stage:invite} fails.
        if (expectedAttempt != null) {
            val current = state
            val attemptMatches =
                current != null && current.get("stage")?.asString == "creating" &&
                    current.get("attempt")?.asString == expectedAttempt ||
                    current != null && current.get("stage")?.asString == "expired" &&
                    current.get("attempt")?.asString == expectedAttempt ||
                    current != null && current.get("ended")?.asBoolean == true &&
                    current.get("request")?.asString == expectedAttempt
            if (!attemptMatches) {
                fail("The request changed. Check it again before starting a new attempt.")
            }
        }

        // On continuation a record with a request is polled first. A still-pending or found grant
        // is returned as is; if the request ended, the returned request id must equal
        // expectedAttempt, and the record is discarded so a new invite is created below.
        val polledState = state
        if (expectedAttempt != null && polledState != null && polledState.get("request") != null) {
            val polled = pollDeviceGrant(request, polledState)
            val pendingAttempt = polled.unknownCreationAttempt ?: return polled
            requireVerified(pendingAttempt == expectedAttempt)
            state = null
        }

        // With no known join request, the relay's pending list is searched for one from this
        // device id and public key; more than one match stops here because the right one cannot be
        // chosen.
        if (state?.get("request") == null) {
            val pending = fetchVerified(request) { api.getPendingDeviceJoinRequests(owner) }
            val matching = pending.requests.filter {
                it.joiningDeviceId == owner.deviceId && it.joiningE2ePublicKey == request.publicKey
            }
            if (matching.size > 1) {
                fail("Multiple requests need review on your approving device.")
            }
            val current = state
            if (matching.isNotEmpty()) {
                val found = JsonObject()
                found.addProperty("request", canonicalId(matching.single().joinRequestId))
                saveState(request, found)
                state = found
            } else if (current != null && current.get("stage")?.asString == "creating") {
                val attempt = canonicalId(getRequiredString(current, "attempt"))
                if (expectedAttempt == null) {
                    // No request exists yet, so requestId is empty and only the pairing code and
                    // the open attempt are returned.
                    return OwnDeviceFileApproval(
                        owner = owner,
                        requestId = "",
                        pairingCode = PairingFingerprint.fingerprint(request.publicKey),
                        unknownCreationAttempt = attempt
                    )
                }
                if (expectedAttempt != attempt) {
                    fail("The request changed. Check it again before starting a new attempt.")
                }
                state = null
            }
        }

        if (state?.get("request") == null) {
            val current = state
            // An expired record keeps its invite and secret, because stage was set on the invite
            // record itself. A fresh start only reports it; a continuation with the matching
            // attempt tries the same invite once more.
            if (current != null && current.get("stage")?.asString == "expired") {
                if (expectedAttempt == null) {
                    return expiredResult(request, current)
                }
                requireVerified(canonicalId(getRequiredString(current, "attempt")) == expectedAttempt)
                // Returns null only when the relay reports the invite as expired; any other error
                // has already failed inside consumeInvite.
                val retried = consumeInvite(request, current)
                if (retried != null) {
                    requireVerified(
                        retried.status == "pending_approval" &&
                            retried.inviteId == getRequiredString(current, "invite")
                    )
                    // The joined record replaces the expired one, so the one-time secret is no
                    // longer stored after a successful consume.
                    val joined = JsonObject()
                    val joinRequestId = retried.joinRequestId
                        ?: throw IllegalStateException("Required value was null.")
                    joined.addProperty("request", canonicalId(joinRequestId))
                    val pollToken = retried.pollToken
                    if (pollToken != null) {
                        joined.addProperty("poll", pollToken)
                    }
                    saveState(request, joined)
                    return pollDeviceGrant(request, joined)
                }
                // The invite expired again, so the record is dropped and a new invite is created
                // below.
                state = null
            }

            // A continuation can only get here with no record left, which always leads to a new
            // invite and never to reuse of an old one.
            requireVerified(expectedAttempt == null || state == null)
            // The creating marker is saved before the invite is requested, so an interruption
            // between the two is detected later at the creating check instead of silently creating
            // a second invite; abandoned keeps the attempt it replaces.
            val inviteState: JsonObject = state ?: run {
                val creating = JsonObject()
                creating.addProperty("stage", "creating")
                creating.addProperty("attempt", UUID.randomUUID().toString())
                if (expectedAttempt != null) {
                    creating.addProperty("abandoned", expectedAttempt)
                }
                saveState(request, creating)

                val invite = fetchVerified(request) {
                    // A blank or missing folder id falls back to "account", and a blank device
                    // name falls back to "Android".
                    val folderId = tokens.getPrefs().getString("folder_id", null)?.takeIf { it.isNotBlank() } ?: "account"
                    val deviceName = tokens.getDeviceName()?.takeIf { it.isNotBlank() } ?: "Android"
                    api.createAccountScopeInvite(CreateAccountScopeInviteRequest(folderId, owner.deviceId, deviceName), owner)
                }
                // The invite id is the last path segment of joinUrl, for example "abc" from the
                // path "/j/abc"; it must equal the invite id in the response, be non-blank and be
                // at most 128 characters.
                val uri = URI(invite.joinUrl)
                val inviteId = uri.path.substringAfterLast('/')
                requireVerified(inviteId == invite.inviteId && !inviteId.isBlank() && inviteId.length <= 128)
                // The invite secret travels in the URL fragment as exactly one "secret=" entry.
                val secret = uri.rawFragment
                    ?.split('&')
                    ?.singleOrNull { it.startsWith("secret=") }
                    ?.substringAfter('=')
                    ?.let { URLDecoder.decode(it, "UTF-8") }
                // The secret is percent-decoded, so "secret=a%2Fb" gives "a/b"; zero or several
                // secret entries give null and stop here, as does a blank value or one longer than
                // 1024 characters.
                requireVerified(secret != null && !secret.isBlank() && secret.length <= 1024)
                // The invite record is saved with its secret before consuming, so an interrupted
                // consume can be retried with the same invite.
                val invited = JsonObject()
                invited.addProperty("stage", "invite")
                invited.addProperty("invite", inviteId)
                invited.addProperty("secret", secret)
                saveState(request, invited)
                invited
            }

            // A null response means the invite expired. The record becomes expired with a fresh
            // attempt id and keeps its invite and secret, and that attempt is what the UI must
            // pass back to retry.
            val response = consumeInvite(request, inviteState)
            if (response == null) {
                inviteState.addProperty("stage", "expired")
                inviteState.addProperty("attempt", UUID.randomUUID().toString())
                saveState(request, inviteState)
                return expiredResult(request, inviteState)
            }
            // The relay must report the join as pending approval for the same invite id that was
            // consumed.
            requireVerified(
                response.status == "pending_approval" &&
                    response.inviteId == getRequiredString(inviteState, "invite")
            )
            // The joined record drops the invite and secret; the poll token is kept only when the
            // relay sent one.
            val joinRequestId = response.joinRequestId ?: throw IllegalStateException("Required value was null.")
            val requestId = canonicalId(joinRequestId)
            val joined = JsonObject()
            joined.addProperty("request", requestId)
            val pollToken = response.pollToken
            if (pollToken != null) {
                joined.addProperty("poll", pollToken)
            }
            saveState(request, joined)
            state = joined
        }

        // Every branch that reaches this line has left a record holding a request id.
        return pollDeviceGrant(request, checkNotNull(state))
    }

    /**
     * Hashes a labelled encoding of the origin, account id, device id and public key, and returns
     * it as unpadded URL-safe Base64. A change to any input gives a different key, so records made
     * for another server, account, device or device key are not read back.
     */
    fun makeStorageKey(origin: String, publicKey: String, owner: FileClipboardAccountOwner): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return encoder.encodeToString(
            CryptoHelpers.sha256(
                CryptoHelpers.concatWithLabel(
                    "examplebrand-own-file-approval-store-v1",
                    CryptoHelpers.encodeUtf8WithLength(origin),
                    CryptoHelpers.encodeUtf8WithLength(owner.accountId),
                    CryptoHelpers.encodeUtf8WithLength(owner.deviceId),
                    CryptoHelpers.encodeUtf8WithLength(publicKey)
                )
            )
        )
    }

    /**
     * A missing key throws IllegalStateException instead of the user-facing ApprovalException.
     */
    internal fun getRequiredString(current: JsonObject, key: String): String {
        val element = current.get(key) ?: throw IllegalStateException("Required value was null.")
        return element.asString
    }

    /**
     * Every failed consistency check surfaces with the same message, which also tells the user
     * that no keys were changed.
     */
    internal fun requireVerified(verified: Boolean) {
        if (!verified) {
            fail("The file approval could not be verified. No keys were changed.")
        }
    }

    /**
     * Every user-facing refusal in this class goes through here, always with code 0.
     */
    internal fun fail(message: String): Nothing = throw ApprovalException(message, 0)

    companion object {
        /** The approval check, for the continuations that finish an approval on this repository. */
        internal fun requireVerified(repository: FileApprovalRepository, verified: Boolean) = repository.requireVerified(verified)

        /** The string under [key] of a stored approval; a missing key throws. */
        internal fun requireString(state: JsonObject, key: String): String =
            (state.get(key) ?: throw IllegalStateException("Required value was null.")).asString
    }

    /**
     * Any exception makes the owner ineligible. An approved key grant is required. With a verified
     * device key, the preferences must open, the owner must not be settled, and its storage key
     * must be neither unavailable nor holding a record that isApprovalRecorded accepts with no
     * epoch. Without a device key, only the settled check applies.
     */
    fun isOwnerEligible(owner: FileClipboardAccountOwner): Boolean = runCatching {
        var eligible = false
        if (tokens.hasApprovedKeyGrant(owner)) {
            val publicKey = devices.loadVerifiedDeviceKeyPair()?.first
            if (publicKey != null) {
                val serverUrl = tokens.getServerUrl()
                val storageKey = makeStorageKey(CryptoHelpers.normalizeOrigin(serverUrl ?: ""), publicKey, owner)
                val preferences = preferences().getOrNull()
                if (preferences != null) {
                    val settled = settledOwners.contains(owner)
                    val blocked = unavailableStorageKeys.contains(storageKey) ||
                        isApprovalRecorded(preferences.getString(storageKey, null), null)
                    if (!settled && !blocked) {
                        eligible = true
                    }
                }
            } else if (!settledOwners.contains(owner)) {
                eligible = true
            }
        }
        eligible
    }.getOrDefault(false)

    /** Whether an automatic grant import may run for this owner now. */
    fun isApprovalReady(identity: FileClipboardAccountOwner): Boolean = isOwnerEligible(identity)

    /**
     * Imports an issued device grant for an eligible owner. forceSync retries a 204 in the
     * foreground.
     */
    suspend fun syncOwnerFileKeys(identity: FileClipboardAccountOwner, forceSync: Boolean): FileOwnerOperationResult =
        if (!isOwnerEligible(identity)) FileOwnerOperationResult.NotAttempted else resolveApproval(identity, forceSync, false)

    /**
     * Sends the invite id, the secret, this device's id and name, and the device public key,
     * rechecking the device key before the call and after the reply. A successful reply without a
     * body throws IllegalStateException.
     */
    suspend fun consumeInvite(request: ContactClipboardScope, current: JsonObject): ConsumeInviteResponse? {
        ensureDeviceKeyUnchanged(request)
        val invite = getRequiredString(current, "invite")
        val oneTimeSecret = getRequiredString(current, "secret")
        val friendlyDeviceName = tokens.getDeviceName()?.takeIf { !it.isBlank() } ?: "Android"
        val consumeRes = api.consumeInvite(
            ConsumeInviteRequest(
                invite, oneTimeSecret, request.owner.deviceId, friendlyDeviceName,
                null, request.publicKey, null, null, request.publicKey
            ),
            request.owner
        )
        // use closes the error body; on success there is none, and the body is returned.
        return consumeRes.errorBody().use { errorBody ->
            ensureDeviceKeyUnchanged(request)
            if (consumeRes.isSuccessful) {
                return@use consumeRes.body()
                    ?: throw IllegalStateException("The relay returned an incomplete file approval.")
            }
            // Only a small, recognised error body marks the invite as expired.
            val expired = if (errorBody != null) {
                val source = errorBody.source()
                // Buffers up to 1025 bytes, so a body of more than 1024 bytes is treated as
                // unrecognised and not parsed; a 1025-byte body, for example, leads to the failure
                // below.
                source.request(1025L)
                source.buffer.size <= 1024L &&
                    isInviteExpiredError(consumeRes.code(), source.buffer.readUtf8(), invite)
            } else {
                false
            }
            ensureDeviceKeyUnchanged(request)
            // Only the recognised expired case returns null; every other failure status stops the
            // approval.
            if (!expired) {
                fail("Could not check file approval. Refresh to retry.")
            }
            null
        }
    }

    /**
     * Fails when the owner is no longer active or when the current verified device public key
     * differs from the one captured when the request was prepared, which includes the key having
     * disappeared.
     */
    suspend fun ensureDeviceKeyUnchanged(request: ContactClipboardScope) {
        ensureOwnerActive(request.owner)
        val k = devices.loadVerifiedDeviceKeyPair()?.first
        if (k != request.publicKey) {
            fail("The existing device key changed. No file keys were imported.")
        }
    }

    /**
     * Checks for coroutine cancellation first, then asks the session store to confirm the owner is
     * still the active one.
     */
    suspend fun ensureOwnerActive(owner: FileClipboardAccountOwner) {
        coroutineContext.ensureActive()
        tokens.requireActiveOwner(owner)
    }

    /**
     * Continues on the IO dispatcher under the mutex without allowing key replacement but with
     * reapproval on. The attempt returned earlier, whether from creation or from expiry, becomes
     * expectedAttempt, and null is returned when prepareApprovalRequest finds no key set.
     */
    suspend fun continueApproval(result: OwnDeviceFileApproval): OwnDeviceFileApproval? = withContext(Dispatchers.IO) {
        mutex.withLock {
            val request = prepareApprovalRequest(result.owner, false, true) ?: return@withLock null
            advanceApproval(request, result.owner, result.unknownCreationAttempt ?: result.expiredInviteAttempt)
        }
    }

    /**
     * Returns null without publishing when the device public key cannot be read or is blank. The
     * publish status is not required to succeed; a custody proof is sent when the relay asks for
     * one or the caller forces it. The returned value is the verified key pair's public key, which
     * may itself be null.
     */
    suspend fun publishDeviceKey(owner: FileClipboardAccountOwner, requireCustodyProof: Boolean): String? {
        ensureOwnerActive(owner)
        val publicKey = runCatching { devices.getDevicePublicKey() }.getOrNull()
            ?.takeIf { !it.isBlank() }
            ?: return null
        ensureOwnerActive(owner)
        val response = api.publishDeviceE2eKey(DeviceE2eKeyRequest(publicKey, true, true))
        if (!response.isSuccessful) {
            // Only the error body is closed; a failed publish still continues to the custody and
            // key checks below.
            response.errorBody()?.close()
        }
        ensureOwnerActive(owner)
        val published = response.body()
        if (published?.custodyProofRequired == true || requireCustodyProof) {
            val keyPair = devices.loadVerifiedDeviceKeyPair()
            if (keyPair != null) {
                ClipboardHelper.instance.requestCustodyProof(api, tokens.getServerUrl() ?: "", owner.deviceId, keyPair)
            }
            ensureOwnerActive(owner)
        }
        return devices.loadVerifiedDeviceKeyPair()?.first
    }

    /**
     * Gives the UI an expired result carrying the pairing code and the stored attempt id it must
     * pass back to retry the same invite.
     */
    fun expiredResult(request: ContactClipboardScope, state: JsonObject): OwnDeviceFileApproval {
        val fingerprint = PairingFingerprint.fingerprint(request.publicKey)
        val attempt = canonicalId(getRequiredString(state, "attempt"))
        return OwnDeviceFileApproval(
            owner = request.owner,
            requestId = "",
            pairingCode = fingerprint,
            expiredInviteAttempt = attempt
        )
    }

    internal fun preferences(): Result<SharedPreferences> = preferencesResult.value

    /**
     * Tries to import an automatic own-device grant for owner. foreground enables the 204 retries,
     * and stale is true only on the single rerun after the key set changed during import. The
     * result is NotAttempted when nothing should happen, None when no grant exists, Transient for
     * retriable failures, or Imported.
     */
    suspend fun resolveApproval(
        owner: FileClipboardAccountOwner,
        foreground: Boolean,
        stale: Boolean
    ): FileOwnerOperationResult {
        ensureOwnerActive(owner)
        val relayDomain = CryptoHelpers.normalizeOrigin(tokens.getServerUrl() ?: "")
        // Publishing first makes sure the relay knows the current device key before a grant is
        // requested for it.
        val publicKey = publishDeviceKey(owner, false) ?: return FileOwnerOperationResult.NotAttempted
        val storageKey = makeStorageKey(relayDomain, publicKey, owner)
        val preferences = preferences().getOrNull() ?: return FileOwnerOperationResult.NotAttempted
        // A storage key whose write failed, or one with a record that isApprovalRecorded accepts
        // with no epoch, blocks the automatic path.
        if (unavailableStorageKeys.contains(storageKey) ||
            isApprovalRecorded(preferences.getString(storageKey, null), null)
        ) {
            return FileOwnerOperationResult.NotAttempted
        }
        val quota = fetchChecked(owner) { api.getMeQuota(owner) }
        val keySetResponse = api.getContactClipboardOwnKeySet(expectedSession = owner)
        ensureOwnerActive(owner)
        // A 404 for the key set means there is nothing to import (None); any other error status or
        // a missing body is Transient.
        if (!keySetResponse.isSuccessful) {
            keySetResponse.errorBody()?.close()
            if (keySetResponse.code() == 404) {
                return FileOwnerOperationResult.None
            }
            return FileOwnerOperationResult.Transient
        }
        val keySet = keySetResponse.body() ?: return FileOwnerOperationResult.Transient
        val publicKeySet = keySet.toPublicKeySet()
        val participantId = resolveParticipantId(owner.accountId, quota, publicKeySet.participantId)
        // The relay key set must name this server origin and the participant resolved from the
        // account, otherwise the grant is not tied to this owner.
        if (publicKeySet.relayDomain != relayDomain || publicKeySet.participantId != participantId) {
            throw BindingException("directory_binding", null)
        }
        val loaded = custody.readKeySetState(relayDomain, participantId)
        val custodyState = loaded.status
        val localHash = loaded.keySet?.publicKeySet?.hash()
        // The local keys count as matching only when custody is Ready and their public key set
        // hashes equal the relay's, compared with MessageDigest.isEqual.
        val keysMatch = custodyState == CustodyState.Ready && localHash != null &&
            MessageDigest.isEqual(localHash, publicKeySet.hash())
        val approvalRequired = keySet.custody == "approval_required"
        // Matching keys with no approval required leave nothing to do: the owner is settled and
        // its remembered join request id is cleared.
        if (keysMatch && !approvalRequired) {
            settledOwners.add(owner)
            tokens.clearPendingJoinRequestId(publicKey, tokens.pendingJoinRequestId(publicKey, owner), owner)
            return FileOwnerOperationResult.NotAttempted
        }
        if (custodyState == CustodyState.Unavailable) {
            return FileOwnerOperationResult.NotAttempted
        }
        // A confirmation already recorded for this grant epoch means this grant was imported
        // before.
        if (isApprovalRecorded(preferences.getString(storageKey, null), keySet.grantEpoch)) {
            return FileOwnerOperationResult.NotAttempted
        }
        settledOwners.remove(owner)
        // The relay key set must be current with a positive grant epoch before a grant is
        // requested.
        if (custodyState == CustodyState.Unavailable || keySet.state != "current" || keySet.grantEpoch <= 0L ||
            custodyState == CustodyState.Ready && keysMatch && !approvalRequired
        ) {
            return FileOwnerOperationResult.NotAttempted
        }

        var grantResponse: Response<ContactClipboardDeviceGrantResponse> = api.getPendingAutoOwnDeviceGrant(owner)
        ensureOwnerActive(owner)
        // A 409 is answered once by republishing with a custody proof and asking again; a second
        // 409 ends up as Transient below.
        if (grantResponse.code() == 409) {
            // The relay wants a fresh custody proof before it hands out a grant.
            grantResponse.errorBody()?.close()
            publishDeviceKey(owner, true)
            ensureOwnerActive(owner)
            grantResponse = api.getPendingAutoOwnDeviceGrant(owner)
            ensureOwnerActive(owner)
        }
        // Only a foreground call waits for a grant that is not issued yet, stopping at the first
        // reply other than 204.
        if (foreground && grantResponse.code() == 204) {
            for (delayMs in grantRetryDelaysMs) {
                grantResponse.errorBody()?.close()
                if (delayMs > 0L) {
                    delay(delayMs)
                }
                ensureOwnerActive(owner)
                grantResponse = api.getPendingAutoOwnDeviceGrant(owner)
                ensureOwnerActive(owner)
                if (grantResponse.code() != 204) break
            }
        }
        if (!grantResponse.isSuccessful) {
            grantResponse.errorBody()?.close()
        }
        val code = grantResponse.code()
        val hasBody = grantResponse.body() != null
        // A 204 maps to None, a 200 with a body to Grant, and anything else to Transient; a 200
        // with an empty body, for example, is Transient.
        var autoReply = if (code == 204) {
            AutoReply.None
        } else if (code == 200 && hasBody) {
            AutoReply.Grant
        } else {
            AutoReply.Transient
        }
        // When no automatic grant is pending but a join request id is remembered, the grant for
        // that request is asked for instead; without such an id, requestId stays null so the
        // import does not expect one.
        var requestId = tokens.pendingJoinRequestId(publicKey, owner)
        if (autoReply != AutoReply.None || requestId == null || requestId.isBlank()) {
            requestId = null
        } else {
            grantResponse = api.getContactClipboardDeviceGrant(requestId, owner)
            ensureOwnerActive(owner)
            if (!grantResponse.isSuccessful) {
                grantResponse.errorBody()?.close()
            }
            // A 404 for the remembered request means no grant for it exists, so nothing is
            // imported.
            if (grantResponse.code() == 404) {
                return FileOwnerOperationResult.None
            }
            val requestCode = grantResponse.code()
            val requestHasBody = grantResponse.body() != null
            autoReply = if (requestCode == 204) {
                AutoReply.None
            } else if (requestCode == 200 && requestHasBody) {
                AutoReply.Grant
            } else {
                AutoReply.Transient
            }
        }
        when (autoReply) {
            AutoReply.Grant -> Unit
            AutoReply.None -> return FileOwnerOperationResult.None
            AutoReply.Transient -> return FileOwnerOperationResult.Transient
        }

        val deviceId = owner.deviceId
        // The device public key is decoded from standard Base64 for the grant context, along with
        // the relay domain, participant, device id, public key set and epoch.
        val publicKeyBytes = Base64.getDecoder().decode(publicKey)
        val grantContext = DeviceGrantContext(
            relayDomain, participantId, deviceId, publicKeyBytes, publicKeySet, keySet.grantEpoch
        )
        // Set by the recheck callback when the relay key set moved while the grant was being
        // imported.
        var keySetChanged = false
        val grant = checkNotNull(grantResponse.body())
        // The import receives callbacks that check the device key is unchanged, store keys through
        // ContactKeySetImporter while the owner is active, record the confirmation, and recheck
        // the relay key set, in the order importDeviceGrant calls them.
        val (result, importedRequestId) = importDeviceGrant(
            grant,
            grantContext,
            importSupport,
            { devices.loadVerifiedDeviceKeyPair()?.first == publicKey },
            { localKeys ->
                ensureOwnerActive(owner)
                ContactKeySetImporter(this, owner, preferences, storageKey, keySet, relayDomain, participantId)(localKeys)
            },
            {
                // The confirmation record holds confirmed, epoch, domain and participant, and is
                // written under the owner lock. Later, isApprovalRecorded reads it against the key
                // set's grant epoch.
                val record = JsonObject()
                record.addProperty("confirmed", true)
                record.addProperty("epoch", keySet.grantEpoch)
                record.addProperty("domain", relayDomain)
                record.addProperty("participant", participantId)
                tokens.withOwnerLock(owner) {
                    preferences.edit().putString(storageKey, record.toString()).commit()
                }
            },
            {
                // The key set counts as changed when it can no longer be read, its epoch differs,
                // or its public key set hash differs from the one that was imported.
                val latest = api.getContactClipboardOwnKeySet(expectedSession = owner).body()
                if (latest == null || latest.grantEpoch != keySet.grantEpoch ||
                    !MessageDigest.isEqual(latest.toPublicKeySet().hash(), publicKeySet.hash())
                ) {
                    keySetChanged = true
                }
            },
            requestId
        )
        // The key set moved while importing: run the whole import once more.
        if (keySetChanged && !stale) {
            // The rerun passes stale = true, so at most one extra full import is run.
            return resolveApproval(owner, foreground, true)
        }
        // Only an import that produced a join request id goes on to settle the owner and tell the
        // relay it is complete.
        if (result != FileOwnerOperationResult.Imported || importedRequestId == null) {
            return result
        }
        settledOwners.add(owner)
        tokens.clearPendingJoinRequestId(publicKey, tokens.pendingJoinRequestId(publicKey, owner), owner)
        finishGrantImport(importedRequestId, owner) { ensureOwnerActive(owner) }
        return FileOwnerOperationResult.Imported
    }

    /**
     * Polls the grant for the stored request. A found grant is verified against this scope, and
     * its envelope digest, directory revision and epoch are pinned in the record. A 404 with a
     * recognised body is checked against the pending list: a still-pending request returns the
     * plain result, otherwise the record is marked ended and the request id comes back as
     * unknownCreationAttempt.
     */
    suspend fun pollDeviceGrant(request: ContactClipboardScope, state: JsonObject): OwnDeviceFileApproval {
        ensureDeviceKeyUnchanged(request)
        val requestId = canonicalId(getRequiredString(state, "request"))
        val fingerprint = PairingFingerprint.fingerprint(request.publicKey)
        val result = OwnDeviceFileApproval(owner = request.owner, requestId = requestId, pairingCode = fingerprint)
        val response = api.getContactClipboardDeviceGrant(requestId, request.owner)
        ensureDeviceKeyUnchanged(request)
        if (response.code() != 404) {
            if (!response.isSuccessful) {
                response.errorBody()?.close()
            }
            if (!response.isSuccessful) {
                fail("The device grant could not be checked. Refresh to retry.")
            }
            val grant = checkNotNull(response.body())
            // verify binds the grant to the relay domain, participant, request id, device id,
            // device key, public key set and grant epoch of this scope.
            val verifier = DeviceGrantVerifier(grant)
            val keySet = request.keySet
            val publicKeyBytes = Base64.getDecoder().decode(request.publicKey)
            verifier.verify(
                request.relayDomain,
                request.participantId,
                requestId,
                request.owner.deviceId,
                publicKeyBytes,
                request.publicKeySet,
                keySet.grantEpoch
            )
            val digest = Base64.getUrlEncoder().withoutPadding().encodeToString(verifier.envelopeDigest)
            // The first successful poll pins the digest; a later poll with a different digest, for
            // example stored "X" against new "Y", stops before any key is imported.
            if (state.get("digest") != null && getRequiredString(state, "digest") != digest) {
                fail("The device grant changed after review. No keys were imported.")
            }
            // Revision and epoch are always written together below, so a stored revision implies a
            // stored epoch, and both must still equal the current key set.
            if (state.get("revision") != null &&
                (state.get("revision").asLong != keySet.directoryRevision ||
                    state.get("epoch").asLong != keySet.grantEpoch)
            ) {
                fail("File security changed after review. No keys were imported.")
            }
            state.addProperty("digest", digest)
            state.addProperty("revision", keySet.directoryRevision)
            state.addProperty("epoch", keySet.grantEpoch)
            saveState(request, state)
            // The security code is derived from the verified transcript and is what the user
            // compares with the granting device.
            return result.copy(
                securityCode = CryptoHelpers.shortAuthString(verifier.transcript),
                envelopeDigest = digest,
                directoryRevision = request.keySet.directoryRevision,
                grantEpoch = request.keySet.grantEpoch
            )
        }

        // As in consumeInvite, at most 1024 bytes of error body are parsed; a larger or
        // unrecognised 404 body fails.
        val recognized = response.errorBody()?.use { body ->
            val source = body.source()
            source.request(1025L)
            source.buffer.size <= 1024L && isRecognizedNotFound(source.buffer.readUtf8())
        } ?: false
        if (!recognized) {
            fail("The relay could not verify file approval. Update both devices and retry.")
        }
        val pending = fetchVerified(request) { api.getPendingDeviceJoinRequests(request.owner) }
        val stillPending = pending.requests.any {
            canonicalId(it.joinRequestId) == requestId &&
                it.joiningDeviceId == request.owner.deviceId &&
                it.joiningE2ePublicKey == request.publicKey
        }
        if (stillPending) {
            return result
        }
        // A request that is neither granted nor pending is marked ended, and its id is returned so
        // the caller can pass it back as expectedAttempt to start a new invite.
        state.addProperty("ended", true)
        saveState(request, state)
        return result.copy(unknownCreationAttempt = requestId)
    }

    /**
     * Opens an own-device grant with this device's private key and stores its keys. The
     * confirmation is recorded and the relay key set rechecked only once the keys are stored.
     */
    private suspend fun importDeviceGrant(
        grant: ContactClipboardDeviceGrantResponse,
        context: DeviceGrantContext,
        anomalyLog: GrantAnomalyLog,
        deviceKeyUnchanged: suspend () -> Boolean,
        saveKeys: suspend (ContactClipboardLocalKeySet) -> ContactKeyCustodyLoadResult?,
        recordConfirmation: suspend () -> Unit,
        recheckKeySet: suspend () -> Unit,
        expectedJoinRequestId: String?
    ): Pair<FileOwnerOperationResult, String?> {
        // Set only inside the guarded block and only after an Imported result has been confirmed
        // and rechecked.
        var importedRequestId: String? = null
        // The outcome of importGrantGuarded, which also receives the anomaly log and the anomaly
        // reporter, decides the result; the inner result is only what the block returns to it.
        val outcome = ApiResponseHelpers.importGrantGuarded(anomalyLog, ::reportAutoOwnDeviceGrantAnomaly) {
            // The private key is read from the verified device key pair only when the import asks
            // for it, then Base64-decoded and parsed.
            val (result, requestId) = ApiResponseHelpers.importContactDeviceGrant(
                grant,
                context,
                anomalyLog,
                { devices.loadVerifiedDeviceKeyPair()?.second?.let { CryptoHelpers.parsePrivateKey(Base64.getDecoder().decode(it)) } },
                deviceKeyUnchanged,
                saveKeys,
                { true },
                expectedJoinRequestId
            )
            // The confirmation is recorded before the key set is rechecked, and both run only
            // after saveKeys stored the keys.
            if (result == GrantImportOutcome.Imported) {
                recordConfirmation()
                recheckKeySet()
                importedRequestId = requestId
            }
            result
        }
        // A refused grant leaves nothing to import now.
        return when (outcome) {
            GrantImportOutcome.Imported -> FileOwnerOperationResult.Imported
            GrantImportOutcome.NotAttempted -> FileOwnerOperationResult.NotAttempted
            GrantImportOutcome.Refused -> FileOwnerOperationResult.None
            GrantImportOutcome.Transient -> FileOwnerOperationResult.Transient
        } to importedRequestId
    }

    /** Tells the relay that the grant for this join request was imported, while the owner is active. */
    private suspend fun finishGrantImport(
        requestId: String,
        owner: FileClipboardAccountOwner,
        confirmActive: suspend () -> Unit
    ) {
        // The relay's completion call runs only after confirmActive passes; its error body is
        // closed and its status is not checked.
        ApiResponseHelpers.runAfterImport(GrantImportOutcome.Imported) {
            confirmActive()
            api.completeContactClipboardDeviceGrant(requestId, owner).errorBody()?.close()
        }
    }

    /**
     * Refuses storage keys marked unavailable, returns null when nothing is stored, rejects text
     * longer than 8192 characters, and expects a JSON object.
     */
    internal fun loadState(request: ContactClipboardScope): JsonObject? {
        if (unavailableStorageKeys.contains(request.storageKey)) {
            fail("File approval storage is unavailable. Your keys have been preserved.")
        }
        val text = preferences().getOrThrow().getString(request.storageKey, null) ?: return null
        requireVerified(text.length <= 8192)
        return JsonParser.parseString(text).asJsonObject
    }

    /**
     * Normalises an id through canonicalUuid and UUID.fromString, so every stored or compared id
     * has one lowercase hyphenated form; the nil UUID is refused.
     */
    internal fun canonicalId(value: String): String {
        val uuid = UUID.fromString(ContactClipboardOfferHeader.canonicalUuid(value))
        requireVerified(uuid != UUID(0L, 0L))
        return uuid.toString()
    }

    /**
     * Like fetchChecked, but also requires that the device key captured in request is unchanged
     * before and after the call.
     */
    internal suspend fun <T : Any> fetchVerified(request: ContactClipboardScope, call: suspend () -> Response<T>): T {
        ensureDeviceKeyUnchanged(request)
        val body = fetchChecked(request.owner, call)
        ensureDeviceKeyUnchanged(request)
        return body
    }

    /**
     * The owner must be active before and after the call. A failure status closes the error body
     * and fails with a retry message; a success without a body throws IllegalStateException.
     */
    internal suspend fun <T : Any> fetchChecked(owner: FileClipboardAccountOwner, call: suspend () -> Response<T>): T {
        ensureOwnerActive(owner)
        val response = call()
        ensureOwnerActive(owner)
        if (!response.isSuccessful) {
            response.errorBody()?.close()
        }
        if (!response.isSuccessful) {
            fail("Could not check file approval. Refresh to retry.")
        }
        return response.body() ?: throw IllegalStateException("The relay returned an incomplete file approval.")
    }

    /**
     * Writes under the owner lock with commit. When the preferences cannot be opened or the commit
     * returns false, the storage key is marked unavailable, so later loads for it fail as well.
     */
    internal suspend fun saveState(request: ContactClipboardScope, state: JsonObject) {
        ensureDeviceKeyUnchanged(request)
        tokens.withOwnerLock(request.owner) {
            val saved = preferences().getOrNull()
                ?.edit()
                ?.putString(request.storageKey, state.toString())
                ?.commit() == true
            if (!saved) {
                unavailableStorageKeys.add(request.storageKey)
                fail("File approval storage is unavailable. Your keys have been preserved.")
            }
        }
    }

    /**
     * Checks the account, relay key set and local custody and returns the scope advanceApproval
     * works on. It returns null when the relay reports a recognised missing key set, or when local
     * keys already match and reapprove is false. allowReplace lets different local keys be deleted
     * first.
     */
    suspend fun prepareApprovalRequest(
        owner: FileClipboardAccountOwner,
        allowReplace: Boolean,
        reapprove: Boolean
    ): ContactClipboardScope? {
        ensureOwnerActive(owner)
        val relayDomain = CryptoHelpers.normalizeOrigin(tokens.getServerUrl() ?: "")
        val quota = fetchChecked(owner) { api.getMeQuota(owner) }
        if (quota.userId != owner.accountId) {
            fail("The file approval account changed.")
        }
        val response = api.getContactClipboardOwnKeySet(expectedSession = owner)
        ensureOwnerActive(owner)
        // A recognised 404 body means the account has no key set yet, so there is nothing to
        // approve; any other 404 fails.
        if (response.code() == 404) {
            val recognized = response.errorBody()?.use { body ->
                val source = body.source()
                source.request(1025L)
                source.buffer.size <= 1024L && isRecognizedNotFound(source.buffer.readUtf8())
            } ?: false
            if (!recognized) {
                fail("The relay could not verify file security. Update both devices and retry.")
            }
            return null
        }
        // Only a recognised custody conflict gets its own message; other 409 bodies are consumed
        // here and then fail as a generic error below.
        if (response.code() == 409) {
            val conflict = response.errorBody()?.use { body ->
                val source = body.source()
                source.request(1025L)
                source.buffer.size <= 1024L && isCustodyConflict(source.buffer.readUtf8())
            } ?: false
            if (conflict) {
                fail("Existing file keys need review on a device that holds them.")
            }
        }
        if (!response.isSuccessful) {
            response.errorBody()?.close()
        }
        if (!response.isSuccessful) {
            fail("File security could not be checked. Refresh to retry.")
        }
        val keySet = checkNotNull(response.body())
        // A key set in any state other than current cannot be approved from this device.
        if (keySet.state != "current") {
            fail("Existing file keys need review on a device that holds them.")
        }
        val publicKeySet = keySet.toPublicKeySet()
        val participantId = resolveParticipantId(owner.accountId, quota, publicKeySet.participantId)
        requireVerified(publicKeySet.relayDomain == relayDomain && publicKeySet.participantId == participantId)

        var loaded = custody.readKeySetState(relayDomain, participantId)
        val localKeys = loaded.keySet
        val custodyState = loaded.status
        val replacedKeys: Boolean
        val reapproving: Boolean
        // Three cases: the same keys are held locally (reapproval or nothing to do); no usable
        // local keys; or different local keys, which are deleted only when allowReplace is true.
        if (custodyState == CustodyState.Ready && localKeys != null &&
            MessageDigest.isEqual(localKeys.publicKeySet.hash(), publicKeySet.hash())
        ) {
            if (!reapprove) {
                return null
            }
            replacedKeys = false
            reapproving = true
        } else if (custodyState != CustodyState.Ready || localKeys == null) {
            replacedKeys = false
            reapproving = false
        } else {
            val localHash = localKeys.publicKeySet.hash()
            if (!allowReplace) {
                fail("Existing file keys differ. Review them on the device that holds them.")
            }
            ensureOwnerActive(owner)
            // Deletion and the reread run under the owner lock, and the reread must report Missing
            // before the replacement counts.
            loaded = tokens.withOwnerLock(owner) {
                custody.deleteKeySet(relayDomain, participantId)
                custody.readKeySetState(relayDomain, participantId)
            }
            if (loaded.status != CustodyState.Missing) {
                fail("This phone's old file keys could not be removed. Retry Replace keys on this phone.")
            }
            replacedKeys = true
            reapproving = false
        }
        // Outside reapproval the approval needs an empty local store, so custody that is not Ready
        // but still not Missing, such as Unavailable, stops here instead of overwriting it.
        if (!reapproving && loaded.status != CustodyState.Missing) {
            fail("Stored file keys are unavailable and have been preserved. Review security before retrying.")
        }
        val keyPair = devices.loadVerifiedDeviceKeyPair()
            ?: throw IllegalStateException("The existing device key is unavailable.")
        val publicKey: String = keyPair.first
        CryptoHelpers.parsePublicKey(Base64.getDecoder().decode(publicKey))
        val storageKey = makeStorageKey(relayDomain, publicKey, owner)
        return ContactClipboardScope(
            owner, relayDomain, participantId, publicKey, keySet, publicKeySet, storageKey, replacedKeys, reapproving
        )
    }

    /**
     * Imports the keys of a reviewed approval once the user compared [comparedCode] with the code
     * the granting device shows; see [ContactKeyImportContinuation].
     */
    suspend fun importApprovedKeys(approval: OwnDeviceFileApproval, comparedCode: String) =
        withContext(Dispatchers.IO) { ContactKeyImportContinuation(this@FileApprovalRepository, approval, comparedCode).run() }

    /**
     * Starts a fresh approval on the IO dispatcher under the mutex with no expected attempt;
     * replaceKeys decides whether different local keys may be deleted.
     */
    suspend fun startApproval(owner: FileClipboardAccountOwner, replaceKeys: Boolean): OwnDeviceFileApproval? =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val request = prepareApprovalRequest(owner, replaceKeys, false) ?: return@withLock null
                advanceApproval(request, owner, null)
            }
        }
}
