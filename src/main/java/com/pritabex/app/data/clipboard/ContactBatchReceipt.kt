package com.pritabex.app.data.clipboard

import codec.ContactClipboardException
import codec.ContactClipboardWireCodec

/**
 * Signed receipt for one indexed item of a contact batch. The signature covers every other field.
 */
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

    @Throws(ContactClipboardException::class)
    fun verify(trusted: ContactClipboardPublicKeySet) {
        // The signature check below uses only the signing key, so the key set is first bound to
        // this receipt's relay, recipient and root key.
        ContactClipboardWireCodec.validateKeyBinding(
            keys = trusted,
            relay = relay,
            recipientParticipant = recipientParticipant,
            receiverRootKeyId = receiverRootKeyId,
            receiverRootKeyHash = receiverRootKeyHash,
        )
        // signingBytes runs its own field checks first, so a malformed receipt fails before any
        // signature comparison.
        ContactClipboardWireCodec.verifySignature(trusted.signingPublicKey, signingBytes(), signature)
    }

    // Canonical byte layout covered by the receipt signature.
    @Throws(ContactClipboardException::class)
    fun signingBytes(): ByteArray {
        // Only version 2 is accepted. Index must be 0 to 99, and epoch and key revision at least
        // 1.
        ContactClipboardWireCodec.require(
            message = "contact_batch_receipt_invalid",
            valid = version == 2 &&
                index in 0 until 100 && receiverEpoch > 0L && claimantDeviceKeyRevision > 0L,
        )
        ContactClipboardWireCodec.validateRelayDomain(relay)
        listOf(batchId, clientTransferId, remoteTransferId, serverClaimId, claimantDeviceId)
            .forEach(ContactClipboardWireCodec::validateIdentity)
        ContactClipboardWireCodec.validateParticipantUuid(recipientParticipant)
        // The root key id is checked with the same UUID rule as participants.
        ContactClipboardWireCodec.validateParticipantUuid(receiverRootKeyId)
        // Field order and encodings form the signed layout. Reordering, adding or re-encoding a
        // field changes the digest, so every existing signature stops verifying. The signature
        // field itself is excluded.
        return ContactClipboardWireCodec.hashWithDomain(
            "batch-receipt",
            ContactClipboardWireCodec.encodeUint32(version),
            ContactClipboardWireCodec.encodeString(relay),
            ContactClipboardWireCodec.encodeString(batchId),
            ContactClipboardWireCodec.encodeBytes(ContactClipboardWireCodec.parseHexDigest(manifestIdentity)),
            ContactClipboardWireCodec.encodeUint32(index),
            ContactClipboardWireCodec.encodeString(clientTransferId),
            ContactClipboardWireCodec.encodeString(remoteTransferId),
            ContactClipboardWireCodec.encodeBytes(ContactClipboardWireCodec.parseHexDigest(envelopeDigest)),
            ContactClipboardWireCodec.encodeString(serverClaimId),
            ContactClipboardWireCodec.encodeString(recipientParticipant),
            ContactClipboardWireCodec.encodeString(claimantDeviceId),
            ContactClipboardWireCodec.encodeString(receiverRootKeyId),
            ContactClipboardWireCodec.encodeBytes(ContactClipboardWireCodec.parseHexDigest(receiverRootKeyHash)),
            ContactClipboardWireCodec.encodeUint64(receiverEpoch),
            ContactClipboardWireCodec.encodeUint64(claimantDeviceKeyRevision),
        )
    }
}
