/*
 * Serves plain bytes from a chunked AES-GCM payload: each frame read from the wrapped stream is
 * decrypted into a buffer that feeds reads until it is empty, while every chunk is counted and
 * hashed with SHA-256. After the last chunk, the wrapped stream must be exhausted, and the count
 * and hash must match the metadata, before -1 is returned.
 */
package com.pritabex.app.data.repository

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.FilterInputStream
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Decrypt chunk by chunk enough to satisfy [read]; hash the plaintext for the final SHA-256 check. */
internal class DecryptingInputStream(
    // Owning store; not used by the stream itself.
    @Suppress("UNUSED_PARAMETER") store: SecureShareImportStore,
    payload: BufferedInputStream,
    private val metadata: SecureShareImportMetadata,
    private val key: ByteArray
) : FilterInputStream(payload) {
    private var chunkIndex = 0
    private val digest = MessageDigest.getInstance("SHA-256")

    // Bytes decrypted but not yet handed to the caller; refilled one chunk at a time.
    private var chunk = ByteArray(0)
    private var bufferPos = 0
    private var totalRead = 0L
    /**
     * Set once the end checks pass, so later reads skip them; digest() resets the MessageDigest,
     * so a second call would not match.
     */
    private var finished = false

    override fun read(): Int {
        val single = ByteArray(1)
        val bytesRead = read(single, 0, 1)
        // Masking keeps byte 0xFF as 255 so that it is not mistaken for end of stream.
        return if (bytesRead < 0) -1 else single[0].toInt() and 0xFF
    }

    @Suppress("CyclomaticComplexMethod")
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        require(offset >= 0 && length >= 0 && offset <= buffer.size - length)
        if (length == 0) return 0

        // With chunkCount 0, the first pass goes straight to the end checks.
        while (bufferPos == chunk.size) {
            if (chunkIndex == metadata.chunkCount) {
                if (finished) return -1
                require(`in`.read() == -1)
                require(totalRead == metadata.payloadLength)
                val actualSha = digest.digest().toHex64()
                require(actualSha == metadata.payloadSha256)
                finished = true
                return -1
            }

            val data = DataInputStream(`in`)
            val ciphertextLength = data.readInt()
            // A frame is a big-endian Int length, a 12-byte nonce, then ciphertext carrying a
            // 16-byte tag, so the length lies between 16 and chunkSize + 16 bytes.
            require(16 <= ciphertextLength &&
                ciphertextLength <= metadata.chunkSize + 16
            )
            val nonce = ByteArray(12)
            data.readFully(nonce)
            val ciphertext = ByteArray(ciphertextLength)
            data.readFully(ciphertext)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            // The AAD is built from the metadata and this chunk index, so doFinal rejects a frame
            // that was sealed with other values.
            cipher.updateAAD(SecureShareImportStore.associatedData(metadata, chunkIndex))
            val plaintext = cipher.doFinal(ciphertext)
            // Long math avoids Int overflow; for example, payloadLength 10, chunkSize 4 and
            // chunkCount 3 give chunks of 4, 4 and 10 - 2*4 = 2.
            val expectedPlaintextLength =
                if (chunkIndex == metadata.chunkCount - 1) {
                    (metadata.payloadLength - chunkIndex.toLong() * metadata.chunkSize).toInt()
                } else {
                    metadata.chunkSize
                }
            require(plaintext.size == expectedPlaintextLength)
            digest.update(plaintext)
            totalRead += plaintext.size
            chunk = plaintext
            bufferPos = 0
            chunkIndex++
        }

        // One call never spans two chunks, so it may return fewer bytes than requested.
        val bytesCopied = minOf(length, chunk.size - bufferPos)
        chunk.copyInto(buffer, offset, bufferPos, bufferPos + bytesCopied)
        bufferPos += bytesCopied
        return bytesCopied
    }
}

/**
 * Lowercase hex with two chars per byte: 0xAB is 171, whose nibbles 10 and 11 give "ab".
 */
private fun ByteArray.toHex64(): String {
    val result = CharArray(size * 2)
    var index = 0
    for (byte in this) {
        val value = byte.toInt() and 0xFF
        result[index++] = "0123456789abcdef"[value ushr 4]
        result[index++] = "0123456789abcdef"[value and 0x0F]
    }
    return String(result)
}
