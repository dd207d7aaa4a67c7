/*
 * Seals and opens encrypted clipboard blobs with AES-256-GCM. The account and event ids, and for
 * TBC2 the metadata fields, go in as associated data, so a blob decrypts only when the same values
 * are given again. Sealing always builds TBC2 metadata AAD, draws a fresh 12-byte IV and puts the
 * magic and IV in front of the ciphertext and tag. Opening validates the key and ids, checks magic
 * and length with isEnvelope, picks the AAD from the magic, then calls decryptAesGcm, whose tag
 * check rejects any mismatch. Key and id checks throw IllegalArgumentException, while envelope and
 * tag failures throw GeneralSecurityException.
 */
package app.clipboard3

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Clipboard blob envelope.
 *
 * Format:
 *   Magic(4) | IV(12) | AES-256-GCM ciphertext+tag
 *   Magic: "TBC1" supports AAD(accountId || 0x1F || eventId)
 *          "TBC2" supports AAD(metadata)
 *
 * AAD for TBC2:
 *   "TBC2-AAD" || u32be len(accountId) || accountId || u32be len(eventId) || eventId ||
 *   u32be len(contentType) || contentType || u32be len(originPlatform) || originPlatform ||
 *   u32be len(originDeviceId) || originDeviceId || u32be len(purpose) || purpose
 */
object ClipboardEnvelope {
    val MAGIC_V1 = byteArrayOf('T'.code.toByte(), 'B'.code.toByte(), 'C'.code.toByte(), '1'.code.toByte())
    val MAGIC_V2 = byteArrayOf('T'.code.toByte(), 'B'.code.toByte(), 'C'.code.toByte(), '2'.code.toByte())
    /**
     * Fixed 8-byte prefix of the TBC2 associated data. Its first four bytes equal MAGIC_V2, but it
     * is only used inside buildMetadata and is never written into the envelope.
     */
    val METADATA_HEADER = byteArrayOf(
        'T'.code.toByte(), 'B'.code.toByte(), 'C'.code.toByte(), '2'.code.toByte(),
        '-'.code.toByte(), 'A'.code.toByte(), 'A'.code.toByte(), 'D'.code.toByte(),
    )
    private const val IV_LEN = 12
    /**
     * The envelope header is 4 magic bytes plus the 12-byte IV, so the ciphertext starts at offset
     * 16.
     */
    private const val HEADER_LEN = 16 // magic + iv

    /**
     * Opens a TBC1 envelope; TBC2 envelopes need metadata and are rejected.
     * Returns the decrypted plaintext, or throws on any failure.
     */
    @Throws(GeneralSecurityException::class)
    fun openClipboard(accountId: String, eventId: String, blob: ByteArray, key: ByteArray): ByteArray {
        validateAccount(accountId, eventId, key)
        if (!isEnvelope(blob)) throw GeneralSecurityException("Not a TBC1/TBC2 clipboard envelope")

        // This overload has no metadata fields to rebuild the TBC2 associated data, so a TBC2 blob
        // is refused here rather than failing later at the tag check.
        if (hasMetadataHeader(blob)) {
            throw GeneralSecurityException("TBC2 clipboard payload requires metadata")
        }
        return decryptAesGcm(blob, key, combineFields(accountId, eventId))
    }

    @Throws(GeneralSecurityException::class)
    fun openClipboardWithMetadata(
        blob: ByteArray,
        key: ByteArray,
        accountId: String,
        eventId: String,
        contentType: String,
        originPlatform: String,
        originDeviceId: String,
        purpose: String,
    ): ByteArray {
        validateAccount(accountId, eventId, key)
        requireNonBlank(contentType, "contentType")
        requireNonBlank(originPlatform, "originPlatform")
        requireNonBlank(originDeviceId, "originDeviceId")
        requireNonBlank(purpose, "purpose")
        if (!isEnvelope(blob)) throw GeneralSecurityException("Not a TBC1/TBC2 clipboard envelope")

        val aad = when {
            // The blob's magic decides the AAD. For TBC2 it is the length-prefixed metadata. For
            // TBC1 it is accountId, 0x1F, eventId, and the four metadata arguments must still be
            // non-blank but take no part in decryption.
            hasMetadataHeader(blob) -> buildMetadata(accountId, eventId, contentType, originPlatform, originDeviceId, purpose)
            else -> combineFields(accountId, eventId)
        }
        return decryptAesGcm(blob, key, aad)
    }

