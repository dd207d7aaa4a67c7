/*
 * Marks a journal entry applied at a given version and keeps its update time from moving
 * backwards.
 */
package app.clipboard

import com.pritabex.app.data.clipboard.ContactClipboardApplyJournalEntry

internal class MarkAppliedFunction(
    val appliedVersion: Int,
    val appliedAtMs: Long,
) : (ContactClipboardApplyJournalEntry) -> ContactClipboardApplyJournalEntry {
    override fun invoke(entry: ContactClipboardApplyJournalEntry): ContactClipboardApplyJournalEntry {
        // For example, an entry time of 500 and an appliedAtMs of 400 give 500.
        val updatedAt = maxOf(entry.updatedAtUnixMs, appliedAtMs)
        return entry.markApplied(
            appliedVersion,
            updatedAt,
        )
    }
}
