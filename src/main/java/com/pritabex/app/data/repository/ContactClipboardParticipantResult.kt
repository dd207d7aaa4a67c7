/*
 * Holds one resolved participant string. Two instances are equal exactly when their participant
 * strings are equal, and hashCode follows the same string, so equals and hashCode stay consistent.
 */
package com.pritabex.app.data.repository

internal class ContactClipboardParticipantResult(val participant: String) :
    SourceProvider {
    override fun provide(): SyncFailure = ApiResponseHelpers.toRelayFailure(this)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ContactClipboardParticipantResult) return false
        if (participant != other.participant) return false
        return true
    }

    override fun hashCode(): Int {
        return participant.hashCode()
    }

    override fun toString(): String {
        return "Resolved(participant=$participant)"
    }
}
