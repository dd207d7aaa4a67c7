/*
 * Builds a contact's security snapshot by resolving the local participant, fetching the contact's
 * published key set and reconciling it with the stored trust record for that relay and participant
 * pair. getContactTrust runs the whole path: session identity, relay origin, participant id, local
 * keys, remote key set, then the trust record load and update. resolveParticipantId supplies the
 * local participant id and caches it per identity in cachedState. After each suspending call, the
 * flow checks that the session identity is still the same one and discards the work if it changed.
 * pendingRequests is only touched inside a lock on itself.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.clipboard.ContactTrustScope
import com.pritabex.app.data.clipboard.ContactTrustStatus
import com.pritabex.app.data.model.MeQuotaResponse
import io.sentry.k4_2
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Provider
import mappers.toPublicKeySet
import session.DeviceIdentity
import app.clipboard3.SessionStore
import app.clipboard.ClipboardKeySetStore
import trust.ContactTrustLoadStatus
import app.clipboard.ContactTrustStore
import app.clipboard.ContactTrustTransition
import app.clipboard.CryptoHelpers
import app.clipboard.CustodyState

// Contact trust lookup, participant resolution and the mapping of trust state of the
// account session repository. These members are used here but declared elsewhere in the class:
// fun toTrustState(scope: ContactTrustScope, localKeySet: ContactClipboardLocalKeySet, currentKeySet: ContactClipboardPublicKeySet, candidateKeySet: ContactClipboardPublicKeySet, revision: Long, status: ContactTrustStatus, level: ContactTrustLevel): ContactClipboardSecuritySnapshot
// fun mapErrorResponse(response: Response<*>): SyncFailure
// fun recordSession(scope: ContactTrustScope, code: String): SyncFailure
// fun mapStateError(scope: ContactTrustScope, status: ContactTrustMutationStatus): SyncFailure?
// suspend fun refreshLocalKeys(identity: DeviceIdentity, relayDomain: String, localParticipantId: String, bytes: ByteArray?, force: Boolean): ContactKeyCustodyLoadResult
class AccountSessionRepository @Inject constructor(
    private val api: PritaBexApi,
    private val sessionStore: SessionStore,
    private val keyStore: ClipboardKeySetStore,
    private val trustStore: ContactTrustStore,
    private val localKeyProvider: Provider<ContactClipboardLocalKeySetProvider>,
    private val relayKeyProvider: Provider<ContactClipboardRelayKeyProvider>
) {
    /**
     * Keyed by trust scope and guarded by synchronizing on the map itself; this code only removes
     * a scope's entry once a trust check for it succeeds.
     */
    private val pendingRequests = LinkedHashMap<ContactTrustScope, Set<*>>()

    // Last resolved participant id together with the identity it was resolved for.
    private val cachedState = AtomicReference<Pair<DeviceIdentity, String>?>(null)

    // Ensures the missing-quota report is sent only once.
    private val syncing = AtomicBoolean(false)

    /**
     * Returns either a SyncSuccess with a snapshot or a SyncFailure whose code names the first
     * check that failed; the checks run in order, and each early return skips every later network
     * and store call.
     */
    suspend fun getContactTrust(contactId: String): SyncResult {
        val identity = sessionStore.getIdentity() ?: return SyncFailure("session_unavailable", null, false)
        // normalizeOrigin may throw, and any exception becomes invalid_relay; a missing server URL
        // is passed on as an empty string rather than rejected here.
        val relayDomain = runCatching {
            CryptoHelpers.normalizeOrigin(sessionStore.getServerUrl().orEmpty())
        }.getOrElse { return SyncFailure("invalid_relay", null, false) }
        // Passing null lets the cached participant id for this identity be reused, so the quota
        // request is only made on a cache miss or an identity change.
        val resolution = resolveParticipantId(null, identity)
        val localParticipantId = (resolution as? ParticipantResolution.Resolved)
            ?.participantId ?: return resolution.toFailure()
        val partnerId = normalizeUuid(contactId) ?: return SyncFailure("invalid_participant", null, false)
        // Compared after both ids are normalized, so differing letter case or formatting of the
        // same UUID still counts as self.
        if (localParticipantId == partnerId) return SyncFailure("self_contact", null, false)
        // The scope constructor is wrapped because it can throw; any exception is reported as
        // invalid_scope.
        val scope = runCatching {
            ContactTrustScope(
                relayDomain = relayDomain,
                localParticipantId = localParticipantId,
                partnerParticipantId = partnerId
            )
        }.getOrElse { return SyncFailure("invalid_scope", null, false) }

        // force = false and bytes = null ask refreshLocalKeys for the current custody state
        // without supplying new key material.
        val localKey = refreshLocalKeys(
            identity = identity,
            relayDomain = relayDomain,
            localParticipantId = localParticipantId,
            bytes = null,
            force = false
        )
        val localKeySet = localKey.keySet
        // A Ready status with a null key set falls through to local_key_unavailable, as does any
        // status other than Missing, Mismatch and CorruptedLocal.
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
        // The identity may have changed while the request was suspended, so a response obtained
        // for the old session is not used.
        if (!sessionStore.isCurrentIdentity(identity)) {
            return SyncFailure("session_changed", null, false)
        }
        // Checked before isSuccessful, so a 404 gets its own code instead of going through
        // mapErrorResponse.
        if (response.code() == 404) {
            return SyncFailure("contact_keyset_missing", null, false)
        }
        if (!response.isSuccessful) return mapErrorResponse(response)
        // A null body and a conversion that throws both end as invalid_keyset.
        val remote = runCatching { response.body()?.toPublicKeySet() }.getOrNull()
            ?: return SyncFailure("invalid_keyset", null, false)
        // A key set published for another relay or another participant is rejected even though the
        // request succeeded; the tag is sent inside runCatching so a reporting error cannot change
        // the result.
        if (remote.relayDomain != relayDomain || remote.participantId != partnerId) {
            runCatching {
                k4_2.j { it.setTag("contact_keyset", "scope_mismatch") }
            }
            return SyncFailure("invalid_keyset", null, false)
        }

        val loadStatus = trustStore.loadRecord(scope)
        if (!sessionStore.isCurrentIdentity(identity)) {
            return SyncFailure("session_changed", null, false)
        }
        // Only the Success branch yields a mutation; Missing and CorruptedLocal return snapshots
        // directly without writing to the trust store, both with revision 0.
        val mutation = when (loadStatus.status) {
            // With no stored record, the fetched key set is shown as both current and candidate in
            // a FirstUse snapshot.
            ContactTrustLoadStatus.Missing -> {
                return SyncSuccess(
                    ContactClipboardSecuritySnapshot(
                        state = ContactSecurityState.FirstUse,
                        scope = scope,
                        localKeySet = localKeySet,
                        currentPartnerKeySet = remote,
                        candidatePartnerKeySet = remote,
                        revision = 0L
                    )
                )
            }
            ContactTrustLoadStatus.Success -> {
                val current = loadStatus.record ?: return SyncFailure("trust_record_missing", null, false)
                // The loaded revision is passed both as expectedRevision and as acceptedRevision,
                // tying the update to the record just read.
                trustStore.updateRecord(
                    scope = scope,
                    expectedRevision = current.revision,
                    transition = ContactTrustTransition.TrustCurrent(
                        currentPartnerKeySet = remote,
                        acceptedRevision = current.revision
                    )
                )
            }
            // The candidate is null here, so only the fetched key set is reported alongside the
            // Unavailable state.
            ContactTrustLoadStatus.CorruptedLocal -> {
                return SyncSuccess(
                    ContactClipboardSecuritySnapshot(
                        state = ContactSecurityState.Unavailable,
                        scope = scope,
                        localKeySet = localKeySet,
                        currentPartnerKeySet = remote,
                        candidatePartnerKeySet = null,
                        revision = 0L
                    )
                )
            }
        }
        if (!sessionStore.isCurrentIdentity(identity)) {
            return SyncFailure("session_changed", null, false)
        }
        // A non-null mapping of the mutation status ends the call before the record is inspected.
        mapStateError(scope, mutation.status)?.let { return it }
        val current = mutation.record ?: return recordSession(scope, "trust_unavailable")
        // For example, a record in Current status whose stored hash differs from the fetched key
        // set's hash gives trust_unavailable; records in any other status skip the hash
        // comparison.
        if (
            current.scope != scope ||
            (current.status == ContactTrustStatus.Current &&
                !current.currentHash().contentEquals(remote.hash()))
        ) {
            return recordSession(scope, "trust_unavailable")
        }
        // Runs only after every check has passed, so a failed attempt leaves any pending entry for
        // the scope in place.
        synchronized(pendingRequests) { pendingRequests.remove(scope) }
        return SyncSuccess(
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
     * With a non-null localParticipantId, both the cache and the quota request are skipped and
     * that id is normalized instead.
     */
    private suspend fun resolveParticipantId(
        localParticipantId: String?,
        identity: DeviceIdentity
    ): ParticipantResolution {
        // A cache hit needs the stored identity to equal the current one; a different identity
        // falls through to a fresh resolution.
        if (localParticipantId == null) {
            cachedState.get()?.let { (cachedIdentity, resolved) ->
                if (cachedIdentity == identity) return ParticipantResolution.Resolved(resolved)
            }
        }
        // A missing or malformed user id ends with Unauthenticated before any network call.
        val userId = normalizeUuid(sessionStore.getUserId())
            ?: return ParticipantResolution.Unauthenticated
        // Non-successful responses and thrown exceptions both give null; cancellation is rethrown
        // for the same reason as in getContactTrust.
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
        if (isCurrent && localParticipantId == null && quotaResult == null) {
            // The first call that finds the quota unavailable sets the flag, so later calls here
            // skip the report but still return Unavailable.
            if (syncing.compareAndSet(false, true)) {
                runCatching {
                    k4_2.j { it.setTag("participant_quota", "unavailable") }
                }
            }
            return ParticipantResolution.Unavailable
        }
        // Stays Unauthenticated when no id can be selected, for example when a quota participant
        // id fails normalization.
        var resolution: ParticipantResolution = ParticipantResolution.Unauthenticated
        if (normalizeUuid(userId) != null) {
            // A session that changed during the quota call yields Missing, and the result is not
            // cached.
            if (!isCurrent) {
                resolution = ParticipantResolution.Missing
            } else if (localParticipantId == null && quotaResult == null) {
                resolution = ParticipantResolution.Unavailable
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
                        // For example, a matching quota with a blank participant id falls back to
                        // the normalized user id.
                        if (participantId != null) normalizeUuid(participantId) else normalizedUserId
                    }
                }
                if (selected != null) {
                    resolution = ParticipantResolution.Resolved(selected)
                }
            }
        }
        // Only Resolved outcomes are cached, so Missing, Unavailable and Unauthenticated are
        // recomputed on the next call.
        if (resolution is ParticipantResolution.Resolved) {
            cachedState.set(identity to resolution.participantId)
        }
        return resolution
    }

}
