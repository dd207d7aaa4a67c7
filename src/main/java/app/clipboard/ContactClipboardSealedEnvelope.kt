/*
 * Holds one sealed contact clipboard offer: a header, an uncompressed P-256 ephemeral public key,
 * the content ciphertext with its nonce, a wrapped key with its own nonce, and a sender signature.
 * signingInput first checks every field size, then builds the labelled byte string that gets
 * signed. That byte string covers every field except the signature itself, so a signature can be
 * computed from an envelope and attached afterwards with withSenderSignature.
 */
package app.clipboard

data class ContactClipboardSealedEnvelope(
    val header: ContactClipboardOfferHeader,
    val ephemeralPublicKey: ByteArray,
    val contentNonce: ByteArray,
    val contentCiphertext: ByteArray,
    val wrapNonce: ByteArray,
    val wrappedKey: ByteArray,
    val senderSignature: ByteArray,
) {
    /**
     * Calls validateSizes first, so a malformed envelope throws IllegalArgumentException before
     * any bytes are built. The ciphertext goes in as its SHA-256 digest, while every other field
     * is length-prefixed.
     */
    fun signingInput(): ByteArray {
        validateSizes()
        return CryptoHelpers.concatWithLabel(
            "sampleapp-contact-offer-signature-v1",
            CryptoHelpers.withLengthPrefix(header.toBytes()),
            CryptoHelpers.withLengthPrefix(ephemeralPublicKey),
            CryptoHelpers.withLengthPrefix(contentNonce),
            CryptoHelpers.sha256(contentCiphertext),
            CryptoHelpers.withLengthPrefix(wrapNonce),
            CryptoHelpers.withLengthPrefix(wrappedKey),
        )
    }

    fun validateSizes() {
        header.validate()
        // Uncompressed P-256 point: 0x04 prefix followed by the X and Y coordinates.
        require(
            ephemeralPublicKey.size == 65 &&
                ephemeralPublicKey[0] == 0x04.toByte(),
        )
        require(contentNonce.size == 12 && wrapNonce.size == 12)
        require(
            wrappedKey.size == 48 &&
                senderSignature.size == 64,
        )
        // The limit is the format's content cap plus a per-format allowance. For example,
        // PlainText allows 1_048_576 + 12_800 = 1_061_376 bytes and FileReference allows 8_388_608
        // + 512 = 8_389_120 bytes. Math.addExact throws on overflow instead of wrapping.
        val maxContent = Math.addExact(
            when (ContactClipboardFormat.of(header.format)) {
                ContactClipboardFormat.FileReference -> 8_388_608
                ContactClipboardFormat.PlainText,
                ContactClipboardFormat.RichSanitizedHtml,
                -> 1_048_576
            },
            when (ContactClipboardFormat.of(header.format)) {
                ContactClipboardFormat.FileReference -> 512
                ContactClipboardFormat.PlainText,
                ContactClipboardFormat.RichSanitizedHtml,
                -> 12_800
            },
        )
        // Ciphertext must be at least 16 bytes long, whatever the format.
        require(contentCiphertext.size in 16..maxContent)
    }

    companion object {
        /**
         * The data-class copy is shallow, so the ByteArray fields are shared with the original
         * envelope.
         */
        fun withSenderSignature(
            envelope: ContactClipboardSealedEnvelope,
            senderSignature: ByteArray,
        ): ContactClipboardSealedEnvelope =
            envelope.copy(senderSignature = senderSignature)
    }
}