    fun sealClipboard(
        plaintext: ByteArray,
        key: ByteArray,
        accountId: String,
        eventId: String,
        contentType: String,
        originDeviceId: String,
        purpose: String,
    ): ByteArray {
        validateAccount(accountId, eventId, key)
        requireNonBlank(contentType, "contentType")
        requireNonBlank("android", "originPlatform")
        requireNonBlank(originDeviceId, "originDeviceId")
        requireNonBlank(purpose, "purpose")

        // originPlatform is fixed to "android", so a reader must pass exactly that value to
        // openClipboardWithMetadata or the tag check fails.
        val metadata = buildMetadata(accountId, eventId, contentType, "android", originDeviceId, purpose)
        // A fresh random IV is drawn for each seal; reusing an IV under the same GCM key would
        // expose relationships between plaintexts.
        val iv = ByteArray(IV_LEN).also { RANDOM.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // With a 128-bit tag the output is 16 header bytes + plaintext + 16 tag bytes, so a
        // 10-byte plaintext gives a 42-byte envelope.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(metadata)
        val ciphertextAndTag = cipher.doFinal(plaintext)

        val out = ByteArray(HEADER_LEN + ciphertextAndTag.size)
        System.arraycopy(MAGIC_V2, 0, out, 0, MAGIC_V2.size)
        System.arraycopy(iv, 0, out, MAGIC_V2.size, iv.size)
        System.arraycopy(ciphertextAndTag, 0, out, HEADER_LEN, ciphertextAndTag.size)
        return out
    }

    @Throws(GeneralSecurityException::class)
    fun decryptAesGcm(envelope: ByteArray, key: ByteArray, aad: ByteArray): ByteArray {
        // 32 bytes is the smallest valid envelope: the 16-byte header plus a 16-byte tag over
        // empty plaintext. The magic is not checked here; callers check it through isEnvelope.
        if (envelope.size < HEADER_LEN + 16) throw GeneralSecurityException("Truncated clipboard envelope")
        // Bytes 4 to 15 are the IV, whichever magic version precedes them.
        val iv = envelope.copyOfRange(4, 16)
        val ciphertextAndTag = envelope.copyOfRange(HEADER_LEN, envelope.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(aad)
        // doFinal verifies the tag and throws AEADBadTagException, a GeneralSecurityException, if
        // the key, AAD, IV or ciphertext differ from what was sealed.
        return cipher.doFinal(ciphertextAndTag)
    }

    /**
     * Compares only the 4-byte MAGIC_V2 prefix, not the 8-byte METADATA_HEADER.
     */
    fun hasMetadataHeader(payload: ByteArray): Boolean =
        payload.size >= MAGIC_V2.size && startsWith(payload, MAGIC_V2)

    /**
     * Uses the same 32-byte floor as decryptAesGcm, so a blob that passes here cannot hit its
     * truncation error.
     */
    fun isEnvelope(payload: ByteArray): Boolean =
        payload.size >= HEADER_LEN + 16 && (startsWith(payload, MAGIC_V1) || startsWith(payload, MAGIC_V2))

    /** `accountId` || 0x1F || `eventId`. */
    fun combineFields(accountId: String, eventId: String): ByteArray {
        val a = toUtf8(accountId)
        val e = toUtf8(eventId)
        // For example, accountId "a1" and eventId "e9" give the 5 bytes 61 31 1F 65 39.
        val out = ByteArray(a.size + 1 + e.size)
        System.arraycopy(a, 0, out, 0, a.size)
        out[a.size] = 0x1f.toByte()
        System.arraycopy(e, 0, out, a.size + 1, e.size)
        return out
    }

    fun buildMetadata(
        accountId: String,
        eventId: String,
        contentType: String,
        originPlatform: String,
        originDeviceId: String,
        purpose: String,
    ): ByteArray {
        val fields = ArrayList<ByteArray>(6)
        fields.add(toUtf8(accountId))
        fields.add(toUtf8(eventId))
        fields.add(toUtf8(contentType))
        fields.add(toUtf8(originPlatform))
        fields.add(toUtf8(originDeviceId))
        fields.add(toUtf8(purpose))

        // Each field is capped at 1024 UTF-8 bytes, not characters; a longer field makes require
        // throw IllegalArgumentException.
        fields.forEach { field ->
            require(field.size <= 1024) { "Clipboard metadata field is too long" }
        }

        // Each field costs a 4-byte length plus its bytes, so six 1-byte fields give a buffer of 8
        // + 6 * 5 = 38 bytes.
        val payloadSize = fields.sumOf { it.size + 4 }
        val out = ByteBuffer.allocate(METADATA_HEADER.size + payloadSize)
        out.put(METADATA_HEADER)
        fields.forEach { field ->
            out.putInt(field.size)
            out.put(field)
        }
        return out.array()
    }

    fun startsWith(bytes: ByteArray, prefix: ByteArray): Boolean {
        if (bytes.size < prefix.size) return false
        for (i in prefix.indices) {
            if (bytes[i] != prefix[i]) return false
        }
        return true
    }

    /**
     * Encode [text] to UTF-8 with strict error handling: malformed UTF-16
     * (e.g. lone surrogates) throws instead of being replaced with U+FFFD,
     * so the resulting AAD never silently differs from the original text.
     */
    fun toUtf8(text: String): ByteArray {
        return try {
            // A new encoder is made on each call, because CharsetEncoder instances are not safe to
            // share across threads.
            val charset = StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            val buffer = charset.encode(CharBuffer.wrap(text.toCharArray()))
            // The returned buffer's backing array can be larger than the encoded text, so only
            // remaining() bytes are copied out.
            val out = ByteArray(buffer.remaining())
            buffer.get(out)
            out
        } catch (e: CharacterCodingException) {
            throw IllegalArgumentException("Clipboard text contains invalid UTF-16", e)
        }
    }

    fun validateAccount(accountId: String, eventId: String, key: ByteArray) {
        // AES-256 needs exactly 32 key bytes.
        require(key.size == 32) { "Account key must be 32 bytes, got ${key.size}" }
        requireNonBlank(accountId, "accountId")
        requireNonBlank(eventId, "eventId")
    }

    fun requireNonBlank(value: String, name: String) {
        require(value.isNotBlank()) { "$name is required" }
    }

    val RANDOM = SecureRandom()
}
