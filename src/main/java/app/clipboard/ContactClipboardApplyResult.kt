package app.clipboard

/**
 * How applying a contact clipboard offer ended: [AppliedJournalEntry] once the journal records the
 * write, [MissingResult] when the write happened but its journal update did not, or [Failure].
 */
sealed interface ContactClipboardApplyResult {
    data class Failure(
        val reason: String,
        val readbackFailureAmbiguous: Boolean,
    ) : ContactClipboardApplyResult

    /** handoffOutcome is 2 for a proven write and 1 for an unknown outcome. */
    data class MissingResult(
        val handoffOutcome: Int,
    ) : ContactClipboardApplyResult
}
