/*
 * Provides HMAC-SHA256, a fixed ASCII context label, and a two-block AES counter step.
 * encryptCounterBlock copies the first 16 bytes of the block into both halves of a 32-byte buffer.
 * It adds the index to the last four bytes of each half, read as a big-endian int, and encrypts
 * both halves with AES-ECB without padding.
 */
package app.clipboard3

import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object KeyDerivation {
    val contextLabel = "PritaBex keyed content identity v1".toByteArray(Charsets.US_ASCII)

    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }

    /** Encrypts two copies of [block], the second with its trailing big-endian counter raised by one. */
    fun encryptCounterBlock(key: ByteArray, block: ByteArray): ByteArray {
        val counters = ByteArray(32)
        for (index in 0 until 2) {
            val offset = index * 16
            // The block must hold at least 16 bytes; any bytes after the first 16 are ignored.
            System.arraycopy(block, 0, counters, offset, 16)
            val counterOffset = offset + 12
            ByteBuffer.wrap(counters, counterOffset, 4)
                .order(ByteOrder.BIG_ENDIAN)
                .apply { putInt(counterOffset, getInt(counterOffset) + index) }
        }
        return Cipher.getInstance("AES/ECB/NoPadding").run {
            // The key length must be a valid AES key size, or init throws.
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
            doFinal(counters)
        }
    }
}
