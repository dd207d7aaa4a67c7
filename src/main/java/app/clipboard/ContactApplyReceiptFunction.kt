/*
 * Packages fixed receipt fields as a function: invoking it on a journal entry returns that entry's
 * withReceipt result with the same signature, timestamp, nonce, public key and version.
 */
package app.clipboard

import com.pritabex.app.data.clipboard.ContactClipboardApplyJournalEntry

/** Attaches the given receipt data to a journal entry. */
internal class ContactApplyReceiptFunction(
    val signature: ByteArray,
    val timestampMs: Long,
    val nonce: ByteArray,
    val publicKey: ByteArray,
    val version: Int,
) : (ContactClipboardApplyJournalEntry) -> ContactClipboardApplyJournalEntry {
    override fun invoke(entry: ContactClipboardApplyJournalEntry): ContactClipboardApplyJournalEntry {
        return entry.withReceipt(signature, timestampMs, nonce, publicKey, version)
    }
}
