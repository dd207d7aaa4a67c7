package app.clipboard

/**
 * State of the locally held contact key set for one relay and participant.
 */
enum class CustodyState {
    Ready,
    Missing,
    Unavailable,
    LegacyAlias,
    RepairPrepared,
    Mismatch,
    CorruptedLocal,
    ;

    companion object {
        @JvmStatic
        fun checkRelayAvailability(
            requestedRelay: String,
            requestedParticipant: String,
            storedRelay: String,
            storedParticipant: String
        ): CustodyState =
            if (storedParticipant != requestedParticipant) Unavailable
            else if (storedRelay == requestedRelay) Ready
            else if (runCatching { CryptoHelpers.normalizeOrigin(storedRelay) }.getOrNull() == requestedRelay) LegacyAlias
            else Unavailable
    }
}
