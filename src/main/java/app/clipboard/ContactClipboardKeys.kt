/*
 * Builds a signed public key set and converts keys between Java `PublicKey` objects and raw
 * 65-byte uncompressed points. `createKeySet` takes the raw points from both key pairs and
 * normalizes the domain and both UUIDs. It then signs the set's canonical bytes with the signing
 * private key and stores the converted signature. `toPublicKey` turns a raw point back into a key
 * by prepending the SPKI prefix.
 */
package app.clipboard

import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import java.security.KeyPair
import java.security.PublicKey
import java.security.Signature
import java.util.UUID

object ContactClipboardKeys {
    @JvmStatic
    fun createKeySet(
        relayDomain: String,
        participantId: String,
        keySetId: String,
        receiveKeyPair: KeyPair,
        signingKeyPair: KeyPair,
    ): ContactClipboardPublicKeySet {
        // The signature slot is zero-filled until the canonical bytes have been signed.
        val unsigned = ContactClipboardPublicKeySet(
            receivePublicKey = extractRawPublicKey(receiveKeyPair.public),
            signingPublicKey = extractRawPublicKey(signingKeyPair.public),
            relayDomain = CryptoHelpers.normalizeOrigin(relayDomain),
            participantId = UUID.fromString(participantId).toString(),
            keySetId = UUID.fromString(keySetId).toString(),
            selfSignature = ByteArray(64),
        )
        // Java's ECDSA `Signature` returns a DER-encoded signature, which `derToRawSignature`
        // converts before it goes in the 64-byte slot.
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(signingKeyPair.private)
            update(unsigned.canonicalBytes())
        }.sign()
        // `copy` changes only the signature, and `validate` runs on the signed set before it is
        // returned.
        return unsigned.copy(selfSignature = CryptoHelpers.derToRawSignature(signature)).also(ContactClipboardPublicKeySet::validate)
    }

    @JvmStatic
    fun toPublicKey(raw: ByteArray): PublicKey {
        // Throws `IllegalArgumentException` unless the input is exactly 65 bytes and starts with
        // the 0x04 uncompressed-point marker.
        require(raw.size == 65 && raw[0] == 0x04.toByte())
        return CryptoHelpers.parsePublicKey(ContactClipboardPublicKeySet.p256SpkiPrefix + raw)
    }

    /** Returns the uncompressed X9.63 point (0x04 || X || Y) from the end of the key's encoding. */
    @JvmStatic
    fun extractRawPublicKey(key: PublicKey): ByteArray {
        val encoded = key.encoded
        require(encoded.size >= 65)
        // Keeps the last 65 bytes, so a 91-byte encoding yields bytes 26 through 90.
        return encoded.copyOfRange(encoded.size - 65, encoded.size).also {
            require(it[0] == 0x04.toByte())
        }
    }
}
