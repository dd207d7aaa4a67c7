/*
 * Records one attempt to apply a contact clipboard offer as an immutable entry, where each change
 * returns a new copy. Every mutator first runs validate, checks its own preconditions with
 * require, and bumps revision with overflow-checked addition on a real change. advance steps
 * through the allowed states, markApplied and resumeAfterConfirmedNoWrite are the two exits from
 * WriteStarted, and withClaimToken and withReceipt attach data that is set once and later only
 * confirmed.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.RecoveryAction
import app.clipboard.CryptoHelpers
import java.util.UUID

/**
 * Apply journal entry for a contact clipboard offer. The state only moves
 * forward: [ContactClipboardApplyState.Claimed] -> Ready -> WriteStarted ->
 * Applied -> Acked, and every change bumps [revision].
 */
data class ContactClipboardApplyJournalEntry(
    val relayDomain: String,
    val ownerParticipantId: String,
    val offerId: String,
    val applyAttemptId: String,
    val envelopeDigest: ByteArray,
    val state: ContactClipboardApplyState,
    val revision: Long,
    val updatedAtUnixMs: Long,
    val claimToken: ByteArray? = null,
    val receiptSignature: ByteArray? = null,
    val receiptAppliedAtUnixMs: Long? = null,
    val receiptRecipientKeySetHash: ByteArray? = null,
    val receiptSignerSigningPublicKey: ByteArray? = null,
    val appliedFormat: Int? = null,
) {
    /**
     * Returns this with no revision bump when next equals the current state, but only after the
     * time check passes. Otherwise only the four single forward steps are accepted, so Claimed to
     * WriteStarted throws. Example: revision 3 in Claimed advanced to Ready gives revision 4 and
     * updatedAtUnixMs equal to nowUnixMs. Moving to Applied here leaves appliedFormat null.
     */
    fun advance(next: ContactClipboardApplyState, nowUnixMs: Long): ContactClipboardApplyJournalEntry {
        validate()
        require(nowUnixMs >= updatedAtUnixMs) { "Contact clipboard journal time cannot move backwards." }
        if (next == state) return this
        require(
            state to next in setOf(
                ContactClipboardApplyState.Claimed to ContactClipboardApplyState.Ready,
                ContactClipboardApplyState.Ready to ContactClipboardApplyState.WriteStarted,
                ContactClipboardApplyState.WriteStarted to ContactClipboardApplyState.Applied,
                ContactClipboardApplyState.Applied to ContactClipboardApplyState.Acked,
            ),
        ) { "Contact clipboard journal transition is not allowed." }
        return copy(
            state = next,
            revision = Math.addExact(revision, 1),
            updatedAtUnixMs = nowUnixMs,
        )
    }

    /**
     * Throws if validate fails. Claimed and Ready share one action, and the when covers every enum
     * value, so adding a state needs a new branch here.
     */
    fun recoveryAction(): RecoveryAction {
        val entryState = state
        validate()
        return when (entryState) {
            ContactClipboardApplyState.Claimed,
            ContactClipboardApplyState.Ready -> RecoveryAction.ResumePreparation
            ContactClipboardApplyState.WriteStarted -> RecoveryAction.ReportUnknown
            ContactClipboardApplyState.Applied -> RecoveryAction.RetryAcknowledgement
            ContactClipboardApplyState.Acked -> RecoveryAction.Complete
        }
    }

    /**
     * Moves WriteStarted back to Ready, the one backward step in this class, and only while no
     * receipt is stored. The require has no message, so a failure throws IllegalArgumentException
     * with default text.
     */
    fun resumeAfterConfirmedNoWrite(nowUnixMs: Long): ContactClipboardApplyJournalEntry {
        validate()
        require(
            state == ContactClipboardApplyState.WriteStarted &&
                receiptSignature == null &&
                nowUnixMs >= updatedAtUnixMs,
        )
        return copy(
            state = ContactClipboardApplyState.Ready,
            revision = Math.addExact(revision, 1),
            updatedAtUnixMs = nowUnixMs,
        )
    }

    /**
     * Works like advance to Applied but also stores format, which must be 1 to 3. The result is
     * validated again to confirm the format fits its state.
     */
    fun markApplied(format: Int, nowUnixMs: Long): ContactClipboardApplyJournalEntry {
        validate()
        require(
            state == ContactClipboardApplyState.WriteStarted &&
                receiptSignature == null &&
                format in 1..3 &&
                nowUnixMs >= updatedAtUnixMs,
        )
        return copy(
            state = ContactClipboardApplyState.Applied,
            revision = Math.addExact(revision, 1),
            updatedAtUnixMs = nowUnixMs,
            appliedFormat = format,
        ).also { it.validate() }
    }

    /**
     * Throws IllegalArgumentException on the first broken rule. The rules are: fixed lengths
     * (digest, claim token and key set hash 32, signature 64, signing key 65); revision at least
     * 1; signature and applied time present together; key set hash and signing key present
     * together and only with a signature; and appliedFormat only in Applied or Acked.
     */
    fun validate() {
        require(relayDomain == CryptoHelpers.normalizeOrigin(relayDomain))
        requireCanonicalUUID(ownerParticipantId)
        requireCanonicalUUID(offerId)
        requireCanonicalUUID(applyAttemptId)
        require(
            envelopeDigest.size == 32 &&
                revision >= 1 &&
                updatedAtUnixMs >= 0 &&
                (claimToken == null || claimToken.size == 32) &&
                (receiptSignature == null) == (receiptAppliedAtUnixMs == null) &&
                (receiptSignature == null || receiptSignature.size == 64) &&
                (
                    receiptSignature != null ||
                        (
                            receiptRecipientKeySetHash == null &&
                                receiptSignerSigningPublicKey == null
                            )
                    ) &&
                (receiptRecipientKeySetHash == null || receiptRecipientKeySetHash.size == 32) &&
                (
                    receiptSignerSigningPublicKey == null ||
                        receiptSignerSigningPublicKey.size == 65
                    ) &&
                (receiptRecipientKeySetHash == null) ==
                (receiptSignerSigningPublicKey == null) &&
                (appliedFormat == null || appliedFormat in 1..3) &&
                (
                    appliedFormat == null ||
                        state == ContactClipboardApplyState.Applied ||
                        state == ContactClipboardApplyState.Acked
                    ),
        )
    }

    /**
     * A stored token must match byte for byte, and then the entry is returned unchanged, so
     * repeating a claim changes nothing. A first token is accepted only in Claimed or Ready and is
     * copied, so later edits to the caller's array do not reach the entry.
     */
    fun withClaimToken(token: ByteArray): ContactClipboardApplyJournalEntry {
        validate()
        require(token.size == 32)
        return claimToken?.let {
            require(it.contentEquals(token))
            this
        } ?: run {
            require(
                state == ContactClipboardApplyState.Claimed ||
                    state == ContactClipboardApplyState.Ready,
            )
            copy(revision = Math.addExact(revision, 1), claimToken = token.copyOf())
                .also(ContactClipboardApplyJournalEntry::validate)
        }
    }

    /**
     * Requires Applied, the sizes validate enforces, and a format equal to any format markApplied
     * stored. A first receipt bumps revision and keeps array copies, while the state stays
     * Applied.
     */
    fun withReceipt(
        signature: ByteArray,
        appliedAtUnixMs: Long,
        keySetHash: ByteArray,
        signingKey: ByteArray,
        format: Int,
    ): ContactClipboardApplyJournalEntry {
        validate()
        require(
            state == ContactClipboardApplyState.Applied &&
                signature.size == 64 &&
                appliedAtUnixMs >= 0 &&
                keySetHash.size == 32 &&
                signingKey.size == 65 &&
                format in 1..3 &&
                (appliedFormat == null || appliedFormat == format),
        )
        // An already stored receipt is only accepted again if it is identical.
        return receiptSignature?.let {
            require(
                it.contentEquals(signature) &&
                    receiptAppliedAtUnixMs == appliedAtUnixMs &&
                    receiptRecipientKeySetHash.contentEquals(keySetHash) &&
                    receiptSignerSigningPublicKey.contentEquals(
                        signingKey,
                    ) && appliedFormat == format,
            )
            this
        } ?: copy(
            revision = Math.addExact(revision, 1),
            receiptSignature = signature.copyOf(),
            receiptAppliedAtUnixMs = appliedAtUnixMs,
            receiptRecipientKeySetHash = keySetHash.copyOf(),
            receiptSignerSigningPublicKey = signingKey.copyOf(),
            appliedFormat = format,
        ).also(ContactClipboardApplyJournalEntry::validate)
    }

}

/**
 * UUID.fromString rejects malformed text, and the round trip rejects text that parses but prints
 * back differently, such as uppercase hex digits.
 */
private fun requireCanonicalUUID(value: String) {
    val parsed = UUID.fromString(value)
    require(parsed.toString() == value) { "Contact clipboard journal identifier is not canonical." }
}
