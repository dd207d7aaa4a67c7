/*
 * Builds the byte string that a transfer receipt or claim is signed over. It checks the purpose,
 * identities and epoch first, then encodes the fields in a fixed order through
 * ManualTransferCrypto.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.ManualTransferCrypto

data class ManualTransferE2eReceipt(
    val transferId: String,
    val envelopeDigest: String,
    val deviceId: String,
    val participantId: String,
    val keySetHash: String,
    val epoch: Long,
    val signature: String,
) {
    internal fun signingBytes(relay: String, purpose: String = "receipt"): ByteArray {
        // Only "receipt" and "claim" pass; purpose is encoded first, so the same receipt yields
        // different bytes for each purpose.
        ManualTransferCrypto.require("manual_e2e_proof_purpose_invalid", purpose == "receipt" || purpose == "claim")
        ManualTransferCrypto.validateIdentity(transferId)
        ManualTransferCrypto.validateIdentity(deviceId)
        ManualTransferCrypto.validateParticipantId(participantId)
        ManualTransferCrypto.require("manual_e2e_receipt_invalid", epoch > 0L)
        // Field order is part of the signed bytes and signature itself is excluded; reordering
        // changes the output, so earlier signatures would no longer verify.
        return ManualTransferCrypto.labeledFields(
            purpose,
            ManualTransferCrypto.labelBytes(relay),
            ManualTransferCrypto.labelBytes(transferId),
            ManualTransferCrypto.fieldBytes(ManualTransferCrypto.hexToBytes(envelopeDigest)),
            ManualTransferCrypto.labelBytes(deviceId),
            ManualTransferCrypto.labelBytes(participantId),
            ManualTransferCrypto.fieldBytes(ManualTransferCrypto.hexToBytes(keySetHash)),
            ManualTransferCrypto.uint64Bytes(epoch),
        )
    }
}
