/*
 * Brings the device's own contact clipboard key set in line with the relay in one suspend flow. It
 * reads the relay's view of the account key set and checks it against the session's relay origin
 * and participant. If the relay reports "current", it asks for a reset into "rekey_required". It
 * then uploads a local key set and promotes it in local custody once the relay returns it.
 * Failures come back as SyncFailure values carrying an error code, an optional timestamp and a
 * retryable flag; only cancellation is rethrown. After every network call the session identity is
 * checked again, so results arriving after a session switch are dropped.
 */
package com.pritabex.app.data.repository

import app.clipboard.ClipboardKeySetStore
import app.clipboard.ContactTrustStore
import app.clipboard.CustodyState
import contactkeys.RelayOrigin
import keysets.toPublicKeySet
import session.DeviceIdentity
import app.clipboard3.SessionStore
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.ContactClipboardKeySetResetRequest
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Provider

class ContactClipboardRepository @Inject internal constructor(
    private val api: PritaBexApi,
    private val sessionStore: SessionStore,
    private val keyStore: ClipboardKeySetStore,
    private val trustStore: ContactTrustStore,
    private val localKeyProvider: Provider<LocalKey?>,
    private val relayKeyProvider: Provider<RelayRouteTrust?>,
) {
    private val syncing = AtomicBoolean(false)
    private val mutationLock = Any()

    private val cachedState = AtomicReference<ContactClipboardState?>(null)

    private val authenticatedRelayProfiles: LinkedHashMap<String, AuthenticatedRelayState> = LinkedHashMap()

    private val auditLogger = AuditLogger()

    // The account's own contact key set synced with the relay: generating,
    // publishing, and rotating the device's contact public key.
    suspend fun syncOwnKeySet(
        identity: DeviceIdentity,
        expectedReview: ContactIdentityRepairReview?,
    ): SyncOutcome {
        // Any exception while normalizing the stored server URL ends the sync with a non-retryable
        // invalid_relay failure before any network call is made.
        val origin = runCatching {
            RelayOrigin.normalizeOrigin(sessionStore.getServerUrl().orEmpty())
        }.getOrElse { return SyncFailure(ERROR_INVALID_RELAY, null, false) }

        // Cancellation is rethrown so coroutine cancellation is not reported as a network problem;
        // every other exception becomes a retryable network_unavailable failure, a pattern
        // repeated for each call below.
        val firstResponse = try {
            api.getContactClipboardOwnKeySet(true, identity)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return SyncFailure(ERROR_NETWORK_UNAVAILABLE, null, true)
        }
        // The identity is checked after the await because the user may have switched sessions
        // while the request was in flight.
        if (!sessionStore.isCurrentIdentity(identity)) {
            return SyncFailure(ERROR_SESSION_CHANGED, null, false)
        }
        // An HTTP error or an empty body is turned into a failure by mapErrorResponse, whose code
        // decides how callers react.
        if (!firstResponse.isSuccessful || firstResponse.body() == null) {
            return mapErrorResponse(firstResponse)
        }

        var serverResponse = firstResponse.body()!!
        // When a reviewed repair is supplied, the relay's state, directory revision, grant epoch
        // and key hash must all still match what was reviewed; any single drift, such as epoch 4
        // reviewed but 5 now, gives state_conflict.
        expectedReview?.let { review ->
            val changed = serverResponse.state != review.directoryState ||
                serverResponse.directoryRevision != review.directoryRevision ||
                serverResponse.grantEpoch != review.grantEpoch ||
                serverResponse.keySetHash != review.keyHash
            if (changed) return SyncFailure(ERROR_STATE_CONFLICT, null, false)
        }
        // Only these two relay states can be repaired here; any other state stops the flow.
        if (
            serverResponse.state != "rekey_required" &&
            serverResponse.state != "current"
        ) {
            return SyncFailure(ERROR_STATE_CONFLICT, null, false)
        }
        // A null flag counts as unavailable. A non-blank timestamp yields orphan_rekey_cooldown
        // carrying that timestamp; otherwise the device needs approval.
        if (serverResponse.orphanRekeyAvailable != true) {
            return serverResponse.orphanRekeyAvailableAtUtc
                ?.takeIf { it.isNotBlank() }
                ?.let { SyncFailure(ERROR_ORPHAN_COOLDOWN, it, false) }
                ?: SyncFailure(ERROR_DEVICE_APPROVAL_REQUIRED, null, false)
        }

        // A body that cannot be parsed into a public key set is reported as invalid_keyset, not
        // thrown.
        val serverKeySet = runCatching { serverResponse.toPublicKeySet() }.getOrNull()
            ?: return SyncFailure(ERROR_INVALID_KEYSET, null, false)
        // The reviewed participant takes precedence; otherwise any resolver result other than
        // ResolvedParticipant is converted by provide() and returned as the outcome.
        val participantId = expectedReview?.participant ?: run {
            val resolved = resolveParticipantId(
                participantId = serverKeySet.participantId,
                identity = identity,
            )
            (resolved as? ResolvedParticipant)?.participantId ?: return resolved.provide()
        }
        // The relay's key set must belong to this relay origin and this participant, or nothing is
        // published or uploaded.
        if (
            serverKeySet.relayDomain != origin ||
            serverKeySet.participantId != participantId
        ) {
            return SyncFailure(ERROR_INVALID_KEYSET, null, false)
        }

        try {
            publishKeySet(identity)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return SyncFailure(ERROR_NETWORK_UNAVAILABLE, null, true)
        }
        if (!sessionStore.isCurrentIdentity(identity)) {
            return SyncFailure(ERROR_SESSION_CHANGED, null, false)
        }
        // A "current" set is first reset. A fresh lowercase UUID is sent as the request id, and
        // the revision and epoch just read are sent as expectations. The reset response then
        // replaces serverResponse.
        if (serverResponse.state == "current") {
            val resetResponse = try {
                api.resetContactClipboardOwnKeySet(
                    request = ContactClipboardKeySetResetRequest(
                        relayOrigin = origin,
                        requestId = UUID.randomUUID().toString().lowercase(Locale.ROOT),
                        expectedDirectoryRevision = serverResponse.directoryRevision,
                        expectedGrantEpoch = serverResponse.grantEpoch,
                        authorizeMatchingDevices = true,
                        mlKemMigration = true,
                    ),
                    identity = identity,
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

        // After the optional reset the relay must say rekey_required; a reset answering "current"
        // again ends in state_conflict.
        val repairResponse = serverResponse
        if (
            repairResponse.state != "rekey_required"
        ) {
            return SyncFailure(ERROR_STATE_CONFLICT, null, false)
        }
        // The set is parsed and checked again because the reset may have replaced the response.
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
        var custody = keyStore.custodyFor(origin, participantId)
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
                // Finalizing changes custody, so it is read again before the status checks below.
                keyStore.finalizeRotation(origin, participantId)
                custody = keyStore.custodyFor(origin, participantId)
            }
            // Ready and LegacyAlias custody have their expiry bound to the relay's revision and
            // epoch; the returned custody must then be RepairPrepared with a key set, or the sync
            // fails as local_key_unavailable.
            if (custody.status in setOf(CustodyState.Ready, CustodyState.LegacyAlias)) {
                custody = keyStore.updateKeySetExpiry(
                    relayDomain = origin,
                    participantId = participantId,
                    directoryRevision = repairResponse.directoryRevision,
                    grantEpoch = repairResponse.grantEpoch,
                    publishedToRelay = true,
                )
            }
            val candidate = custody.keySet
            if (custody.status != CustodyState.RepairPrepared || candidate == null) {
                return SyncFailure(ERROR_LOCAL_KEY_UNAVAILABLE, null, false)
            }
            candidate
        }
        // The upload is built from the repair response plus the local public key set, so it
        // carries the relay state confirmed above.
        var putResponse = try {
            api.putContactClipboardOwnKeySet(
                request = repairResponse.toPutRequest(localKeySet.publicKeySet),
                identity = identity,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return SyncFailure(ERROR_NETWORK_UNAVAILABLE, null, true)
        }
        if (!sessionStore.isCurrentIdentity(identity)) {
            return SyncFailure(ERROR_SESSION_CHANGED, null, false)
        }
        // Any failure other than keyset_conflict ends the sync; for an existing set the rotation
        // is finalized first.
        if (!putResponse.isSuccessful) {
            val failure = mapErrorResponse(putResponse)
            if (failure.code != ERROR_KEYSET_CONFLICT) {
                if (!isNewKeySet) keyStore.finalizeRotation(origin, participantId)
                return failure
            }
            // On keyset_conflict exactly one retry is made: a new account generates another set,
            // and an existing one finalizes and re-derives a candidate through updateKeySetExpiry.
            val originalLocalKeySet = localKeySet
            val retryKeySet = if (isNewKeySet) {
                runCatching { generateKeySet(origin, participantId) }.getOrNull()
            } else {
                keyStore.finalizeRotation(origin, participantId)
                keyStore.updateKeySetExpiry(
                    relayDomain = origin,
                    participantId = participantId,
                    directoryRevision = repairResponse.directoryRevision,
                    grantEpoch = repairResponse.grantEpoch,
                    publishedToRelay = true,
                ).keySet
            }
            // A missing candidate, or one whose hash equals the first attempt's, cannot clear the
            // conflict, so the original failure is returned.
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
                    identity = identity,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                return SyncFailure(ERROR_NETWORK_UNAVAILABLE, null, true)
            }
            if (!sessionStore.isCurrentIdentity(identity)) {
                return SyncFailure(ERROR_SESSION_CHANGED, null, false)
            }
            // After a failed retry the rotation is finalized only for an existing set and only
            // when the failure is not retryable, so a retryable failure leaves custody untouched
            // for a later call.
            if (!putResponse.isSuccessful) {
                val retryFailure = mapErrorResponse(putResponse)
                val shouldFinalizeNow = !isNewKeySet && !retryFailure.retryable
                if (shouldFinalizeNow) keyStore.finalizeRotation(origin, participantId)
                return retryFailure
            }
        }
        // A missing or unparsable upload response body is reported as invalid_keyset.
        val storedRepairResponse =
            putResponse.body()?.let { runCatching { it.toPublicKeySet() }.getOrNull() }
                ?: return SyncFailure(ERROR_INVALID_KEYSET, null, false)
        // The relay must now report "current" and store exactly the uploaded set, compared by
        // hash; otherwise the result is local_keyset_mismatch and nothing is promoted.
        if (
            putResponse.body()?.state != "current" ||
            !storedRepairResponse.hash().contentEquals(
                localKeySet.publicKeySet.hash(),
            )
        ) {
            return SyncFailure(ERROR_LOCAL_KEYSET_MISMATCH, null, false)
        }
        // A newly generated set is stored directly, while an existing one is promoted from
        // pending; either path must end in Ready custody holding a key set.
        val finalCustody = if (isNewKeySet) {
            keyStore.storeKeySet(localKeySet)
        } else {
            keyStore.promotePending(origin, participantId)
        }
        val synced = finalCustody.keySet
        if (finalCustody.status != CustodyState.Ready || synced == null) {
            return SyncFailure(ERROR_LOCAL_KEY_UNAVAILABLE, null, false)
        }
        // The audit entry keyed by origin and identity is evicted, and device grants are synced,
        // only after custody is Ready.
        auditLogger.evict(buildCacheKey(origin, identity))
        syncOwnDeviceGrants()
        return SyncOutcome.Ready(synced)
    }

    /**
     * Failure codes sent back in SyncFailure; callers tell outcomes apart by these strings.
     */
    companion object {
        private const val ERROR_INVALID_RELAY = "invalid_relay"
        private const val ERROR_INVALID_KEYSET = "invalid_keyset"
        private const val ERROR_LOCAL_KEY_UNAVAILABLE = "local_key_unavailable"
        private const val ERROR_LOCAL_KEYSET_MISMATCH = "local_keyset_mismatch"
        private const val ERROR_KEYSET_CONFLICT = "keyset_conflict"
        private const val ERROR_STATE_CONFLICT = "state_conflict"
        /**
         * This is the only code that carries a detail, the relay's non-blank availability
         * timestamp.
         */
        private const val ERROR_ORPHAN_COOLDOWN = "orphan_rekey_cooldown"
        private const val ERROR_NETWORK_UNAVAILABLE = "network_unavailable"
        private const val ERROR_SESSION_CHANGED = "session_changed"
        /**
         * Returned when the relay offers no orphan rekey and gives no cooldown timestamp.
         */
        private const val ERROR_DEVICE_APPROVAL_REQUIRED =
            "contact_clipboard_device_approval_required"
    }

}
