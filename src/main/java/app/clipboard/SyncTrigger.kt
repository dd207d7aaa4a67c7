package app.clipboard

/** What started a clipboard sync: a change of the primary clip, or the window regaining focus. */
enum class SyncTrigger {
    ClipChanged,
    FocusRegained,
}
