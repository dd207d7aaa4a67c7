/*
 * Represents a signed receipt for one claimed transfer in a contact clipboard batch, checked
 * against a trusted public key set. verify first checks that the relay, recipient and receiver
 * root key fields match the trusted keys, then checks the signature. The signature covers
 * signingBytes, which validates the fields and encodes them in a fixed order under the
 * "batch-receipt" label. A failed check throws ClipboardSecurityException.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.ClipboardSecurityException
import app.clipboard.WireCodec

data class ContactBatchReceipt(
    val version: Int,
    val relay: String,
    val batchId: String,
    val manifestIdentity: String,
    val index: Int,
    val clientTransferId: String,
    val remoteTransferId: String,
    val envelopeDigest: String,
    val serverClaimId: String,
    val recipientParticipant: String,
    val claimantDeviceId: String,
    val receiverRootKeyId: String,
    val receiverRootKeyHash: String,
    val receiverEpoch: Long,
    val claimantDeviceKeyRevision: Long,
    val signature: String,
) {

    @Throws(ClipboardSecurityException::class)
    fun verify(trusted: ContactClipboardPublicKeySet) {
        // The key binding is checked before the signature, so a key set that does not belong to
        // this relay and recipient is rejected even if it would verify the signature.
        WireCodec.validateKeyBinding(
            keys = trusted,
            relay = relay,
            recipientParticipant = recipientParticipant,
            receiverRootKeyId = receiverRootKeyId,
            receiverRootKeyHash = receiverRootKeyHash,
        )
        WireCodec.verifySignature(trusted.signingPublicKey, signingBytes(), signature)
    }

    // Canonical byte layout covered by the receipt signature.
    @Throws(ClipboardSecurityException::class)
    fun signingBytes(): ByteArray {
        // Only version 2 is accepted. The index must be 0 to 99, so 100 fails. The epoch and the
        // key revision must be positive, so 0 fails.
        WireCodec.ensure(
            "contact_batch_receipt_invalid",
            version == 2 &&
                index in 0 until 100 && receiverEpoch > 0L && claimantDeviceKeyRevision > 0L,
        )
        WireCodec.validateRelayDomain(relay)
        listOf(batchId, clientTransferId, remoteTransferId, serverClaimId, claimantDeviceId)
            .forEach(WireCodec::validateIdentity)
        WireCodec.validateParticipantUuid(recipientParticipant)
        WireCodec.validateParticipantUuid(receiverRootKeyId)
        // This field order defines the signed bytes. Reordering, adding or dropping a field
        // changes them and breaks verification. Digest fields are decoded from hex before they are
        // encoded.
        return WireCodec.labeledFields(
            "batch-receipt",
            WireCodec.encodeUint32(version),
            WireCodec.encodeString(relay),
            WireCodec.encodeString(batchId),
            WireCodec.toCanonicalBytes(WireCodec.parseHexDigest(manifestIdentity)),
            WireCodec.encodeUint32(index),
            WireCodec.encodeString(clientTransferId),
            WireCodec.encodeString(remoteTransferId),
            WireCodec.toCanonicalBytes(WireCodec.parseHexDigest(envelopeDigest)),
            WireCodec.encodeString(serverClaimId),
            WireCodec.encodeString(recipientParticipant),
            WireCodec.encodeString(claimantDeviceId),
            WireCodec.encodeString(receiverRootKeyId),
            WireCodec.toCanonicalBytes(WireCodec.parseHexDigest(receiverRootKeyHash)),
            WireCodec.encodeUint64(receiverEpoch),
            WireCodec.encodeUint64(claimantDeviceKeyRevision),
        )
    }
}
