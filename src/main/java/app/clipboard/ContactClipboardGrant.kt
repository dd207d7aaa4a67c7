/*
 * Checks a device grant from the relay and, on request, opens the key set it carries. The
 * constructor decodes every field within size limits. It then builds a labelled transcript of the
 * relay, owner, join request and both devices. It requires the sent envelope digest to equal one
 * recomputed over the transcript, epoch, key-set hash, nonce and ciphertext, so an instance exists
 * only once these checks pass. verify compares the grant with values the caller expects.
 * openLocalKeySet uses ECDH with the granting device's key to derive a key, decrypts the private
 * key material, and zeroes intermediate secrets on both success and failure.
 */
package app.clipboard

import app.clipboard.CryptoHelpers.concatWithLabel
import app.clipboard.CryptoHelpers.decodeBase64UrlFixed
import app.clipboard.CryptoHelpers.decryptAesGcm
import app.clipboard.CryptoHelpers.ecdhSharedSecret
import app.clipboard.CryptoHelpers.encodeUtf8WithLength
import app.clipboard.CryptoHelpers.hkdfSha256
import app.clipboard.CryptoHelpers.normalizeOrigin
import app.clipboard.CryptoHelpers.parsePublicKey
import app.clipboard.CryptoHelpers.sha256
import app.clipboard.CryptoHelpers.shortAuthString
import app.clipboard.CryptoHelpers.uint64Bytes
import app.clipboard.CryptoHelpers.uuidToBytes
import app.clipboard.CryptoHelpers.withLengthPrefix
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.model.ContactClipboardDeviceGrantResponse
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPrivateKeySpec
import java.util.Base64
import java.util.UUID
import kotlin.text.Charsets.US_ASCII
import kotlin.text.Charsets.UTF_8

