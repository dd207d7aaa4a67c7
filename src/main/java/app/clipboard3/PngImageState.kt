/*
 * Image reduce result holding PNG bytes; toString prints their contents.
 */
package app.clipboard3

data class PngImageState(val pngBytes: ByteArray) : ImageReduceResult {
    override fun toString(): String = "Image(pngBytes=${pngBytes.contentToString()})"
}
