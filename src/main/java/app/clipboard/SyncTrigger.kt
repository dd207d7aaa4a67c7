package app.clipboard

/** What asked for a clipboard sync: the primary clip changed, or the window regained focus. */
enum class SyncTrigger {
    ClipChanged,
    FocusRegained,
}
