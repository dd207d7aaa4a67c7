package com.pritabex.app.data.repository

/**
 * This device's contact participant id for the current session, or why it could not be had.
 */
sealed interface ParticipantResolution {
    data class Resolved(val participantId: String) : ParticipantResolution

    /** No signed-in account. */
    data object Unauthenticated : ParticipantResolution

    /** The relay could not be asked; a later call may succeed. */
    data object Unavailable : ParticipantResolution

    /** The session changed while resolving. */
    data object Missing : ParticipantResolution

    fun toFailure(): SyncFailure = when (this) {
        is Resolved -> SyncFailure("invalid_participant", null, false)
        Unauthenticated -> SyncFailure("session_unavailable", null, false)
        Unavailable -> SyncFailure("network_unavailable", null, true)
        Missing -> SyncFailure("session_changed", null, false)
    }
}
