/*
 * Carries the outcome status of a journal change together with the resulting entry, if any.
 */
package app.clipboard

import com.pritabex.app.data.clipboard.ContactClipboardApplyJournalEntry
import com.pritabex.app.data.clipboard.ContactClipboardApplyState

data class ContactClipboardJournalMutationResult(
    val status: ApplyStatus,
    val entry: ContactClipboardApplyJournalEntry?
) {

    /**
     * Yields the entry only for Created, Updated or Unchanged results whose state matches
     * expectedState; a null expectedState accepts any state.
     */
    fun entryForState(expectedState: ContactClipboardApplyState?): ContactClipboardApplyJournalEntry? = entry
        ?.takeIf {
            (status in
                setOf(
                    ApplyStatus.Created,
                    ApplyStatus.Updated,
                    ApplyStatus.Unchanged
                ) &&
                (expectedState == null || it.state == expectedState))
        }
}
