/*
 * Signs and checks the admission record for a manual end-to-end transfer. signingBytes encodes the
 * fields in a fixed labeled order, digest hashes those bytes together with the signature, and
 * verify compares a trusted key set against the context before checking the signature.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.ManualTransferCrypto.decodeBase64Fixed
import app.clipboard.ManualTransferCrypto.require
import app.clipboard.ManualTransferCrypto.fieldBytes
import app.clipboard.ManualTransferCrypto.hexToBytes
import app.clipboard.ManualTransferCrypto.labeledFields
import app.clipboard.ManualTransferCrypto.sha256
import app.clipboard.ManualTransferCrypto.toHex
import app.clipboard.ManualTransferCrypto.uint64Bytes
import app.clipboard.ManualTransferCrypto.verifySignature

data class ManualTransferAdmission(
    val context: ManualTransferContext,
    val wireLength: Long,
    val wireHash: String,
    val manifestHash: String,
    val ephemeralPublicKey: String,
    val wrappedKey: String,
    val signature: String,
) {
    // Canonical bytes covered by the sender's signature.
    internal fun signingBytes(): ByteArray {
        // The imported require takes an error code, and wireLength must be at least 41 and below
        // 1073807361, so 40 is rejected.
        require("manual_e2e_wire_length_invalid", wireLength in 41L until 1073807361L)
        // Reordering these fields changes the signed bytes, and existing signatures would then
        // fail.
        return labeledFields(
            "admission",
            fieldBytes(context.canonicalBytes()),
            uint64Bytes(wireLength),
            fieldBytes(hexToBytes(wireHash)),
            fieldBytes(hexToBytes(manifestHash)),
            fieldBytes(decodeBase64Fixed(65, ephemeralPublicKey)),
            fieldBytes(decodeBase64Fixed(60, wrappedKey)),
        )
    }
    /**
     * The signature is part of the hash, so identical fields with different signatures give
     * different digests.
     */
    internal fun digest(): String = toHex(sha256(labeledFields("envelope-digest", fieldBytes(signingBytes()), fieldBytes(decodeBase64Fixed(64, signature)))))
    internal fun verify(trusted: ContactClipboardPublicKeySet) {
        trusted.validate()
        // A key set whose relay, account, key id or hash differs fails here, before the signature
        // is checked.
        require(
            "manual_e2e_sender_key_changed",
            trusted.relayDomain == context.relay &&
            trusted.participantId == context.senderAccount &&
            trusted.keySetId == context.senderKeyId &&
            toHex(trusted.hash()) == context.senderKeyHash
        )
        verifySignature(trusted.signingPublicKey, signingBytes(), signature)
    }
}
