/*
 * Applies one of several per-element rules against a clock reading fixed at construction, with
 * kind choosing the rule. The element is cast to the type that kind expects, so a mismatch throws
 * ClassCastException.
 */
package app.clipboard

import app.ui.clipboard.ClipboardUiState
import app.ui.clipboard.withoutPendingClipboard
import com.pritabex.app.data.clipboard.ContactClipboardApplyJournalEntry
import com.pritabex.app.data.model.ContactClipboardOfferResponse

class ContactClipboardEntryFilter(
    private val nowMillis: Long,
    private val kind: Int
) : (Any?) -> Any? {

    override fun invoke(element: Any?): Any? = when (kind) {
        0 -> {
            val entry = element as Map.Entry<*, *>
            // Example: a now of 1,000,000 and a timestamp of 300,000 give 700,000, which is over
            // the limit, so the entry counts as stale.
            val timestampMs = (entry.value as Number).toLong()
            // Older than ten minutes.
            nowMillis - timestampMs > 600_000L
        }
        1 -> run {
            val entryElem = element as ContactClipboardApplyJournalEntry
            // The resume time is never earlier than now: an entry updated at 5,000 with now at
            // 3,000 resumes after 5,000.
            val resumeAfter = maxOf(entryElem.updatedAtUnixMs, nowMillis)
            val withoutResume = entryElem.resumeAfterConfirmedNoWrite(resumeAfter)
            withoutResume
        }
        2 -> run {
            val eventLike = element as ContactClipboardOfferResponse
            // Pending offers pass first, whatever their envelope. Other non-v2 or non-copied
            // offers fail, and copied v2 offers with no creation time pass; the rest pass only
            // within 24 hours.
            when {
                eventLike.state == "pending" -> true
                !eventLike.isEnvelopeV2 || eventLike.state != "copied" -> false
                eventLike.createdAtUnixMs <= 0L -> true
                else -> nowMillis - eventLike.createdAtUnixMs <= 86_400_000L
            }
        }
        3 -> {
            val offer = element as ContactClipboardOfferResponse
            // A zero or negative expiry means none.
            offer.expiresAtUnixMs <= 0L || offer.expiresAtUnixMs > nowMillis
        }
        else -> {
            val state = element as ClipboardUiState
            state.withoutPendingClipboard(nowMillis)
        }
    }
}
