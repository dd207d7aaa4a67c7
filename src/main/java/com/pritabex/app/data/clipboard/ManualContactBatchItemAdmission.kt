package com.pritabex.app.data.clipboard

import app.clipboard.WireCodec

data class ManualContactBatchItemAdmission(
    val context: ManualContactBatchContext,
    val wireLength: Long,
    val wireHash: String,
    val manifestHash: String,
    val ephemeralPublicKey: String,
    val wrappedKey: String,
    val signature: String
) {
    // Validates the admission, then builds the domain-separated bytes that the signature covers.
    fun signingBytes(): ByteArray {
        // Accepted range is 41 up to, but excluding, 1073807361.
        WireCodec.ensure("contact_batch_wire_length_invalid", wireLength >= 41L &&
            wireLength < 1073807361L)
        // The ephemeral key is checked by publicKeyFromRaw before it is hashed.
        ContactClipboardPublicKeySet.publicKeyFromRaw(WireCodec.decodeBase64Exact(65, ephemeralPublicKey))
        return WireCodec.labeledFields("admission", WireCodec.toCanonicalBytes(context.canonicalBytes()), WireCodec.encodeUint64(wireLength), WireCodec.toCanonicalBytes(WireCodec.parseHexDigest(wireHash)),
            WireCodec.toCanonicalBytes(WireCodec.parseHexDigest(manifestHash)), WireCodec.toCanonicalBytes(WireCodec.decodeBase64Exact(65, ephemeralPublicKey)), WireCodec.toCanonicalBytes(WireCodec.decodeBase64Exact(60, wrappedKey)))
    }

    fun verify(trusted: ContactClipboardPublicKeySet) {
        // The sender key must bind to the context before the signature is checked against it.
        WireCodec.validateKeyBinding(trusted, context.relay, context.senderAccount, context.senderKeyId, context.senderKeyHash)
        WireCodec.verifySignature(trusted.signingPublicKey, signingBytes(), signature)
    }

    // Hex SHA-256 over the signed admission bytes and the decoded signature.
    fun digest(): String {
        // The signature is part of the digest, so two signatures over the same admission give
        // different digests. Invalid fields throw through signingBytes().
        return WireCodec.toHex(WireCodec.sha256(WireCodec.labeledFields("envelope-digest", WireCodec.toCanonicalBytes(signingBytes()), WireCodec.toCanonicalBytes(WireCodec.decodeBase64Exact(64, signature)))))
    }
}
