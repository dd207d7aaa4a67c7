/*
 * Holds PNG-encoded image bytes as a clipboard result. hashCode and toString are computed from the
 * array's contents.
 */
package app.clipboard3

class PngImage(val pngBytes: ByteArray) : ClipDataResult {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PngImage) return false
        return pngBytes.contentEquals(other.pngBytes)
    }

    override fun hashCode(): Int = pngBytes.contentHashCode()

    override fun toString(): String = "Image(pngBytes=${pngBytes.contentToString()})"
}
