/*
 * Provides stateless byte-level helpers for P-256 key parsing and curve checks, ECDH, HKDF-SHA256,
 * AES-256-GCM decryption, ECDSA verification, strict Base64, UTF-8 and UUID decoding,
 * length-prefixed encodings, origin normalization and manifest parameter checks. Most helpers
 * reject bad input through require, which throws IllegalArgumentException. Signatures flow both
 * ways: verifyEcdsaSignature turns a raw 64-byte signature into DER through rawToDerSignature and
 * toDerInteger, and derToRawSignature reverses this with readDerLength and toFixedLength32.
 * Length-prefixed text goes through encodeUtf8WithLength and withLengthPrefix, which
 * concatWithLabel builds on. The only shared state is the read-only host set and regex.
 */
package app.clipboard

import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.AlgorithmParameters
import java.security.Key
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoHelpers {
    /**
     * Hosts whose https origin on the default port normalizeOrigin collapses to the one fixed
     * origin it returns.
     */
    val TRUSTED_HOSTS = setOf(
        "relaynode.example",
        "www.relaynode.example",
        "origin.relaynode.example",
        "r1.relaynode.example",
        "r2.relaynode.example",
        "clipsync.example",
        "www.clipsync.example",
        "origin.clipsync.example",
        "sync.partnerdesk.example",
    )
    /**
     * Matches the standard alphabet with at most two trailing '=' but sets no length, so
     * decodeBase64Key32 also checks for 44 characters.
     */
    val BASE64_PATTERN = Regex("^[A-Za-z0-9+/]*={0,2}$")

    /**
     * Writes a 4-byte big-endian size before the bytes; for example, 3 bytes become 00 00 00 03
     * followed by those bytes.
     */
    fun withLengthPrefix(value: ByteArray): ByteArray =
        ByteBuffer.allocate(4 + value.size).putInt(value.size).put(value).array()

    fun decryptAesGcm(
        key: ByteArray,
        nonce: ByteArray,
        ciphertextAndTag: ByteArray,
        aad: ByteArray,
    ): ByteArray {
        // Requires a 256-bit key, a 96-bit nonce, and input at least as long as the 16-byte tag.
        require(key.size == 32 && nonce.size == 12 && ciphertextAndTag.size >= 16)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, nonce),
        )
        // The AAD must be supplied before doFinal; if the AAD, nonce or tag does not match,
        // doFinal throws instead of returning plaintext.
        cipher.updateAAD(aad)
        return cipher.doFinal(ciphertextAndTag)
    }

    /**
     * Turns an unsigned big-endian number into minimal DER INTEGER content by dropping leading
     * zeros and adding a single 0x00 when the top bit is set. For example, 00 00 85 … becomes 00
     * 85 …, and all zero bytes become a single 00.
     */
    fun toDerInteger(bytes: ByteArray): ByteArray {
        val first = bytes.indexOfFirst { it != 0.toByte() }
        val trimmed = bytes.copyOfRange(if (first < 0) bytes.lastIndex else first, bytes.size)
        return if (trimmed[0].toInt() and 0x80 != 0) byteArrayOf(0) + trimmed else trimmed
    }

    fun derToRawSignature(signature: ByteArray): ByteArray {
        // Accepts only a SEQUENCE tag and sizes from 8 to 72, which covers two INTEGERs of up to
        // 33 bytes each.
        require(signature.size in 8..72 && signature[0] == 0x30.toByte())
        var offset = 1
        var length: Int
        run {
            val l = readDerLength(signature, offset); length = l.first; offset += l.second
        }
        // The SEQUENCE length must cover exactly the rest of the input, so trailing bytes are
        // rejected.
        require(length == signature.size - offset && signature[offset++] == 0x02.toByte())
        val rLength: Int
        run {
            val l = readDerLength(signature, offset); rLength = l.first; offset += l.second
        }
        // At most 33 bytes allows 32 value bytes plus a sign-padding zero; the strict less-than
        // leaves room for the s tag.
        require(rLength in 1..33 && offset + rLength < signature.size)
        val r = signature.copyOfRange(offset, offset + rLength)
        offset += rLength
        require(signature[offset++] == 0x02.toByte())
        val sLength: Int
        run {
            val l = readDerLength(signature, offset); sLength = l.first; offset += l.second
        }
        // s must end exactly at the last byte; both integers are then left-padded to 32 bytes,
        // giving a 64-byte r || s.
        require(sLength in 1..33 && offset + sLength == signature.size)
        val s = signature.copyOfRange(offset, offset + sLength)
        return toFixedLength32(r) + toFixedLength32(s)
    }

    /**
     * Runs a single-phase two-party agreement; the private and public keys must be on the same
     * curve.
     */
    fun ecdhSharedSecret(privateKey: PrivateKey, publicKey: PublicKey): ByteArray =
        KeyAgreement.getInstance("ECDH").run {
            init(privateKey)
            doPhase(publicKey, true)
            generateSecret()
        }

    /**
     * Only the label is length-prefixed; the fields are written as they are, with no length or
     * separator between them.
     */
    fun concatWithLabel(label: String, vararg fields: ByteArray): ByteArray {
        val stream = ByteArrayOutputStream()
        stream.write(encodeUtf8WithLength(label))
        fields.forEach { stream.write(it) }
        return stream.toByteArray()
    }

    fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // An empty salt is replaced with 32 zero bytes, the HMAC-SHA256 output size.
        mac.init(SecretKeySpec(if (salt.isEmpty()) ByteArray(32) else salt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        val output = ByteArrayOutputStream()
        var block = byteArrayOf()
        var counter = 1
        // One HMAC-SHA256 block is already 32 bytes, so this loop runs once and computes HMAC(prk,
        // info || 0x01).
        while (output.size() < 32) {
            mac.init(SecretKeySpec(prk, "HmacSHA256"))
            mac.update(block)
            mac.update(info)
            mac.update(counter.toByte())
            block = mac.doFinal()
            output.write(block)
            counter += 1
        }
        // Zeroes the intermediate key and block once the output has been copied out.
        prk.fill(0)
        block.fill(0)
        return output.toByteArray().copyOf(32)
    }

    fun normalizeOrigin(value: String): String {
        val uri = URI(value)
        // Accepts only a bare origin with a host and no user info, query, fragment, or path other
        // than "/".
        require(
            uri.userInfo == null &&
                uri.path.orEmpty().let { it.isEmpty() || it == "/" } &&
                uri.query == null &&
                uri.fragment == null &&
                uri.host != null
        )
        // java.net.URI keeps the brackets around IPv6 hosts, so they are removed here only for the
        // loopback comparison.
        val host = uri.host.removePrefix("[").removeSuffix("]")
        val loopback = host.equals("localhost", true) || host == "127.0.0.1" || host == "::1"
        require(
            uri.scheme.equals("https", true) ||
                (uri.scheme.equals("http", true) && loopback)
        )
        val scheme = uri.scheme.lowercase()
        val normalizedHost = uri.host.lowercase()
        val port = if (uri.port == -1 || uri.port == 443 && scheme == "https" || uri.port == 80 && scheme == "http") "" else ":${uri.port}"
        return if (scheme == "https" && port.isEmpty() && normalizedHost in TRUSTED_HOSTS) {
            "https://clipsync.example"
        } else {
            "$scheme://$normalizedHost$port"
        }
    }

    fun parsePrivateKey(pkcs8: ByteArray): PrivateKey {
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(pkcs8))
        // Re-encoding must give back the exact input bytes, so any other encoding of the same key
        // is rejected.
        require(key.encoded.contentEquals(pkcs8))
        requireP256Key(key)
        return key
    }

    fun parsePublicKey(spki: ByteArray): PublicKey {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))
        require(key.encoded.contentEquals(spki))
        requireP256Key(key)
        return key
    }

    fun decodeBase64UrlFixed(expectedBytes: Int, value: String): ByteArray {
        // The length must equal unpadded Base64 for expectedBytes: for 32 bytes, 32/3 = 10 gives
        // 40 characters, and 32 % 3 = 2 adds 3, for 43. Zero bytes is always rejected because the
        // value must not be empty.
        require(
            expectedBytes >= 0 &&
                value.length == Math.addExact(
                    Math.multiplyExact(expectedBytes / 3, 4),
                    when (expectedBytes % 3) {
                        0 -> 0
                        1 -> 2
                        else -> 3
                    },
                ) &&
                value.isNotEmpty() &&
                '=' !in value &&
                value.all { it.isLetterOrDigit() || it == '-' || it == '_' }
        )
        val decoded = Base64.getUrlDecoder().decode(value)
        require(decoded.size == expectedBytes)
        // The round trip rejects strings whose unused trailing bits are not zero, so each byte
        // array has one accepted spelling.
        require(Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == value)
        return decoded
    }

    fun decodeBase64Key32(value: String): ByteArray {
        // A 43-character string without '=', '+' or '/' takes the URL-safe unpadded path; anything
        // else must be 44-character padded standard Base64.
        if (value.length == 43 && '=' !in value && value.none { it == '+' || it == '/' }) {
            return decodeBase64UrlFixed(32, value)
        }
        require(value.length == 44 && BASE64_PATTERN.matches(value))
        val decoded = Base64.getDecoder().decode(value)
        require(decoded.size == 32 && Base64.getEncoder().encodeToString(decoded) == value)
        return decoded
    }

    fun uuidToBytes(value: String): ByteArray {
        // Only the lowercase, hyphenated 36-character form is accepted, so uppercase input fails
        // here before UUID.fromString runs.
        require(
            value.matches(
                Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"),
            )
        )
        val uuid = UUID.fromString(value)
        // Writes the 16 UUID bytes in big-endian order, most significant half first.
        return ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()
    }

    /** Reads a short-form DER length; returns the length and the number of bytes it took. */
    fun readDerLength(bytes: ByteArray, offset: Int): Pair<Int, Int> {
        require(offset < bytes.size)
        val first = bytes[offset].toInt() and 0xFF
        // Long-form lengths are rejected, which is enough for the signature sizes
        // derToRawSignature allows.
        require(first < 0x80)
        return first to 1
    }

    fun requireP256Key(key: Key) {
        val ecKey = key as? ECKey ?: throw IllegalArgumentException("Expected an EC key")
        val params = ecKey.params ?: throw IllegalArgumentException("Expected an EC key")
        val requested = ECParameterSpec::class.java
        // Builds the reference secp256r1 parameters from the provider and compares order,
        // cofactor, generator and curve field by field.
        val parameters = AlgorithmParameters.getInstance("EC").apply {
            init(ECGenParameterSpec("secp256r1"))
        }
        val p256 = parameters.getParameterSpec(requested)
        require(
            params.order == p256.order &&
                params.cofactor == p256.cofactor &&
                params.generator == p256.generator &&
                params.curve == p256.curve
        )
    }

    fun shortAuthString(transcript: ByteArray): String {
        val hash = sha256(transcript).copyOf(20)
        // Uses the first 20 digest bytes, giving 40 hex characters in ten space-separated groups
        // of four.
        return hash.joinToString("") { "%02x".format(it) }.chunked(4).joinToString(" ")
    }

    fun sha256(value: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(value)

    /**
     * Malformed input throws CharacterCodingException instead of being replaced.
     */
    fun decodeUtf8Strict(value: ByteArray): String =
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(value))
            .toString()

    fun encodeUtf8WithLength(value: String): ByteArray {
        // Strict encoding makes unpaired surrogates throw rather than be encoded with a
        // replacement.
        val encoded = Charsets.UTF_8.newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .encode(java.nio.CharBuffer.wrap(value))
        val bytes = ByteArray(encoded.remaining()).also { encoded.get(it) }
        return withLengthPrefix(bytes)
    }

    /**
     * Keeps only the low 32 bits, so 4_294_967_295L is written as FF FF FF FF.
     */
    fun uint32Bytes(value: Long): ByteArray =
        ByteBuffer.allocate(4).putInt(value.toInt()).array()

    fun uint64Bytes(value: Long): ByteArray =
        ByteBuffer.allocate(8).putLong(value).array()

    fun toFixedLength32(value: ByteArray): ByteArray {
        require(value.isNotEmpty())
        // Accepts only minimal, non-negative DER content: a leading 00 is allowed only before a
        // byte with its top bit set. For example, 00 9A plus 31 more bytes becomes 9A…, and a
        // single 05 becomes 31 zero bytes and then 05.
        val hasExtraSignBit = value.size > 1 && value[0] == 0.toByte()
        if (hasExtraSignBit) {
            require(value[1].toInt() and 0x80 != 0)
        } else {
            require(value[0].toInt() and 0x80 == 0)
        }
        val unsigned = if (hasExtraSignBit) value.copyOfRange(1, value.size) else value
        require(unsigned.size <= 32 && (unsigned.size == 1 || unsigned[0] != 0.toByte()))
        return ByteArray(32 - unsigned.size) + unsigned
    }

    /** Checks the lifetime, mode, size limits and clock skew of a transfer. */
    fun validateManifestParams(
        retentionTo: Long,
        expiresAt: Long,
        mode: Int,
        contentBytes: Int,
        receivedAt: Long,
    ) {
        val lifetime = expiresAt - retentionTo
        require(retentionTo >= 0 && expiresAt >= retentionTo)
        // The lifetime must be exactly one of two allowed values.
        require(lifetime == 3_600_000L || lifetime == 604_800_000L)
        require(mode == 1 || mode == 2 || mode == 3)
        // Mode 3 allows up to 8 MiB, and modes 1 and 2 allow up to 1 MiB.
        val contentLimit = if (mode == 3) 8 * 1024 * 1024 else 1024 * 1024
        require(16 <= contentBytes && contentBytes <= contentLimit)
        require(receivedAt < expiresAt)
        // retentionTo may be later than receivedAt by at most 120_000; for example, retentionTo =
        // 1_120_000 with receivedAt = 1_000_000 passes.
        require(retentionTo <= receivedAt || retentionTo - receivedAt <= 120_000L)
    }

    /** Verifies a raw `r || s` P-256 ECDSA signature over SHA-256. */
    fun verifyEcdsaSignature(publicKey: PublicKey, input: ByteArray, signature: ByteArray): Boolean {
        // A signature that is not 64 bytes returns false rather than throwing.
        if (signature.size != 64) return false
        val verifier = Signature.getInstance("SHA256withECDSA").also {
            it.initVerify(publicKey)
            it.update(input)
        }
        return verifier.verify(rawToDerSignature(signature))
    }

    fun rawToDerSignature(signature: ByteArray): ByteArray {
        require(signature.size == 64)
        val r = toDerInteger(signature.copyOfRange(0, 32))
        val s = toDerInteger(signature.copyOfRange(32, 64))
        val length = 2 + r.size + 2 + s.size
        // r and s are each at most 33 bytes, so length is at most 70 and always fits a short-form
        // DER length.
        require(length < 128)
        return byteArrayOf(0x30, length.toByte(), 0x02, r.size.toByte()) + r + byteArrayOf(0x02, s.size.toByte()) + s
    }
}
