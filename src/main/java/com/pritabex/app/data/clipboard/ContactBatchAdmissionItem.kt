/*
 * Describes one item of a contact batch and turns it into canonical bytes under the "batch-item"
 * label. The index, wire length and transfer identity are checked first, and any failed check
 * throws ClipboardSecurityException instead of returning bytes.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.WireCodec
import app.clipboard.ClipboardSecurityException

data class ContactBatchAdmissionItem(
    val index: Int,
    val clientTransferId: String,
    val envelopeDigest: String,
    val wireLength: Long,
    val wireHash: String,
) {
    @Throws(ClipboardSecurityException::class)
    fun canonicalBytes(): ByteArray {
        // Index must fit a batch slot and the wire length the accepted envelope size range.
        WireCodec.ensure(
            "contact_batch_item_invalid",
            index in 0 until 100 && wireLength in 41L..1_073_807_360L,
        )
        WireCodec.validateIdentity(clientTransferId)
        // The index is encoded as uint32 and the length as uint64, while both digests are parsed
        // from hex text and written as bytes.
        return WireCodec.labeledFields(
            "batch-item",
            WireCodec.encodeUint32(index),
            WireCodec.encodeString(clientTransferId),
            WireCodec.toCanonicalBytes(WireCodec.parseHexDigest(envelopeDigest)),
            WireCodec.encodeUint64(wireLength),
            WireCodec.toCanonicalBytes(WireCodec.parseHexDigest(wireHash)),
        )
    }
}
