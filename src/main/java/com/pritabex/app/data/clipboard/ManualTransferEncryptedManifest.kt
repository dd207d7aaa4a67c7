/*
 * Serializes a transfer manifest into a fixed binary layout after bounds checks.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.ManualTransferCrypto
import java.nio.ByteBuffer

data class ManualTransferEncryptedManifest(
    val length: Long,
    val hash: String,
    val note: String?,
) {
    // Layout: version byte, length, hash bytes, note length (-1 when absent), note bytes.
    internal fun encode(): ByteArray {
        // Length must lie in 0..1073741824, and the note may hold at most 4096 characters, counted
        // before encoding.
        ManualTransferCrypto.require(
            "manual_e2e_manifest_invalid",
            length in 0L..1073741824L && (note == null || note.length <= 4096),
        )
        // Keeps the labelBytes output after its first four bytes; the count is written separately
        // by putInt.
        val noteBytes = note?.let { ManualTransferCrypto.labelBytes(it).let { bytes -> bytes.copyOfRange(4, bytes.size) } }
        // The header is 45 bytes (1+8+32+4), so hash must decode to 32 bytes; a 10-byte note gives
        // 55 bytes in all.
        return ByteBuffer.allocate(1 + 8 + 32 + 4 + (noteBytes?.size ?: 0))
            .put(0x01)
            .putLong(length)
            .put(ManualTransferCrypto.hexToBytes(hash))
            .putInt(noteBytes?.size ?: -1)
            .apply { if (noteBytes != null) put(noteBytes) }
            .array()
    }

    companion object
}
