/*
 * Builds and checks the signed admission record for a manual batch of contact transfers.
 * signingBytes checks the record's own fields and assembles the labeled byte payload that the
 * signature covers, and identity hashes that payload together with the decoded signature. verify
 * ties the record to a ContactBatchSelection and its per-item envelopes. It checks the batch
 * header, the sender device binding, the sender key binding and the signature, then checks each
 * envelope's admission and context against the selection, position by position. verify returns
 * nothing, so rejection can only come from the WireCodec calls it makes.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.WireCodec

/**
 * None of the fields is checked on construction, so a malformed record fails only when
 * signingBytes, identity or verify runs.
 */
data class ManualContactBatchAdmission(
    val selectionIdentity: String,
    val clientBatchId: String,
    val senderDeviceBinding: String,
    val itemCount: Int,
    val totalWireBytes: Long,
    val items: List<ContactBatchAdmissionItem>,
    val signature: String,
) {
    // Hex digest over the signed payload together with the decoded signature.
    fun identity(): String = WireCodec.toHex(
        WireCodec.sha256(
            WireCodec.labeledFields(
                "batch-envelope-digest",
                WireCodec.toCanonicalBytes(signingBytes()),
                WireCodec.toCanonicalBytes(WireCodec.decodeBase64Exact(64, signature)),
            ),
        ),
    )

    /**
     * Every call re-runs the checks below before encoding, so identity and verify both validate
     * the record first. totalWireBytes must equal WireCodec.totalWireLength of the item wire
     * lengths: items of 100 and 250 bytes need the total that call yields for [100, 250].
     */
    fun signingBytes(): ByteArray {
        WireCodec.validateIdentity(clientBatchId)
        WireCodec.validateBatchMembership(
            items.map(ContactBatchAdmissionItem::index),
            items.map(ContactBatchAdmissionItem::clientTransferId),
            itemCount,
        )
        WireCodec.ensure(
            "contact_batch_total_invalid",
            totalWireBytes ==
                WireCodec.totalWireLength(items.map(ContactBatchAdmissionItem::wireLength)),
        )
        // Item count followed by each item's length-prefixed canonical bytes.
        var itemBytes = WireCodec.encodeUint32(itemCount)
        // Each item's canonical bytes are wrapped once more with toCanonicalBytes and appended in
        // list order, so reordering items changes the signed payload.
        for (item in items) {
            itemBytes += WireCodec.toCanonicalBytes(item.canonicalBytes())
        }
        // itemCount appears both as its own field and at the head of itemBytes. The two hex
        // strings go through parseHexDigest before encoding, so a value it rejects stops signing.
        return WireCodec.labeledFields(
            "batch-admission",
            WireCodec.toCanonicalBytes(WireCodec.parseHexDigest(selectionIdentity)),
            WireCodec.encodeString(clientBatchId),
            WireCodec.toCanonicalBytes(WireCodec.parseHexDigest(senderDeviceBinding)),
            WireCodec.encodeUint32(itemCount),
            WireCodec.encodeUint64(totalWireBytes),
            itemBytes,
        )
    }

    /**
     * Order matters here: header and binding checks run first, then the key binding, then the
     * signature over signingBytes, and only then the loop that indexes items and selection.items
     * by envelope position.
     */
    fun verify(
        selection: ContactBatchSelection,
        envelopes: List<ManualContactBatchEnvelope>,
        senderDeviceId: String,
        trusted: ContactClipboardPublicKeySet,
    ) {
        // The expected batch binding is recomputed from the selection's relay and sender account
        // plus senderDeviceId and clientBatchId, under the label batch-sender-device. The
        // envelopes.size == itemCount test makes the loop below visit exactly itemCount positions.
        WireCodec.ensure(
            "contact_batch_membership_invalid",
            selectionIdentity == selection.identity() &&
                clientBatchId == selection.clientBatchId &&
                itemCount == selection.itemCount &&
                envelopes.size == itemCount &&
                senderDeviceBinding == run {
                    val relayBytes = WireCodec.encodeString(selection.relay)
                    val participantBytes = WireCodec.encodeString(selection.senderAccount)
                    WireCodec.validateIdentity(senderDeviceId)
                    val deviceBytes = WireCodec.encodeString(senderDeviceId)
                    WireCodec.validateIdentity(clientBatchId)
                    val batchBytes = WireCodec.encodeString(clientBatchId)
                    WireCodec.toHex(
                        WireCodec.sha256(
                            WireCodec.labeledFields(
                                "batch-sender-device",
                                relayBytes,
                                participantBytes,
                                deviceBytes,
                                batchBytes,
                            ),
                        ),
                    )
                },
        )
        // The trusted key set must match the selection's relay, sender account, key id and key
        // hash before its signing key is used for the signature check.
        WireCodec.validateKeyBinding(
            trusted,
            selection.relay,
            selection.senderAccount,
            selection.senderKeyId,
            selection.senderKeyHash,
        )
        WireCodec.verifySignature(trusted.signingPublicKey, signingBytes(), signature)
        // For itemCount 3 the loop visits positions 0, 1 and 2, pairing envelope i with
        // selection.items[i] and items[i]. By this point signingBytes has already run
        // validateBatchMembership on items against itemCount.
        envelopes.forEachIndexed { index, envelope ->
            val admission = envelope.admission
            val context = admission.context
            val selected = selection.items[index]
            val batchItem = items[index]
            // The envelope's own manifest and admission checks run before its context is compared
            // below.
            envelope.validateManifest()
            admission.verify(trusted)
            // Every context field must equal the batch or selection value. The admission's wire
            // length, wire hash and digest must also match both the selected item and the signed
            // batch item, which links the three records.
            WireCodec.ensure(
                "contact_batch_membership_invalid",
                context.batchIndex == index &&
                    context.batchCount == itemCount &&
                    selectionIdentity == context.selectionIdentity &&
                    clientBatchId == context.clientBatchId &&
                    context.operationId == selected.clientTransferId &&
                    context.fileName == selected.fileName &&
                    context.relay == selection.relay &&
                    context.senderAccount == selection.senderAccount &&
                    context.senderKeyId == selection.senderKeyId &&
                    context.senderKeyHash == selection.senderKeyHash &&
                    context.senderEpoch == selection.senderEpoch &&
                    context.receiverAccount == selection.receiverAccount &&
                    context.receiverKeyId == selection.receiverKeyId &&
                    context.receiverKeyHash == selection.receiverKeyHash &&
                    context.receiverEpoch == selection.receiverEpoch &&
                    context.receiverPublicHash == selection.receiverPublicHash &&
                    context.relationshipPermissionGeneration ==
                        selection.relationshipPermissionGeneration &&
                    context.createdAt == selection.createdAt &&
                    context.expiresAt == selection.expiresAt &&
                    context.senderDeviceBinding == run {
                        // This per-item binding uses the label sender-device and the item's
                        // operationId, where the batch binding uses batch-sender-device and
                        // clientBatchId, so the two digests differ for the same device.
                        val relayBytes = WireCodec.encodeString(context.relay)
                        val participantBytes = WireCodec.encodeString(context.senderAccount)
                        WireCodec.validateIdentity(senderDeviceId)
                        val deviceBytes = WireCodec.encodeString(senderDeviceId)
                        WireCodec.validateIdentity(context.operationId)
                        val operationBytes = WireCodec.encodeString(context.operationId)
                        WireCodec.toHex(
                            WireCodec.sha256(
                                WireCodec.labeledFields(
                                    "sender-device",
                                    relayBytes,
                                    participantBytes,
                                    deviceBytes,
                                    operationBytes,
                                ),
                            ),
                        )
                    } &&
                    admission.wireLength == selected.wireLength &&
                    batchItem.wireLength == admission.wireLength &&
                    batchItem.wireHash == admission.wireHash &&
                    batchItem.envelopeDigest == admission.digest(),
            )
        }
    }
}
