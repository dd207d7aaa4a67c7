/*
 * Turns Base64 clipboard text into a ClipboardSnapshot when the decoded bytes start with a fixed
 * marker prefix. Trimmed input is length-capped, decoded, checked for the prefix and canonical
 * spelling, and the rest goes to ClipboardCodec.parseBundle and must pass isValid.
 */
package app.clipboard

import app.share.upload.ClipboardCodec

import java.nio.charset.StandardCharsets
import java.util.Arrays
import java.util.Base64

object RichClipboardCodec {
    val prefixBytes = "pritabex-rich-clipboard-v1:".toByteArray(StandardCharsets.UTF_8)
    /**
     * Only whole three-byte groups of the prefix are encoded, so this text has no padding and
     * begins the Base64 of any input that starts with the prefix.
     */
    val encodedPrefix = Base64.getEncoder().encodeToString(prefixBytes.copyOf((prefixBytes.size / 3) * 3))
    // Base64 length of the prefix followed by a payload of up to 1 MiB.
    val maxEncodedLength = ((prefixBytes.size + 1048578) / 3) * 4

    fun decodePayload(encoded: String): ClipboardSnapshot? {
        var state: Any = NotMarked
        if (encoded.isNotEmpty()) {
            val normalized = encoded.trim()
            // Text that begins with the encoded prefix counts as marked, so a later failure sets
            // DecodeRejected instead of leaving NotMarked, though both end in null.
            val hasPrefix = normalized.startsWith(encodedPrefix)
            if (normalized.length <= maxEncodedLength) {
                var decoded: ByteArray? = null
                var body: ByteArray? = null
                try {
                    decoded = Base64.getDecoder().decode(normalized)
                    if (decoded.size >= prefixBytes.size &&
                        Arrays.equals(decoded.copyOfRange(0, prefixBytes.size), prefixBytes)
                    ) {
                        val canonical = Base64.getEncoder().encodeToString(decoded)
                        // The re-encoding must equal the trimmed input exactly, so only the canonical
                        // Base64 spelling of a payload is accepted.
                        if (canonical != normalized) {
                            state = DecodeRejected
                        } else {
                            body = decoded.copyOfRange(prefixBytes.size, decoded.size)
                            val bundle = ClipboardCodec.parseBundle(body)
                            state = if (bundle.isValid()) Decoded(bundle) else DecodeRejected
                        }
                    } else if (hasPrefix) {
                        state = DecodeRejected
                    }
                } catch (_: IllegalArgumentException) {
                    // Malformed Base64 makes decode throw, so it is caught here and the method
                    // returns null instead.
                    if (hasPrefix) state = DecodeRejected
                } finally {
                    // Wipe the decoded buffers once they are no longer needed.
                    decoded?.fill(0)
                    body?.fill(0)
                }
            } else if (hasPrefix) {
                state = DecodeRejected
            }
        }
        // Only a Decoded state yields a snapshot; empty, oversized, unmarked or rejected input
        // returns null.
        return (state as? Decoded)?.bundle
    }
}

private object NotMarked

private object DecodeRejected

private class Decoded(val bundle: ClipboardSnapshot)
