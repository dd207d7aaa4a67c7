/*
 * Checks a contact batch selection and encodes it as a fixed byte layout, then hashes that layout
 * into a hex identity. Each item contributes its own encoded bytes, so the selection's bytes, and
 * its identity, depend on every item's fields and on their order in the list.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.WireCodec

data class ContactBatchSelection(
    val version: Int,
    val relay: String,
    val clientBatchId: String,
    val senderAccount: String,
    val senderKeyId: String,
    val senderKeyHash: String,
    val senderEpoch: Long,
    val receiverAccount: String,
    val receiverKeyId: String,
    val receiverKeyHash: String,
    val receiverEpoch: Long,
    val receiverPublicHash: String,
    val relationshipPermissionGeneration: Long,
    val createdAt: Long,
    val expiresAt: Long,
    val itemCount: Int,
    val items: List<ContactBatchSelectionItem>,
) {
    // Validates every field, then encodes them in a fixed order.
    fun canonicalBytes(): ByteArray {
        // Only version 2 is accepted. Any other value fails here, before any encoding starts.
        WireCodec.ensure("contact_batch_crypto_version_unsupported", version == 2)
        WireCodec.validateRelayDomain(relay)
        WireCodec.validateIdentity(clientBatchId)
        listOf(senderAccount, receiverAccount, senderKeyId, receiverKeyId).forEach(WireCodec::validateParticipantUuid)
        // This check rejects a batch sent to the same account. It also rejects any epoch or
        // permission generation that is zero or negative. For example, receiverEpoch 0 fails even
        // when everything else is valid.
        WireCodec.ensure("contact_batch_recipient_invalid", senderAccount != receiverAccount && senderEpoch > 0 && receiverEpoch > 0 && relationshipPermissionGeneration > 0)
        WireCodec.validateExpiry(createdAt, expiresAt)
        // Indices and transfer ids are checked together against the declared itemCount before any
        // item is encoded.
        WireCodec.validateBatchMembership(items.map { it.index }, items.map { it.clientTransferId }, itemCount)
        WireCodec.totalWireLength(items.map { it.wireLength })
        // The item block starts with the count. The items' bytes then follow in list order, so two
        // lists with the same items in a different order give different bytes.
        var itemBytes = WireCodec.encodeUint32(itemCount)
        for (item in items) itemBytes = itemBytes + WireCodec.toCanonicalBytes(item.canonicalBytes())
        // The argument order here is the wire layout. Reordering or adding fields changes every
        // identity computed from it.
        return WireCodec.labeledFields(
            "batch-selection",
            WireCodec.encodeUint32(version),
            WireCodec.encodeString(relay),
            WireCodec.encodeString(clientBatchId),
            WireCodec.encodeString(senderAccount),
            WireCodec.encodeString(senderKeyId),
            WireCodec.toCanonicalBytes(WireCodec.parseHexDigest(senderKeyHash)),
            WireCodec.encodeUint64(senderEpoch),
            WireCodec.encodeString(receiverAccount),
            WireCodec.encodeString(receiverKeyId),
            WireCodec.toCanonicalBytes(WireCodec.parseHexDigest(receiverKeyHash)),
            WireCodec.encodeUint64(receiverEpoch),
            WireCodec.toCanonicalBytes(WireCodec.parseHexDigest(receiverPublicHash)),
            WireCodec.encodeUint64(relationshipPermissionGeneration),
            WireCodec.encodeUint64(createdAt),
            WireCodec.encodeUint64(expiresAt),
            WireCodec.encodeUint32(itemCount),
            itemBytes,
        )
    }

    /**
     * Calls canonicalBytes again, so it runs every validation above and fails on the same input
     * that those checks reject.
     */
    fun identity(): String = WireCodec.toHex(WireCodec.sha256(canonicalBytes()))
}