class ContactClipboardGrant(
    val wire: ContactClipboardDeviceGrantResponse
) {
    private val granterPublicKey: ByteArray
    private val joinerPublicKey: ByteArray
    private val keySetHash: ByteArray
    private val nonce: ByteArray
    private val ciphertext: ByteArray
    /**
     * openLocalKeySet also passes this transcript to shortAuthString, so the code the user
     * compares covers the same relay, IDs and device keys that the digest covers.
     */
    val transcript: ByteArray
    val envelopeDigest: ByteArray

    init {
        // Each device key must decode to 80–160 bytes and parse as a public key. The parsed key is
        // thrown away here, and the granter key is parsed again in openLocalKeySet.
        granterPublicKey = decodeBoundedKey(wire.grantingDevicePublicKey, 80, 160).also {
            parsePublicKey(it)
        }
        joinerPublicKey = decodeBoundedKey(wire.joiningDevicePublicKey, 80, 160).also {
            parsePublicKey(it)
        }
        keySetHash = decodeBase64UrlFixed(32, wire.keySetHash)
        nonce = decodeBase64UrlFixed(12, wire.nonce)
        ciphertext = decodeBoundedKey(wire.ciphertext, 97, 1024)
        // Rejects a relay domain that normalizeOrigin would change, so only its normalized form
        // enters the transcript and digest.
        require(wire.relayDomain == normalizeOrigin(wire.relayDomain))
        require(wire.grantEpoch > 0L)
        // Device IDs must be non-blank and at most 128 characters, counted as UTF-16 units rather
        // than encoded bytes.
        require(wire.grantingDeviceId.isNotBlank() && wire.grantingDeviceId.length <= 128)
        require(wire.joiningDeviceId.isNotBlank() && wire.joiningDeviceId.length <= 128)
        transcript = concatWithLabel(
            "pritabex-contact-device-grant-v1",
            encodeUtf8WithLength(wire.relayDomain),
            uuidToBytes(wire.ownerParticipantId),
            uuidToBytes(wire.joinRequestId),
            encodeUtf8WithLength(wire.grantingDeviceId),
            withLengthPrefix(granterPublicKey),
            encodeUtf8WithLength(wire.joiningDeviceId),
            withLengthPrefix(joinerPublicKey)
        )
        envelopeDigest = sha256(
            concatWithLabel(
                "pritabex-contact-custody-carrier-v1",
                transcript,
                uint64Bytes(wire.grantEpoch),
                keySetHash,
                nonce,
                ciphertext
            )
        )
        // The digest sent with the grant must match the one recomputed from its fields.
        require(MessageDigest.isEqual(
            envelopeDigest,
            decodeBase64UrlFixed(32, wire.envelopeDigest)
        ))
    }

    fun openLocalKeySet(
        keySet: ContactClipboardPublicKeySet,
        joiningPrivate: PrivateKey,
        comparedCode: String
    ): ContactClipboardLocalKeySet {
        // The owner ID goes through UUID.fromString and back to a string, so the key set must hold
        // the lowercase hyphenated form even if the wire uses different casing.
        keySet.validate()
        require(keySet.relayDomain == wire.relayDomain &&
            keySet.participantId == UUID.fromString(wire.ownerParticipantId).toString())
        require(MessageDigest.isEqual(keySet.hash(), keySetHash))
        // isEqual fails when the lengths differ and compares without exiting early, so the user's
        // code must match the transcript's short authentication string byte for byte.
        require(
            MessageDigest.isEqual(
                comparedCode.toByteArray(US_ASCII),
                shortAuthString(transcript).toByteArray(US_ASCII)
            )
        )
        val granter = parsePublicKey(granterPublicKey)
        val shared = ecdhSharedSecret(joiningPrivate, granter)
        // The AAD binds the ciphertext to this transcript, epoch and key-set hash, and its SHA-256
        // is also the HKDF salt below.
        val aad = concatWithLabel(
            "pritabex-contact-custody-aad-v1",
            transcript,
            uint64Bytes(wire.grantEpoch),
            keySetHash
        )
        // These are nullable vars declared outside the try, so the catch block can zero exactly
        // the buffers created before a failure.
        var key: ByteArray? = null
        var plaintext: ByteArray? = null
        var p256: ByteArray? = null
        var ml: ByteArray? = null
        var privateP256: ByteArray? = null
        var privateMl: ByteArray? = null
        try {
            key = hkdfSha256(
                shared,
                sha256(aad),
                encodeUtf8WithLength("pritabex-contact-custody-v1")
            )
            plaintext = decryptAesGcm(key, nonce, ciphertext, aad)
            val parser = ByteBuffer.wrap(plaintext)
            val label = "pritabex-contact-custody-plaintext-v1"
            require(readLengthPrefixed(parser, 128)
                .contentEquals(label.toByteArray(UTF_8)))
            // The plaintext must be a length-prefixed label of up to 128 bytes, two raw 32-byte
            // scalars, then the length-prefixed canonical key set of up to 512 bytes, with nothing
            // after it.
            require(parser.remaining() >= 64)
            p256 = ByteArray(32).also { parser.get(it) }
            ml = ByteArray(32).also { parser.get(it) }
            val embedded = readLengthPrefixed(parser, 512)
            require(embedded.contentEquals(keySet.canonicalBytes()) && !parser.hasRemaining())
            // Each scalar must lie in 1..n-1, where n is the P-256 group order; otherwise encoding
            // throws and the catch block zeroes everything.
            privateP256 = p256.encodeP256PrivateKey()
            privateMl = ml.encodeP256PrivateKey()
            val localKeySet = ContactClipboardLocalKeySet(
                keySet,
                privateP256,
                privateMl
            ).also { it.validatePrivateKeyBinding() }
            // Wipe the intermediate secrets; the encoded private keys now belong to the key set.
            shared.fill(0)
            key.fill(0)
            plaintext.fill(0)
            p256.fill(0)
            ml.fill(0)
            return localKeySet
        } catch (failure: Throwable) {
            shared.fill(0)
            key?.fill(0)
            plaintext?.fill(0)
            p256?.fill(0)
            ml?.fill(0)
            privateP256?.fill(0)
            privateMl?.fill(0)
            throw failure
        }
    }

    fun verify(
        relay: String,
        participant: String,
        request: String,
        device: String,
        devicePublic: ByteArray,
        keySet: ContactClipboardPublicKeySet,
        expectedEpoch: Long
    ) {
        // Returns normally only when every expected value matches; any mismatch or malformed UUID
        // throws IllegalArgumentException.
        keySet.validate()
        require(wire.relayDomain == relay && keySet.relayDomain == relay)
        // Participant and request IDs are compared as parsed UUIDs, so differences in casing pass,
        // but keySet.participantId is compared with participant as a raw string.
        require(UUID.fromString(wire.ownerParticipantId) ==
            UUID.fromString(participant) &&
            keySet.participantId == participant &&
            UUID.fromString(wire.joinRequestId) == UUID.fromString(request))
        require(wire.joiningDeviceId == device &&
            MessageDigest.isEqual(joinerPublicKey, devicePublic))
        require(expectedEpoch == wire.grantEpoch &&
            MessageDigest.isEqual(keySetHash, keySet.hash()))
    }

    internal companion object {
        fun decodeBoundedKey(value: String, minimum: Int, maximum: Int): ByteArray {
            // Caps the text at the unpadded base64 length of maximum bytes before decoding; for
            // maximum 160 this is (640 + 2) / 3 = 214 characters.
            require(value.length <= (maximum * 4 + 2) / 3)
            val decoded = Base64.getUrlDecoder().decode(value)
            require(decoded.size in minimum..maximum)
            // The first decode only measures the byte count, which is then handed to
            // decodeBase64UrlFixed as the required size.
            return decodeBase64UrlFixed(decoded.size, value)
        }

        // Reads a 4-byte big-endian length followed by that many bytes.
        fun readLengthPrefixed(buffer: ByteBuffer, maximum: Int): ByteArray {
            require(buffer.remaining() >= 4)
            val length = buffer.int
            // A negative length read from the buffer fails the range check. For example, a prefix
            // of 00 00 00 05 needs maximum of at least 5 and at least five bytes remaining.
            require(length in 0..maximum && buffer.remaining() >= length)
            return ByteArray(length).also(buffer::get)
        }

        // Turns a raw P-256 scalar into a PKCS#8-encoded private key.
        fun ByteArray.encodeP256PrivateKey(): ByteArray {
            val parameters = AlgorithmParameters.getInstance("EC").apply {
                init(ECGenParameterSpec("secp256r1"))
            }.getParameterSpec(ECParameterSpec::class.java)
            // A sign argument of 1 reads the bytes as an unsigned big-endian magnitude, so a
            // leading byte of 0x80 or more still gives a positive value.
            val value = BigInteger(1, this)
            require(value.signum() > 0 && value < parameters.order)
            return KeyFactory.getInstance("EC")
                .generatePrivate(ECPrivateKeySpec(value, parameters))
                .encoded
        }
    }
}
