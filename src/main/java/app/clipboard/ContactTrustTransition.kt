/*
 * Applies two trust-record transitions: one for a freshly offered key set and one for
 * safety-number verification. Both first validate the record and the offered set, and require the
 * set to match the record's relay domain and remote participant. They compare hashes with
 * MessageDigest.isEqual and treat a revision mismatch as Stale. A successful change returns a
 * validated copy with revision + 1. advanceForFreshOffer may leave the record alone, block the
 * offer, accept it directly under TOFU, or store it as a Changed candidate that
 * acceptPendingKeySet can promote later.
 */
package app.clipboard

import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.clipboard.ContactTrustLevel
import com.pritabex.app.data.clipboard.ContactTrustRecord
import com.pritabex.app.data.clipboard.ContactTrustStatus
import keys.copyKeySet
import java.security.MessageDigest

internal fun ContactTrustRecord.advanceForFreshOffer(
    offeredKeySet: ContactClipboardPublicKeySet,
    expectedRevision: Long,
): ContactTrustMutationResult {
    validate()
    val recordScope = scope
    offeredKeySet.validate()
    require(
        offeredKeySet.relayDomain == recordScope.relayDomain &&
            offeredKeySet.participantId == recordScope.remoteParticipantId,
    )
    val digest = offeredKeySet.hash()
    // This is retry detection. If the revision is already expected + 1 and either the pending
    // candidate matches the offer or the record is Current at TOFU level with the same hash, the
    // earlier call already took effect.
    if (
        revision == expectedRevision + 1L &&
        (
            candidateKeySet?.hash()?.let { MessageDigest.isEqual(it, digest) } == true ||
                status == ContactTrustStatus.Current &&
                level == ContactTrustLevel.Tofu &&
                MessageDigest.isEqual(currentHash(), digest)
            )
    ) {
        return ContactTrustMutationResult(ContactTrustMutation.Unchanged, this)
    }
    if (revision != expectedRevision) return ContactTrustMutationResult(ContactTrustMutation.Stale, this)
    // These statuses block every offer, even one equal to the current key set.
    if (
        status == ContactTrustStatus.Unavailable ||
        status == ContactTrustStatus.RekeyRequired
    ) {
        return ContactTrustMutationResult(ContactTrustMutation.Blocked, this)
    }
    if (status == ContactTrustStatus.Current && MessageDigest.isEqual(currentHash(), digest)) {
        return ContactTrustMutationResult(ContactTrustMutation.Unchanged, this)
    }
    // A key set that was replaced can never come back through an offer.
    if (retiredKeySetHashes.any { MessageDigest.isEqual(it, digest) }) {
        return ContactTrustMutationResult(ContactTrustMutation.Blocked, this)
    }
    // At TOFU level, offers are accepted without confirmation. An offer equal to the current set
    // (reached here only when status is not Current) clears any candidate and marks the record
    // Current. A different set replaces the current one and retires the old hash.
    if (level == ContactTrustLevel.Tofu) {
        if (MessageDigest.isEqual(currentHash(), digest)) {
            return ContactTrustMutationResult(
                ContactTrustMutation.Accepted,
                copy(
                    candidateKeySet = null,
                    status = ContactTrustStatus.Current,
                    revision = Math.addExact(revision, 1L),
                ).also(ContactTrustRecord::validate),
            )
        }
        val oldCurrent = currentHash()
        return ContactTrustMutationResult(
            ContactTrustMutation.Accepted,
            copy(
                currentKeySet = copyKeySet(offeredKeySet),
                candidateKeySet = null,
                status = ContactTrustStatus.Current,
                retiredKeySetHashes = buildList {
                    addAll(retiredKeySetHashes.map { it.copyOf() })
                    if (none { MessageDigest.isEqual(it, oldCurrent) }) add(oldCurrent)
                },
                revision = Math.addExact(revision, 1L),
            ).also(ContactTrustRecord::validate),
        )
    }
    // At non-TOFU levels, re-offering the pending candidate leaves the record and its revision
    // untouched.
    candidateKeySet?.hash()?.let { candidateDigest ->
        if (MessageDigest.isEqual(candidateDigest, digest)) {
            return ContactTrustMutationResult(ContactTrustMutation.Unchanged, this)
        }
    }
    // The offer is stored only as a candidate. currentKeySet and level stay as they were until
    // acceptPendingKeySet promotes it.
    return ContactTrustMutationResult(
        ContactTrustMutation.Changed,
        copy(
            candidateKeySet = copyKeySet(offeredKeySet),
            status = ContactTrustStatus.Changed,
            revision = Math.addExact(revision, 1L),
        ).also(ContactTrustRecord::validate),
    )
}

internal fun ContactTrustRecord.verifySafetyNumber(
    offeredKeySet: ContactClipboardPublicKeySet,
    expectedRevision: Long,
): ContactTrustMutationResult {
    validate()
    val recordScope = scope
    offeredKeySet.validate()
    require(
        offeredKeySet.relayDomain == recordScope.relayDomain &&
            offeredKeySet.participantId == recordScope.remoteParticipantId,
    )
    // Only the current key set of a Current record can be verified.
    if (
        !currentHash().contentEquals(offeredKeySet.hash()) ||
        status != ContactTrustStatus.Current
    ) {
        return ContactTrustMutationResult(ContactTrustMutation.Blocked, this)
    }
    // An already-Verified record is Unchanged at either expected or expected + 1. For example,
    // with expectedRevision 7 and revision 8, the result is Unchanged rather than Stale.
    if (
        level == ContactTrustLevel.Verified &&
        (revision == expectedRevision || revision == expectedRevision + 1L)
    ) {
        return ContactTrustMutationResult(ContactTrustMutation.Unchanged, this)
    }
    if (revision != expectedRevision) return ContactTrustMutationResult(ContactTrustMutation.Stale, this)
    return ContactTrustMutationResult(
        ContactTrustMutation.Accepted,
        copy(
            level = ContactTrustLevel.Verified,
            revision = Math.addExact(revision, 1L),
        ).also(ContactTrustRecord::validate),
    )
}
