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
}
