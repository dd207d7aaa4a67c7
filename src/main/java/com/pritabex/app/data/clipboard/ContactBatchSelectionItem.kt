/*
 * Checks one file entry of a contact batch and encodes it under a label. The batch selection calls
 * it for each of its items.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.WireCodec

data class ContactBatchSelectionItem(
    val index: Int,
    val clientTransferId: String,
    val fileName: String,
    val wireLength: Long,
) {
    // Validates the item, then encodes its fields in a fixed order.
    fun canonicalBytes(): ByteArray {
        // Index must be 0..99 and wireLength 41..1_073_807_360, both bounds inclusive. For
        // example, wireLength 40 or index 100 fails.
        WireCodec.ensure("contact_batch_item_invalid", index in 0..99 && wireLength in 41L..1_073_807_360L)
        WireCodec.validateIdentity(clientTransferId)
        WireCodec.validateBatchFilename(fileName)
        // The order of the fields here is fixed, and changing it changes the bytes of the
        // enclosing selection.
        return WireCodec.labeledFields(
            "selection-item",
            WireCodec.encodeUint32(index),
            WireCodec.encodeString(clientTransferId),
            WireCodec.encodeString(fileName),
            WireCodec.encodeUint64(wireLength),
        )
    }
}
