/*
 * Wraps a journal entry as a ContactClipboardApplyResult that prints as Applied(entry=...).
 */
package app.clipboard

import com.pritabex.app.data.clipboard.ContactClipboardApplyJournalEntry

data class AppliedJournalEntry(
    val entry: ContactClipboardApplyJournalEntry,
) : ContactClipboardApplyResult {
    override fun toString(): String = "Applied(entry=$entry)"
}
