/*
 * Looks up a clipboard offer received for one session identity. Depending on kind, it either
 * reports whether the offer has a settlement or returns its decrypted, checked bundle. The bundle
 * path holds the store lock while it matches the history record, size-checks and decrypts the
 * payload, and parses it. Any missing piece, mismatch or exception yields null.
 */
package app.ui.clipboard

import app.clipboard.ContactClipboardHistoryView
import app.clipboard.EncryptedHistoryStore
import app.clipboard3.ClipboardSessionIdentity
import app.share.upload.ClipboardCodec
import com.pritabex.app.data.clipboard.ContactClipboardLocalSettlement

class ReceivedBundleLoader(
    private val services: ClipboardViewModel,
    private val owner: ClipboardSessionIdentity,
    private val offer: ContactClipboardHistoryView,
    private val kind: Int
) {
    /**
     * Returns a Boolean for kinds 0 and 1, and otherwise the parsed bundle or null; a returned
     * bundle is left open, so the caller must close it.
     */
    fun run(): Any? {
        if (kind == 0 || kind == 1) {
            return services.clipboardSession.settlementFor(owner, offer.record.offerId) != null
        }
        val store = services.clipboardSession
        val id = offer.record.offerId
        val now = System.currentTimeMillis()
        synchronized(store.lock) {
            // A relay URL that does not normalize to a domain, or a document that cannot be read,
            // ends the lookup with null.
            val domain = EncryptedHistoryStore.normalizeRelayDomain(owner.relayUrl) ?: return null
            val document = store.readDocument(now) ?: return null
            // The account id matches ignoring case, and every other field must match exactly; for
            // example, a record created at 1000 ms is found only while now is below 2592001000.
            val record = document.items.firstOrNull { candidate ->
                candidate.offerId == id &&
                    candidate.relayDomain == domain &&
                    candidate.accountId.equals(owner.accountId, ignoreCase = true) &&
                    candidate.deviceId == owner.deviceId &&
                    candidate.settlement == ContactClipboardLocalSettlement.Received &&
                    // upper bound keeps the expiry sum below Long.MAX_VALUE; 2592000000 ms is 30 days
                    candidate.createdAtUnixMs in 0..(Long.MAX_VALUE - 2592000000L) &&
                    now < candidate.createdAtUnixMs + 2592000000L
            } ?: return null
            val file = store.payloadFile(EncryptedHistoryStore.payloadName(record))
            // A payload that is missing or larger than 8389632 bytes is rejected before it is
            // read.
            if (!file.isFile || file.length() > 8389632L) return null
            val key = store.loadOrCreateKey(EncryptedHistoryStore.keyName(record), false) ?: return null
            var payload: ByteArray? = null
            return try {
                val encrypted = file.readBytes()
                // A failed decryption returns null from inside try, so finally still wipes the
                // key.
                payload = EncryptedHistoryStore.decryptPayload(key, EncryptedHistoryStore.associatedData(record), encrypted) ?: return null
                val decoded = ClipboardCodec.parseBundle(payload)
                // The format code comes from the content: 3 for an image, else 2 for HTML, else 1.
                // Both it and the data size must equal what the record stored.
                val format = when {
                    decoded.image != null -> 3
                    decoded.hasHtml() -> 2
                    else -> 1
                }
                if (format != record.format || decoded.data.size != record.bundleLength) {
                    decoded.close()
                    null
                } else {
                    decoded
                }
            } catch (e: Exception) {
                null
            } finally {
                // wipe the key and the decrypted payload
                key.fill(0)
                payload?.fill(0)
            }
        }
    }
}
