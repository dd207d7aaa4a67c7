/*
 * Encrypts a file into a chunked AES-GCM format: a 10-byte header, then one record per chunk. Each
 * record holds a nonce, a last flag, the plaintext length, and the ciphertext with its tag.
 * encryptFile reads 1 MiB chunks through readFullChunkOrEmpty, keeping one chunk of lookahead so
 * the final chunk is known before it is written. It then passes each chunk to writeChunk, which
 * uses a fresh random nonce and AAD tied to the folder, object, index and last flag.
 */
package app.clipboard3

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object FileEncryptor {
    private const val CHUNK_SIZE = 1024 * 1024
    val magic = byteArrayOf(0x54, 0x42, 0x45, 0x31) // TBE1

    @Throws(IOException::class)
    fun encryptFile(
        source: File,
        destination: File,
        key: ByteArray,
        folderId: String,
        objectId: String,
    ) {
        // A wrong key size throws IllegalArgumentException before either file is opened.
        require(key.size == 32) { "TBE1 key must be 32 bytes, got ${key.size}" }
        val random = SecureRandom()
        // The header is the magic, two single bytes both set to 1, then CHUNK_SIZE as a
        // little-endian int, which adds up to 10 bytes.
        source.inputStream().buffered().use { input ->
            destination.outputStream().buffered().use { output ->
                output.write(
                    ByteBuffer.allocate(10)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .put(magic)
                        .put(1.toByte())
                        .put(1.toByte())
                        .putInt(CHUNK_SIZE)
                        .array(),
                )

                var current = readFullChunkOrEmpty(input)
                // An empty source still gets one chunk flagged last: a 17-byte record header
                // followed by a 16-byte GCM tag.
                if (current.isEmpty()) {
                    writeChunk(output, ByteArray(0), isLast = true, index = 0, key, folderId, objectId, random)
                    // This return leaves the inline use blocks, so both streams are closed.
                    return
                }
                var index = 0
                while (true) {
                    // A short chunk means end of file, so nothing more is read. A 2.5 MiB file
                    // gives chunks 0, 1 and 2, with chunk 2 last. An exact 2 MiB file reads an
                    // empty lookahead after chunk 1, so chunk 1 is last and no empty chunk
                    // follows.
                    val next = if (current.size == CHUNK_SIZE) readFullChunkOrEmpty(input) else ByteArray(0)
                    val isLast = next.isEmpty()
                    writeChunk(output, current, isLast, index, key, folderId, objectId, random)
                    if (isLast) break
                    current = next
                    index += 1
                }
            }
        }
    }

    /**
     * The read loop runs until the buffer is full or the stream ends, and it retries when a read
     * returns zero. The result is trimmed to the bytes actually read.
     */
    fun readFullChunkOrEmpty(input: BufferedInputStream): ByteArray {
        val buffer = ByteArray(CHUNK_SIZE)
        var filled = 0
        while (filled < buffer.size) {
            val read = input.read(buffer, filled, buffer.size - filled)
            if (read < 0) break
            if (read == 0) continue
            filled += read
        }
        return buffer.copyOf(filled)
    }

    fun writeChunk(
        output: BufferedOutputStream,
        plainChunk: ByteArray,
        isLast: Boolean,
        index: Int,
        key: ByteArray,
        folderId: String,
        objectId: String,
        random: SecureRandom,
    ) {
        // The nonce is random for each chunk and is not derived from the index, so it must be
        // stored in the record.
        val nonce = ByteArray(12)
        random.nextBytes(nonce)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        val folderBytes = folderId.toByteArray(Charsets.UTF_8)
        val objectBytes = objectId.toByteArray(Charsets.UTF_8)
        // The AAD binds each chunk to its folder, object, position and end flag.
        val aad = ByteBuffer.allocate(magic.size + folderBytes.size + 1 + objectBytes.size + 1 + 4 + 1)
            .order(ByteOrder.LITTLE_ENDIAN)
            .put(magic)
            .put(folderBytes)
            .put(0.toByte())
            .put(objectBytes)
            .put(0.toByte())
            .putInt(index)
            .put(if (isLast) 1.toByte() else 0.toByte())
            .array()
        // For folder "f" and object "o", the AAD is 4+1+1+1+1+4+1 = 13 bytes; the zero bytes
        // separate the two id strings.
        cipher.updateAAD(aad)
        // The ciphertext is the plaintext length plus a 16-byte tag.
        val ciphertext = cipher.doFinal(plainChunk)

        // The 17-byte record header is the 12-byte nonce, the last flag and a little-endian
        // plaintext length. The last flag also appears in the AAD.
        output.write(
            ByteBuffer.allocate(17)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(nonce)
                .put(if (isLast) 1.toByte() else 0.toByte())
                .putInt(plainChunk.size)
                .array(),
        )
        output.write(ciphertext)
    }
}
