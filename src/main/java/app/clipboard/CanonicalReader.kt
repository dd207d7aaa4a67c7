package app.clipboard

import java.nio.ByteBuffer
import java.security.GeneralSecurityException

/**
 * Reads length-prefixed fields (a 4-byte big-endian length, then that many bytes) from [bytes],
 * starting at [position] and moving it past each field read.
 */
class CanonicalReader {
    var bytes: ByteArray = ByteArray(0)
    var position: Int = 0

    /** A field longer than maximum, or one running past the end, is rejected. */
    fun readField(maximum: Int): ByteArray {
        if (position > bytes.size - 4) throw GeneralSecurityException("Canonical value is truncated.")
        val length = ByteBuffer.wrap(bytes, position, 4).int
        if (length < 0 || length > maximum) throw GeneralSecurityException("Canonical field exceeds its bound.")
        position += 4
        if (length > bytes.size - position) throw GeneralSecurityException("Canonical value is truncated.")
        val field = bytes.copyOfRange(position, position + length)
        position += length
        return field
    }
}
