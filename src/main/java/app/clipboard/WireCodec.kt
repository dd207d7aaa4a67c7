/*
 * Encodes integers, strings and byte arrays into length-prefixed or fixed-width wire bytes and
 * validates inbound values. Every check goes through ensure, which throws
 * ClipboardSecurityException with a code string, so callers either get a valid result or an
 * exception naming the failed rule. Base64 input is bounded by length before decoding and must
 * re-encode to the same text. Batch validators cover filenames, membership, relay origin, key
 * binding, expiry and wire lengths. Signature checks combine key decoding, exact-size Base64 and
 * ECDSA verification.
 */
package app.clipboard

import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

object WireCodec {
    private val secureRandom = SecureRandom()

    /**
     * Negative values are rejected before conversion.
     */
    fun encodeUint64(value: Long): ByteArray {
        ensure("manual_e2e_integer_invalid", value >= 0)
        return CryptoHelpers.uint64Bytes(value)
    }

    fun encodeUint32(value: Int): ByteArray {
        // An Int widened to Long never exceeds the upper bound, so this in effect rejects only
        // negatives.
        ensure("manual_e2e_integer_invalid", value.toLong() in 0..0xFFFF_FFFFL)
        return CryptoHelpers.uint32Bytes(value.toLong())
    }

    fun encodeString(value: String): ByteArray = CryptoHelpers.encodeUtf8WithLength(value)

    fun toCanonicalBytes(value: ByteArray): ByteArray = CryptoHelpers.withLengthPrefix(value)

    /**
     * A single size serves as both bounds, so the decoded array must be exactly that long.
     */
    fun decodeBase64Exact(expected: Int, value: String): ByteArray =
        decodeBase64Bounded(value, expected, expected)

    fun decodeBase64Bounded(value: String, min: Int, max: Int): ByteArray {
        // Caps the text length before decoding. For max 32, (34 / 3) * 4 = 44 characters.
        ensure("manual_e2e_encoding_invalid", value.length <= ((max + 2) / 3) * 4)
        val decoded =
            try {
                Base64.getDecoder().decode(value)
            } catch (e: IllegalArgumentException) {
                throw ClipboardSecurityException("manual_e2e_encoding_invalid")
            }
        // Only canonical encodings of an allowed size are accepted.
        ensure(
            "manual_e2e_encoding_invalid",
            decoded.size in min..max && Base64.getEncoder().encodeToString(decoded) == value,
        )
        return decoded
    }

    /**
     * Every check in this object reports failure through this call.
     */
    fun ensure(code: String, condition: Boolean) {
        if (!condition) {
            throw ClipboardSecurityException(code)
        }
    }

    /**
     * The fields behind a fixed label plus their purpose, so equal fields under different
     * purposes give different bytes; callers sign these bytes or hash them.
     */
    fun labeledFields(purpose: String, vararg fields: ByteArray): ByteArray =
        CryptoHelpers.concatWithLabel("examplesync-manual-transfer-e2e-v2/$purpose", *fields)

    fun validateBatchFilename(value: String) {
        // Rejects empty names, the dot entries, path separators, NUL and line breaks, and names
        // over 1024 UTF-8 bytes.
        ensure(
            "contact_batch_filename_invalid",
            value.isNotEmpty() &&
                value != "." &&
                value != ".." &&
                value.none { it in "/\\\u0000\r\n" } &&
                // The encoded name is measured without its 4-byte prefix.
                encodeString(value).let { encoded -> encoded.copyOfRange(4, encoded.size) }.size <= 1024,
        )
    }

    /**
     * Gives two lowercase hex digits per byte, which is the form receiverRootKeyHash is compared
     * against.
     */
    fun toHex(value: ByteArray): String =
        value.joinToString("") { "%02x".format(it) }

    fun validateBatchMembership(indices: List<Int>, ids: List<String>, count: Int) {
        // Needs 2 to 100 members, indices exactly 0, 1, ... count-1 in order, and count distinct
        // ids.
        ensure(
            "contact_batch_membership_invalid",
            count in 2 until 101 &&
                indices == (0 until count).toList() &&
                ids.size == count &&
                ids.toSet().size == count,
        )
        for (id in ids) {
            validateIdentity(id)
        }
    }

    fun validateRelayDomain(value: String) {
        // The relay must already be in normalized form, not merely normalize to something valid.
        ensure("contact_batch_wrong_relay", CryptoHelpers.normalizeOrigin(value) == value)
    }

    fun validateKeyBinding(
        keys: ContactClipboardPublicKeySet,
        relay: String,
        recipientParticipant: String,
        receiverRootKeyId: String,
        receiverRootKeyHash: String,
    ) {
        // The key set checks itself first, then every binding field and the lowercase hex hash
        // must match exactly.
        keys.validate()
        ensure(
            "contact_batch_key_binding_invalid",
            keys.relayDomain == relay &&
                keys.participantId == recipientParticipant &&
                keys.keySetId == receiverRootKeyId &&
                toHex(keys.hash()) == receiverRootKeyHash,
        )
    }

    /**
     * The bounds are seconds: issuedAt 1000 with expiresAt 605800 passes, and 605801 fails.
     */
    fun validateExpiry(issuedAt: Long, expiresAt: Long) {
        // The lifetime may not exceed one week.
        ensure(
            "contact_batch_expiry_invalid",
            issuedAt > 0L && expiresAt > issuedAt && expiresAt - issuedAt <= 604800L,
        )
    }

    fun totalWireLength(lengths: List<Long>): Long {
        var total = 0L
        for (length in lengths) {
            // Each length must lie from 41 to 1073807360 inclusive, and addExact throws
            // ArithmeticException rather than wrapping.
            ensure("contact_batch_wire_length_invalid", length in 41L until 1073807361L)
            total = Math.addExact(total, length)
        }
        // The sum may not pass 2^31 bytes, and an empty list returns 0.
        ensure("contact_batch_total_invalid", total <= 2147483648L)
        return total
    }

    fun sha256(value: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(value)

    fun parseHexDigest(value: String): ByteArray {
        // Only 64 lowercase hex digits pass, which become 32 bytes two digits at a time.
        ensure("manual_e2e_digest_invalid", value.matches(Regex("[0-9a-f]{64}")))
        return ByteArray(32) { index -> value.substring(index * 2, index * 2 + 2).toInt(16).toByte() }
    }

    fun validateParticipantUuid(value: String) {
        // Must be the lowercase canonical UUID text and not the all-zero UUID.
        ensure(
            "manual_e2e_participant_invalid",
            value.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) &&
                UUID.fromString(value).toString() == value &&
                UUID.fromString(value) != ZERO_UUID,
        )
    }

    fun validateIdentity(value: String) {
        ensure(
            "manual_e2e_identity_invalid",
            value.matches(Regex("[A-Za-z0-9_.-]{1,128}")),
        )
    }

    /**
     * The signature text must decode to exactly 64 bytes, which is 88 Base64 characters, before
     * ECDSA verification.
     */
    fun verifySignature(publicKey: ByteArray, value: ByteArray, signature: String) {
        ensure(
            "manual_e2e_signature_invalid",
            CryptoHelpers.verifyEcdsaSignature(ContactClipboardPublicKeySet.publicKeyFromRaw(publicKey), value, decodeBase64Exact(64, signature)),
        )
    }

    private val ZERO_UUID = UUID(0, 0)
}
