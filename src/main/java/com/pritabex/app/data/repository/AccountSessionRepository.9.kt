/*
 * Reconciles this device's own clipboard key set between a local custody store and the relay
 * directory, for one device identity at a time. The sync method reads the local custody state,
 * fetches the remote own key set, and after each awaited network call checks that the session
 * identity is unchanged before it uses the response. It stores the remote directory revision and
 * grant epoch locally, then acts on a planned offer: it activates the prepared key set, resets the
 * remote entry and plans again, or publishes the public keys with expected revision and epoch and
 * activates them once the relay echoes a matching key set. Outcomes are returned untyped as
 * SuccessResult or ErrorResult, and the retryable flag is true only for network_unavailable.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.ContactClipboardKeySetPutRequest
import com.pritabex.app.data.model.ContactClipboardKeySetResetRequest
import java.util.Base64
import java.util.concurrent.CancellationException
import javax.inject.Provider
import keyset.toValidPublicKeySet
import app.clipboard.ClipboardKeySetStore
import app.clipboard.ContactTrustStore
import app.clipboard.CryptoHelpers
import app.clipboard.CustodyState
import session.DeviceIdentity
import app.clipboard3.SessionStore

class AccountSessionRepository(
    private val api: PritaBexApi,
    private val sessionStore: SessionStore,
    private val keyStore: ClipboardKeySetStore,
    private val trustStore: ContactTrustStore,
    private val localKeyProvider: Provider<LocalClipboardKeyProvider>,
    private val relayKeyProvider: Provider<RelayKeyProvider>,
) {
    // Reconciles this device's own clipboard key set with the relay: checks the local custody
    // state, compares it with the remote state, then resets, publishes or activates as planned.
    suspend fun syncOwnKeySet(
        deviceIdentity: DeviceIdentity,
        repairReview: ContactIdentityRepairReview? = null,
    ): Any {
        // A missing server URL is normalized as an empty string, and any exception thrown by
        // normalization ends the sync with a non-retryable invalid_relay.
        val contactDomain = runCatching { CryptoHelpers.normalizeOrigin(sessionStore.getServerUrl().orEmpty()) }
            .getOrElse { return ErrorResult("invalid_relay", null, false) }
        // A repair review supplies the participant id directly; otherwise any resolution outcome
        // that is not a ResolvedParticipant is converted and returned unchanged.
        val participantId = repairReview?.participantId ?: run {
            val resolved = resolveParticipantId(null, deviceIdentity)
            (resolved as? ResolvedParticipant)?.participantId ?: return resolved.toResult()
        }
        val state = keyStore.state(contactDomain, participantId)
        // Only Ready, LegacyAlias and RepairPrepared may continue, and every other custody status
        // fails before any network call is made.
        if (state.status !in setOf(
                CustodyState.Ready,
                CustodyState.LegacyAlias,
                CustodyState.RepairPrepared,
            )
        ) {
            return ErrorResult("local_key_unavailable", null, false)
        }
        // Cancellation is rethrown so coroutine cancellation still propagates, while any other
        // exception becomes a retryable network_unavailable.
        val initialResponse = try {
            api.getContactClipboardOwnKeySet(true, deviceIdentity = deviceIdentity)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ErrorResult("network_unavailable", null, true)
        }
        // The session may have switched while the request was suspended, so a response fetched for
        // another identity is discarded.
        if (!sessionStore.isCurrentIdentity(deviceIdentity)) {
            return ErrorResult("session_changed", null, false)
        }
        repairReview?.let { review ->
            val remote = initialResponse.body()
            // A reviewed repair proceeds only if the remote state, revision, epoch and key hash
            // all still equal the reviewed values; a missing body, as on a 404, also counts as a
            // conflict.
            if (remote == null ||
                remote.state != review.directoryState ||
                remote.directoryRevision != review.directoryRevision ||
                remote.grantEpoch != review.grantEpoch ||
                remote.keySetHash != review.keyHash
            ) return ErrorResult("state_conflict", null, false)
        }
        // On the Ready path the remote key set must parse and hash-equal the local one: "current"
        // finishes at once, "rekey_required" falls through to republishing, and any other state is
        // a conflict.
        if (state.status == CustodyState.Ready) {
            val remote = initialResponse.body() ?: return mapErrorResponse(initialResponse)
            val publicKeySet = runCatching { remote.toValidPublicKeySet() }.getOrNull()
                ?: return mapErrorResponse(initialResponse)
            val local = state.localKeySet
            if (!publicKeySet.hash().contentEquals(local!!.publicKeySet.hash())) {
                return ErrorResult("local_keyset_mismatch", null, false)
            }
            if (remote.state == "current") return SuccessResult(local)
            if (remote.state != "rekey_required") return ErrorResult("state_conflict", null, false)
        }
        val remoteState = initialResponse.body()?.state
        // For LegacyAlias and Ready the store is updated from the remote entry, and a 404 means no
        // entry exists, so revision 0 and epoch 1 are stored instead; RepairPrepared keeps the
        // state read earlier.
        val initialState = if (state.status in setOf(CustodyState.LegacyAlias, CustodyState.Ready)) {
            val directoryRevision = if (initialResponse.code() == 404) 0L else {
                initialResponse.body()?.directoryRevision ?: return mapErrorResponse(initialResponse)
            }
            val grantEpoch = if (initialResponse.code() == 404) 1L else {
                initialResponse.body()?.grantEpoch ?: return mapErrorResponse(initialResponse)
            }
            keyStore.updateState(
                contactDomain = contactDomain,
                participantId = participantId,
                directoryRevision = directoryRevision,
                grantEpoch = grantEpoch,
                rekeyRequired = remoteState == "rekey_required",
            )
        } else state
        val localKeySet = initialState.localKeySet ?: return ErrorResult("local_key_unavailable", null, false)
        val repair = initialState.repair ?: return ErrorResult("local_key_unavailable", null, false)
        val publicKeySet = localKeySet.publicKeySet
        // A 404 leaves remoteBody null so planning sees no remote entry, but any other response
        // without a body is mapped to an error.
        var remoteBody = if (initialResponse.code() == 404) null else {
            initialResponse.body() ?: return mapErrorResponse(initialResponse)
        }
        // This is true only when the remote entry is "current" and its parsed key set has the
        // local hash; a parse failure counts as false.
        val remoteMatches = remoteBody?.takeIf { it.state == "current" }
            ?.let { runCatching { it.toValidPublicKeySet().hash().contentEquals(publicKeySet.hash()) }.getOrDefault(false) }
            ?: false
        var offer = planRepair(remoteBody?.state, remoteBody?.directoryRevision, remoteBody?.grantEpoch, remoteMatches, repair)
        // Activating a prepared key set needs no relay write, and it succeeds only if the store
        // then reports Ready with a key set.
        if (offer == ClipboardOfferState.ActivatePrepared) {
            val activated = keyStore.activatePrepared(contactDomain, participantId)
            return activated.localKeySet?.takeIf { activated.status == CustodyState.Ready }?.let { SuccessResult(it) }
                ?: ErrorResult("local_key_unavailable", null, false)
        }
        // After the reset call, planning runs again on the reset response with remoteMatches
        // forced to false, so the offer reflects the relay's post-reset revision and epoch.
        if (offer == ClipboardOfferState.ResetCurrent) {
            sessionStore.requireCurrentIdentity(deviceIdentity)
            try {
                putOwnKeySet(deviceIdentity)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return ErrorResult("network_unavailable", null, true)
            }
            val reset = try {
                api.resetContactClipboardOwnKeySet(
                    body = ContactClipboardKeySetResetRequest(
                        contactDomain = contactDomain,
                        signedIntentId = repair.resetId,
                        expectedDirectoryRevision = repair.expectedDirectoryRevision,
                        expectedGrantEpoch = repair.expectedGrantEpoch,
                        allowIdentityChanged = true,
                    ),
                    deviceIdentity = deviceIdentity,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return ErrorResult("network_unavailable", null, true)
            }
            if (!sessionStore.isCurrentIdentity(deviceIdentity)) return ErrorResult("session_changed", null, false)
            remoteBody = reset.body() ?: return mapErrorResponse(reset)
            offer = planRepair(remoteBody.state, remoteBody.directoryRevision, remoteBody.grantEpoch, false, repair)
        }
        if (offer == ClipboardOfferState.Conflict) return ErrorResult("state_conflict", null, false)
        // Past this check only FirstPublish or PublishRekey remain; every other offer, Conflict
        // included, returns state_conflict.
        if (offer !in setOf(ClipboardOfferState.FirstPublish, ClipboardOfferState.PublishRekey)) {
            return ErrorResult("state_conflict", null, false)
        }
        // These fallbacks match the 404 defaults above, so a first publish with no remote entry
        // expects revision 0 and epoch 1.
        val directoryRevision = remoteBody?.directoryRevision ?: 0L
        val grantEpoch = remoteBody?.grantEpoch ?: 1L
        sessionStore.requireCurrentIdentity(deviceIdentity)
        try {
            putOwnKeySet(deviceIdentity)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ErrorResult("network_unavailable", null, true)
        }
        val response = try {
            // The key bytes and the signature are sent as URL-safe Base64 without padding.
            val encoder = Base64.getUrlEncoder().withoutPadding()
            api.putContactClipboardOwnKeySet(
                body = ContactClipboardKeySetPutRequest(
                    contactDomain = publicKeySet.relayDomain,
                    participantId = publicKeySet.participantId,
                    keySetId = publicKeySet.keySetId,
                    receivePublicKey = encoder.encodeToString(publicKeySet.receivePublicKey),
                    signingPublicKey = encoder.encodeToString(publicKeySet.signingPublicKey),
                    selfSignature = encoder.encodeToString(publicKeySet.selfSignature),
                    expectedDirectoryRevision = directoryRevision,
                    expectedGrantEpoch = grantEpoch,
                    allowIdentityChanged = true,
                ),
                deviceIdentity = deviceIdentity,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ErrorResult("network_unavailable", null, true)
        }
        if (!sessionStore.isCurrentIdentity(deviceIdentity)) return ErrorResult("session_changed", null, false)
        // A response without a body is mapped as an error, and a parse failure of the returned key
        // set throws from here and is not converted into a result.
        val responseBody = response.body() ?: return mapErrorResponse(response)
        val returned = responseBody.toValidPublicKeySet()
        // A body with a non-success status, or an echoed key set whose hash differs from the one
        // sent, is reported as local_keyset_mismatch.
        if (!response.isSuccessful || !returned.hash().contentEquals(publicKeySet.hash())) {
            return ErrorResult("local_keyset_mismatch", null, false)
        }
        // Device grants are synced only after activation reaches Ready with a key set, so a failed
        // activation returns local_key_unavailable without syncing grants.
        val activated = keyStore.activatePrepared(contactDomain, participantId)
        return activated.localKeySet?.takeIf { activated.status == CustodyState.Ready }?.let {
            syncOwnDeviceGrants()
            SuccessResult(it)
        } ?: ErrorResult("local_key_unavailable", null, false)
    }
}
