/*
 * Encrypts a file for a share link into a chunked AES-GCM envelope and builds the link token that
 * carries the key and sealed metadata. encryptFileForUpload streams the source in 1 MiB chunks. It
 * writes a 20-byte header, then for each chunk a 5-byte frame header and the ciphertext from
 * encryptFrame. encryptFrame's nonce is the prefix plus the chunk index, and frameAad binds each
 * frame to the header, name, total length, index, final flag and length. Both the plaintext and
 * the written bytes are hashed, and the plaintext hash must match the expected one before
 * buildToken seals the name and length. plaintextLengthFor inverts the size formula.
 */
package com.pritabex.app.data.repository

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min

object TbslCodec {
    private const val ENVELOPE_VERSION = 1
    private const val ALGO_AES_GCM = 1
    /**
     * Chunk size of 1 MiB, also written into the header.
     */
    private const val MAX_PLAINTEXT_CHUNK_BYTES = 1048576
    private const val FILE_NONCE_PREFIX_BYTES = 8
    private const val METADATA_NONCE_BYTES = 12
    /**
     * 4 magic + 1 version + 1 algorithm + 2 flags + 4 chunk size + 8 nonce prefix bytes.
     */
    private const val ENVELOPE_HEADER_BYTES = 20L
    /**
     * 5-byte frame header plus the 16-byte GCM tag.
     */
    private const val FRAME_OVERHEAD_BYTES = 21L
    private val MAGIC = byteArrayOf('T'.code.toByte(), 'B'.code.toByte(), 'S'.code.toByte(), 'L'.code.toByte())
    /**
     * Each label ends with a NUL and differs from the others, so each derivation and AAD gets
     * distinct input.
     */
    private val FRAME_LABEL = "TBSL1/frame\u0000".toByteArray(Charsets.US_ASCII)
    private val METADATA_SALT_LABEL = "TBSL1/metadata-salt\u0000".toByteArray(Charsets.US_ASCII)
    private val METADATA_KEY_LABEL = "TBSL1/metadata-key\u0000".toByteArray(Charsets.US_ASCII)
    private val METADATA_LABEL = "TBSL1/metadata\u0000".toByteArray(Charsets.US_ASCII)

