package app.clipboard

/**
 * Whether an observed clip is auto-published to the user's other devices.
 */
enum class ClipDecision {
    Publish,
    Skip,
}
