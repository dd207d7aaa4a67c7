/*
 * Describes a contact's published keys: a relay origin, two UUID ids, raw P-256 receive and
 * signing points, and a signature over them made with the signing key. canonicalBytes defines the
 * signed encoding and also feeds hash and securityCode, so selfSignature affects neither. create
 * builds, signs and validates a new set. validate checks an incoming set, and
 * validateRetainedLegacyForRepair accepts older sets whose origin is in a fixed list. Both
 * validators end in the same field, length and signature checks.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.CryptoHelpers
import java.security.KeyPair
import java.security.PublicKey
import java.security.Signature
import java.util.UUID

data class ContactClipboardPublicKeySet(
    val relayDomain: String,
    val participantId: String,
    val keySetId: String,
    val receivePublicKey: ByteArray,
    val signingPublicKey: ByteArray,
    val selfSignature: ByteArray
) {
    /**
     * selfSignature is left out, so the set can carry a signature over its own bytes.
     */
    fun canonicalBytes(): ByteArray =
        CryptoHelpers.concatWithLabel(
            "samplelink-contact-keyset-v1",
            CryptoHelpers.encodeUtf8WithLength(relayDomain),
            CryptoHelpers.uuidToBytes(participantId),
            CryptoHelpers.uuidToBytes(keySetId),
            receivePublicKey,
            signingPublicKey
        )

    fun hash(): ByteArray = CryptoHelpers.sha256(canonicalBytes())

    fun securityCode(): String = CryptoHelpers.shortAuthString(canonicalBytes())

    fun validate() {
        // Rejects any origin that normalizeOrigin would rewrite, so the origin in canonicalBytes
        // has only one spelling.
        require(CryptoHelpers.normalizeOrigin(relayDomain) == relayDomain) {
            "Contact key-set relay origin is not canonical."
        }
        validateFieldsAndSignature()
    }

    /**
     * Runs only when the requested relay is one fixed origin and the participant id matches. It
     * skips validate's canonical-origin check and instead accepts only the listed relay origins.
     */
    fun validateRetainedLegacyForRepair(requestedRelay: String, requestedParticipant: String) {
        require(requestedRelay == "https://samplelink.example" && participantId == requestedParticipant)
        require(relayDomain in setOf(
            "https://altsync.example",
            "https://www.altsync.example",
            "https://origin.altsync.example",
            "https://www.samplelink.example",
            "https://origin.samplelink.example",
            "https://sync.thirdrelay.example"
        ))
        validateFieldsAndSignature()
    }

    private fun validateFieldsAndSignature() {
        val participantUuid = UUID.fromString(participantId)
        // UUID.fromString also accepts forms such as uppercase hex, and toString always prints
        // lowercase, so any other spelling fails this comparison.
        require(participantUuid.toString() == participantId) {
            "Contact participant id is not canonical."
        }
        val keySetUuid = UUID.fromString(keySetId)
        require(keySetUuid.toString() == keySetId) {
            "Contact key-set id is not canonical."
        }
        // 65 bytes is an uncompressed point, and 64 bytes is the raw r and s values at 32 bytes
        // each.
        require(receivePublicKey.size == 65 && signingPublicKey.size == 65 && selfSignature.size == 64) {
            "Contact key set has invalid field lengths."
        }
        require(
            CryptoHelpers.verifyEcdsaSignature(
                CryptoHelpers.parsePublicKey(p256SpkiPrefix + signingPublicKey),
                canonicalBytes(),
                selfSignature
            )
        ) { "Contact key-set self-signature is invalid." }
        // Parsing the receive key rejects points that are not on the curve.
        CryptoHelpers.parsePublicKey(p256SpkiPrefix + receivePublicKey)
    }

    companion object {
        // DER SubjectPublicKeyInfo header for an uncompressed P-256 point.
        @JvmField
        val p256SpkiPrefix = byteArrayOf(
            0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2a, 0x86.toByte(), 0x48, 0xce.toByte(),
            0x3d, 0x02, 0x01, 0x06, 0x08, 0x2a, 0x86.toByte(), 0x48, 0xce.toByte(),
            0x3d, 0x03, 0x01, 0x07, 0x03, 0x42, 0x00
        )

        /**
         * A new key set from two fresh P-256 key pairs, self-signed with the signing pair.
         */
        fun create(
            relayDomain: String,
            participantId: String,
            keySetId: String,
            receiveKeys: KeyPair,
            signingKeys: KeyPair,
        ): ContactClipboardPublicKeySet {
            // The zero signature only fills the field, since canonicalBytes ignores selfSignature
            // and the placeholder does not change what is signed.
            val unsigned = ContactClipboardPublicKeySet(
                relayDomain,
                participantId,
                keySetId,
                rawPublicKey(receiveKeys.public),
                rawPublicKey(signingKeys.public),
                ByteArray(64),
            )
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(signingKeys.private)
                update(unsigned.canonicalBytes())
                sign()
            }
            // validate runs on the signed copy, so create throws when relayDomain or either id is
            // not canonical.
            return unsigned.copy(selfSignature = CryptoHelpers.derToRawSignature(signature)).also { it.validate() }
        }

        // Builds a public key from a raw uncompressed P-256 point.
        fun publicKeyFromRaw(raw: ByteArray): PublicKey =
            CryptoHelpers.parsePublicKey(p256SpkiPrefix + raw)

        // Strips the SubjectPublicKeyInfo header, leaving the raw point.
        fun rawPublicKey(key: PublicKey): ByteArray {
            // Drops the first 26 bytes, the length of the header. For a P-256 key this leaves the
            // 65-byte point that validate expects.
            val encoded = key.encoded
            return encoded.copyOfRange(p256SpkiPrefix.size, encoded.size)
        }
    }
}