    /**
     * Returns "#tbsl1.<key>.<nonce+ciphertext>", both parts unpadded URL-safe Base64, so the token
     * itself carries the file key.
     */
    fun buildToken(
        fileLength: Long,
        fileName: String,
        key: ByteArray,
        metadataNonce: ByteArray
    ): String {
        // A zero 8-byte array only satisfies the nonce size check; the metadata nonce is checked
        // as 12 bytes below.
        validateInputs(fileLength, fileName, key, ByteArray(8))
        require(metadataNonce.size == 12)
        val nameBytes = fileName.toByteArray(Charsets.UTF_8)
        val mimeBytes = ByteArray(0)
        // Layout: byte 1, 2-byte name length, name, 8-byte length. Mime is empty, so nothing more
        // is added. For "a.txt": 1+2+5+8 = 16 bytes, sealed to 32 bytes, giving a 44-byte payload
        // with the nonce.
        val plaintext = ByteBuffer.allocate(
            1 + 2 + nameBytes.size + 8 + (mimeBytes.takeIf { it.isNotEmpty() }?.let { 2 + it.size } ?: 0)
        )
            .order(ByteOrder.BIG_ENDIAN)
            .put(1)
            .putShort(nameBytes.size.toShort())
            .put(nameBytes)
            .putLong(fileLength)
            .apply { if (mimeBytes.isNotEmpty()) putShort(mimeBytes.size.toShort()).put(mimeBytes) }
            .array()
        // HKDF extract: the salt label is the HMAC key and the file key is the message.
        val prk = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(METADATA_SALT_LABEL, "HmacSHA256"))
            doFinal(key)
        }
        var previousHmacBlock = ByteArray(0)
        val metadataKey = ByteArray(32)
        // HKDF-SHA256 expand step deriving the metadata key
        try {
            var offset = 0
            var counter = 1
            // Each block is HMAC(prk, previous block + label + counter). One SHA-256 block already
            // fills the 32-byte key, so the loop runs once.
            while (offset < metadataKey.size) {
                val block = Mac.getInstance("HmacSHA256").run {
                    init(SecretKeySpec(prk, "HmacSHA256"))
                    if (previousHmacBlock.isNotEmpty()) update(previousHmacBlock)
                    update(METADATA_KEY_LABEL)
                    update(counter.toByte())
                    doFinal()
                }
                val length = min(block.size, metadataKey.size - offset)
                block.copyInto(metadataKey, offset, 0, length)
                offset += length
                previousHmacBlock.fill(0)
                counter += 1
                previousHmacBlock = block
            }
        } finally {
            // The last block was copied into metadataKey; the copy here is zeroed with prk.
            prk.fill(0); previousHmacBlock.fill(0)
        }
        val ciphertext = try {
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                // 128-bit tag, with the metadata label as AAD.
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(metadataKey, "AES"), GCMParameterSpec(128, metadataNonce))
                updateAAD(METADATA_LABEL)
            }.doFinal(plaintext)
        } catch (error: Exception) {
            // On failure the buffers are wiped before rethrowing; on success the finally block
            // below wipes them after the string is built.
            nameBytes.fill(0); mimeBytes.fill(0); plaintext.fill(0); metadataKey.fill(0)
            throw error
        }
        val encryptedPayload = metadataNonce + ciphertext
        try {
            val encodedKey = Base64.getUrlEncoder().withoutPadding().encodeToString(key)
            val encodedPayload = Base64.getUrlEncoder().withoutPadding().encodeToString(encryptedPayload)
            return "#tbsl1.$encodedKey.$encodedPayload"
        } finally {
            nameBytes.fill(0); mimeBytes.fill(0); plaintext.fill(0); metadataKey.fill(0)
            ciphertext.fill(0); encryptedPayload.fill(0)
        }
    }

    /**
     * The 24 fixed bytes are the 20-byte header plus the 4-byte name length.
     */
    internal fun frameAad(
        header: ByteArray,
        fileNameUtf8: ByteArray,
        totalLength: Long,
        chunkIndex: Long,
        finalChunk: Boolean,
        plaintextLength: Int
    ): ByteArray = ByteBuffer.allocate(FRAME_LABEL.size + 24 + fileNameUtf8.size + 8 + 4 + 1 + 4)
        .order(ByteOrder.BIG_ENDIAN)
        .put(FRAME_LABEL)
        .put(header) // magic, version, algorithm, flags, chunk size, nonce prefix
        .putInt(fileNameUtf8.size)
        .put(fileNameUtf8)
        .putLong(totalLength)
        .putInt(chunkIndex.toInt())
        .put(if (finalChunk) 1.toByte() else 0.toByte())
        .putInt(plaintextLength)
        .array()

    /**
     * Encrypts only the first plaintextLength bytes of a reused buffer; the output is
     * plaintextLength + 16 bytes.
     */
    internal fun encryptFrame(
        header: ByteArray,
        fileNameUtf8: ByteArray,
        totalLength: Long,
        chunkIndex: Long,
        finalChunk: Boolean,
        plaintext: ByteArray,
        plaintextLength: Int,
        key: ByteArray,
        noncePrefix: ByteArray
    ): ByteArray {
        require(plaintextLength in 1..plaintext.size)
        require(key.size == 32 && noncePrefix.size == 8)
        // Nonce is the 8-byte prefix followed by the big-endian 32-bit index; index 2 gives prefix
        // + 00 00 00 02.
        val nonce = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN)
            .put(noncePrefix).putInt(chunkIndex.toInt()).array()
        return try {
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                updateAAD(frameAad(header, fileNameUtf8, totalLength, chunkIndex, finalChunk, plaintextLength))
            }.doFinal(plaintext, 0, plaintextLength)
        } finally {
            nonce.fill(0)
        }
    }

    /**
     * Overwrites target and deletes it if anything fails before the result is built.
     */
    fun encryptFileForUpload(
        resolver: ContentResolver,
        source: Uri,
        target: File,
        fileName: String,
        sourceLength: Long,
        expectedPlainHash: String,
        key: ByteArray,
        noncePrefix: ByteArray
    ): ShareLinkE2eEncryptedFile {
        validateInputs(sourceLength, fileName, key, noncePrefix)
        // The expected hash must be 64 hex chars, the length of a hex SHA-256 digest.
        require(expectedPlainHash.matches(Regex("[0-9a-fA-F]{64}"))) {
            "Invalid source content hash"
        }
        val fileNameUtf8 = fileName.toByteArray(Charsets.UTF_8)
        require(noncePrefix.size == FILE_NONCE_PREFIX_BYTES)
        // Flags are zero and the chunk size field is always MAX_PLAINTEXT_CHUNK_BYTES.
        val header = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN)
            .put(MAGIC).put(ENVELOPE_VERSION.toByte()).put(ALGO_AES_GCM.toByte())
            .putShort(0).putInt(MAX_PLAINTEXT_CHUNK_BYTES).put(noncePrefix).array()
        val plainHasher = MessageDigest.getInstance("SHA-256")
        val wireHasher = MessageDigest.getInstance("SHA-256")
        val plain = ByteArray(MAX_PLAINTEXT_CHUNK_BYTES)
        var success = false
        try {
            resolver.openInputStream(source).use { input ->
                checkNotNull(input) { "Could not read the selected file" }
                FileOutputStream(target).use { output ->
                    output.write(header); wireHasher.update(header)
                    var consumed = 0L; var index = 0L
                    while (consumed < sourceLength) {
                        // For 2,500,000 bytes: chunks of 1,048,576, 1,048,576 and 402,848, and
                        // only the third is marked final.
                        val readLength = min(MAX_PLAINTEXT_CHUNK_BYTES.toLong(), sourceLength - consumed).toInt()
                        var read = 0
                        while (read < readLength) {
                            val n = input.read(plain, read, readLength - read)
                            // An early end of the source aborts; the finally block deletes the
                            // partial target.
                            if (n <= 0) error("The selected file changed while it was being sent")
                            read += n
                        }
                        plainHasher.update(plain, 0, readLength)
                        consumed += readLength
                        val last = consumed == sourceLength
                        // Final flag and plaintext length, which are also bound in the frame's
                        // AAD.
                        val frameHeader = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN)
                            .put(if (last) 1.toByte() else 0.toByte()).putInt(readLength).array()
                        val ciphertext = encryptFrame(
                            header, fileNameUtf8, sourceLength, index, last, plain, readLength, key, noncePrefix
                        )
                        output.write(frameHeader); output.write(ciphertext)
                        wireHasher.update(frameHeader); wireHasher.update(ciphertext)
                        plain.fill(0, 0, readLength); ciphertext.fill(0)
                        index += 1L
                    }
                    // A byte beyond sourceLength means the source grew, which also aborts.
                    if (input.read() != -1) error("The selected file changed while it was being sent")
                    // Forces the ciphertext to disk before the hash check and return.
                    output.fd.sync()
                }
            }
            // Lowercase hex, compared without regard to case.
            val plainHash = plainHasher.digest().joinToString("") { "%02x".format(it) }
            check(plainHash.equals(expectedPlainHash, ignoreCase = true)) {
                "The selected file changed while it was being sent"
            }
            // Target, plain length, written length, plain hash, wire hash and token.
            val result = ShareLinkE2eEncryptedFile(
                target, sourceLength, target.length(),
                plainHash, wireHasher.digest().joinToString("") { "%02x".format(it) },
                run {
                    // A fresh random 12-byte metadata nonce for each file, wiped after use.
                    val nonce = ByteArray(METADATA_NONCE_BYTES).also { SecureRandom().nextBytes(it) }
                    try { buildToken(sourceLength, fileName, key, nonce) } finally { nonce.fill(0) }
                }
            )
            success = true
            return result
        } finally {
            if (!success) target.delete()
            plain.fill(0)
        }
    }

    /**
     * The key must be 32 bytes and the nonce 8. The name must be non-blank, not "." or "..",
     * without slashes, NUL, CR or LF, at most 1024 UTF-8 bytes, and already NFC.
     */
    private fun validateInputs(fileLength: Long, fileName: String, key32: ByteArray, nonce8: ByteArray) {
        require(key32.size == 32 && nonce8.size == 8)
        require(fileLength > 0)
        require(fileName.isNotBlank() && fileName != "." && fileName != "..")
        require(fileName.none { it == '/' || it == '\\' || it == '\u0000' || it == '\r' || it == '\n' })
        require(fileName.toByteArray(Charsets.UTF_8).size <= 1024)
        require(Normalizer.normalize(fileName, Normalizer.Form.NFC) == fileName)
    }

    // Largest plaintext length whose encrypted envelope fits into encryptedLength.
    fun plaintextLengthFor(encryptedLength: Long): Long {
        // 41 bytes or fewer cannot hold any frame, so the result is 0.
        if (encryptedLength <= ENVELOPE_HEADER_BYTES + FRAME_OVERHEAD_BYTES) return 0L
        var minimum = 0L; var maximum = encryptedLength
        while (minimum < maximum) {
            // Rounds the midpoint up so that setting minimum to candidate always advances.
            // Example: 141 bytes gives 100, because 100 + 21 + 20 = 141 fits and 101 does not.
            val candidate = minimum + (maximum - minimum) / 2L + (maximum - minimum) % 2L
            val overhead = if (candidate <= 0L) 0L else
                ((candidate / MAX_PLAINTEXT_CHUNK_BYTES + if (candidate % MAX_PLAINTEXT_CHUNK_BYTES == 0L) 0L else 1L) *
                    FRAME_OVERHEAD_BYTES) + ENVELOPE_HEADER_BYTES
            // Saturates instead of overflowing for candidates near Long.MAX_VALUE.
            val needed = if (candidate > Long.MAX_VALUE - overhead) Long.MAX_VALUE else candidate + overhead
            if (needed <= encryptedLength) minimum = candidate else maximum = candidate - 1L
        }
        return minimum
    }

}
