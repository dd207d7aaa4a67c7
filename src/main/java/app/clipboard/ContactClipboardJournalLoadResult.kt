/*
 * Pairs a journal load status with its entry, which may be null.
 */
package app.clipboard

import com.pritabex.app.data.clipboard.ContactClipboardApplyJournalEntry

data class ContactClipboardJournalLoadResult(
    val status: ContactClipboardJournalStatus,
    val entry: ContactClipboardApplyJournalEntry?
)
