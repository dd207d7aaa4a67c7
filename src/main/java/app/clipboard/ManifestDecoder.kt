/*
 * Decodes a binary manifest: a version byte of 1, an 8-byte sequence, a 32-byte clipboard key, and
 * a signed 4-byte note length where -1 means no note, followed by the note bytes. The fixed part
 * is 45 bytes. The note is decoded as strict UTF-8 and limited in both bytes and characters.
 */
package app.clipboard

import com.pritabex.app.data.clipboard.ManualTransferEncryptedManifest
import java.nio.ByteBuffer

object ManifestDecoder {
    fun parseManifest(value: ByteArray): ManualTransferEncryptedManifest {
        ManualTransferCrypto.require("manual_e2e_manifest_invalid", value.size >= 45 && value[0] == 1.toByte())
        val reader = ByteBuffer.wrap(value)
        reader.get()
        val sequence = reader.long
        val clipboardKey = ByteArray(32).also(reader::get)
        val noteLength = reader.int
        // The declared note length must match the remaining bytes exactly, so trailing data is
        // rejected.
        ManualTransferCrypto.require(
            "manual_e2e_manifest_invalid",
            sequence in 0L..1_073_741_824L &&
                (noteLength == -1 && value.size == 45 || (noteLength in 0..16_384 && value.size == 45 + noteLength))
        )
        val note = if (noteLength == -1) null else CryptoHelpers.decodeUtf8Strict(value.copyOfRange(45, value.size))
        // Limits the note to 4096 UTF-16 characters in addition to the 16_384-byte limit checked
        // above.
        ManualTransferCrypto.require("manual_e2e_note_invalid", note == null || note.length <= 4096)
        return ManualTransferEncryptedManifest(sequence, ManualTransferCrypto.toHex(clipboardKey), note)
    }
}
