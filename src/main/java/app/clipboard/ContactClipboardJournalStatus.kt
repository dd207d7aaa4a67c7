package app.clipboard

/**
 * Load status of an apply journal entry.
 */
enum class ContactClipboardJournalStatus {
    Ready,
    Missing,
    Unavailable,
}
