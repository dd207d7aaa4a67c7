/*
 * Models a receiver's batch claim and checks it against a trusted public key set. signingBytes
 * validates the fields, then encodes every field except signature under the "batch-claim" label.
 * verify checks that the trusted keys are bound to this relay, recipient and root key before
 * checking the signature over those bytes. Every failure throws ClipboardSecurityException.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.WireCodec
import app.clipboard.ClipboardSecurityException

/**
 * Receiver-signed batch acknowledgement.
 */
internal data class ContactBatchClaim(
    val version: Int,
    val relay: String,
    val batchId: String,
    val manifestIdentity: String,
    val offeredManifestRevision: Long,
    val claimAttemptId: String,
    val recipientParticipant: String,
    val claimantDeviceId: String,
    val receiverRootKeyId: String,
    val receiverRootKeyHash: String,
    val receiverEpoch: Long,
    val claimantDeviceKeyRevision: Long,
    val claimantDevicePublicHash: String,
    val signature: String,
) {
    @Throws(ClipboardSecurityException::class)
    fun signingBytes(): ByteArray {
        // Only version 2 is accepted, and each revision and the epoch must be positive, so a
        // receiverEpoch of 0 throws before any encoding.
        WireCodec.ensure(
            "contact_batch_claim_invalid",
            version == 2 &&
                offeredManifestRevision > 0 &&
                receiverEpoch > 0 &&
                claimantDeviceKeyRevision > 0,
        )
        // Malformed relay, identity or UUID values fail here rather than producing bytes.
        WireCodec.validateRelayDomain(relay)
        WireCodec.validateIdentity(batchId)
        WireCodec.validateIdentity(claimAttemptId)
        WireCodec.validateIdentity(claimantDeviceId)
        WireCodec.validateParticipantUuid(recipientParticipant)
        WireCodec.validateParticipantUuid(receiverRootKeyId)
        // The signature is left out because it is computed over these bytes, so changing the
        // label, the fields or their order changes what verify accepts.
        return WireCodec.labeledFields(
            "batch-claim",
            WireCodec.encodeUint32(version),
            WireCodec.encodeString(relay),
            WireCodec.encodeString(batchId),
            WireCodec.toCanonicalBytes(WireCodec.parseHexDigest(manifestIdentity)),
            WireCodec.encodeUint64(offeredManifestRevision),
            WireCodec.encodeString(claimAttemptId),
            WireCodec.encodeString(recipientParticipant),
            WireCodec.encodeString(claimantDeviceId),
            WireCodec.encodeString(receiverRootKeyId),
            WireCodec.toCanonicalBytes(WireCodec.parseHexDigest(receiverRootKeyHash)),
            WireCodec.encodeUint64(receiverEpoch),
            WireCodec.encodeUint64(claimantDeviceKeyRevision),
            WireCodec.toCanonicalBytes(WireCodec.parseHexDigest(claimantDevicePublicHash)),
        )
    }

    @Throws(ClipboardSecurityException::class)
    fun verify(trusted: ContactClipboardPublicKeySet) {
        // Key binding runs first, so a signature that is valid under keys for another relay,
        // recipient or root key is still refused.
        WireCodec.validateKeyBinding(
            trusted,
            relay,
            recipientParticipant,
            receiverRootKeyId,
            receiverRootKeyHash,
        )
        WireCodec.verifySignature(
            trusted.signingPublicKey,
            signingBytes(),
            signature,
        )
    }
}
