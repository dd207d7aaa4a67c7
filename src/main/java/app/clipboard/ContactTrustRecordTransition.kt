/*
 * Promotes a pending key set and derives clipboard UI state after an offer outcome. Revisions work
 * as an optimistic check: the caller passes the revision it read, and a successful change returns
 * a validated copy with revision + 1. If the record is already at expected + 1 with the candidate
 * as current, the call is treated as a retry of a change that was already applied, not as a
 * conflict.
 */
package app.clipboard

import app.ui.clipboard.ClipboardUiState
import app.ui.clipboard.withoutPendingClipboard
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.clipboard.ContactTrustLevel
import com.pritabex.app.data.clipboard.ContactTrustRecord
import com.pritabex.app.data.clipboard.ContactTrustStatus
import keys.copyKeySet

// Promotes a pending changed key set to current once it is confirmed, either as verified or as trust-on-first-use.
internal fun ContactTrustRecord.acceptPendingKeySet(
    candidate: ContactClipboardPublicKeySet,
    expectedRevision: Long,
    verified: Boolean,
    allowTofu: Boolean,
): ContactTrustMutationResult {
    validate()
    val recordScope = scope
    candidate.validate()
    require(
        candidate.relayDomain == recordScope.relayDomain &&
            candidate.participantId == recordScope.remoteParticipantId,
    )
    val digest = candidate.hash()
    // This is retry detection. For example, with expectedRevision 4, a record at revision 5 whose
    // current hash equals the candidate, verified = true and level Verified returns Unchanged. If
    // the level differs from what this call would set, the result is Stale.
    if (
        revision == expectedRevision + 1L &&
        status == ContactTrustStatus.Current &&
        currentHash().contentEquals(digest)
    ) {
        val alreadyApplied =
            if (verified) level == ContactTrustLevel.Verified else allowTofu && level == ContactTrustLevel.Tofu
        return ContactTrustMutationResult(
            if (alreadyApplied) ContactTrustMutation.Unchanged else ContactTrustMutation.Stale,
            this,
        )
    }
    if (revision != expectedRevision) return ContactTrustMutationResult(ContactTrustMutation.Stale, this)
    // The call is Blocked unless the record is Changed, its pending candidate hashes to the
    // offered digest, and the caller either verified it or allows TOFU.
    if (
        status != ContactTrustStatus.Changed ||
        candidateKeySet?.hash()?.contentEquals(digest) != true ||
        !(verified || allowTofu)
    ) {
        return ContactTrustMutationResult(ContactTrustMutation.Blocked, this)
    }
    val oldCurrent = currentHash()
    return ContactTrustMutationResult(
        ContactTrustMutation.Accepted,
        copy(
            currentKeySet = copyKeySet(candidate),
            candidateKeySet = null,
            retiredKeySetHashes = buildList {
                addAll(retiredKeySetHashes.map { it.copyOf() })
                // The old current hash is appended only when it is not already retired, so the
                // list never holds duplicates.
                if (none { it.contentEquals(oldCurrent) }) add(oldCurrent)
            },
            level = if (verified) ContactTrustLevel.Verified else ContactTrustLevel.Tofu,
            status = ContactTrustStatus.Current,
            revision = Math.addExact(revision, 1L),
        ).also(ContactTrustRecord::validate),
    )
}

/**
 * An accepted outcome clears the pending clipboard at expectedRevision; any other outcome keeps
 * the state and sets a retry error. Both branches set isPreparingImage. copyAppliedFormat becomes
 * offerId only when it is "rich" or allowTofu is set, and null otherwise.
 */
internal fun ClipboardUiState.acceptedOfferState(
    outcomeAccepted: Boolean,
    offerId: String?,
    expectedRevision: Long,
    allowTofu: Boolean,
): ClipboardUiState =
    if (outcomeAccepted) {
        withoutPendingClipboard(expectedRevision).copy(isPreparingImage = true)
    } else {
        copy(
            error = "Clipboard delivery confirmation is pending; retrying.",
            isPreparingImage = true,
        )
    }.copy(
        copyAppliedFormat = offerId?.takeIf { it == "rich" || allowTofu },
    )
