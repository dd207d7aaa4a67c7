/*
 * Holds one captured clipboard item as text, optional HTML and byte arrays, and wipes those arrays
 * on close. Equality and hashing compare array contents; copyData and close share the instance
 * lock, and the volatile closed flag lets ensureOpen and isValid see a close without locking.
 */
package app.clipboard

class ClipboardSnapshot(
    val plainText: String,
    val html: String?,
    val data: ByteArray,
    val image: ByteArray?
) : AutoCloseable {

    @Volatile
    var closed = false

    /**
     * A null image equals only another null image, and the closed flag is not compared.
     */
    override fun equals(other: Any?): Boolean =
        other is ClipboardSnapshot &&
            plainText == other.plainText &&
            html == other.html &&
            (((image == null) && (other.image == null)) ||
                ((image != null) &&
                    ((other.image != null) &&
                        image.contentEquals(other.image)))) &&
            data.contentEquals(other.data)

    /**
     * Combines the same four fields as equals with factor 31, using 0 for a null html or image.
     */
    override fun hashCode(): Int = ((((plainText.hashCode() * 31) +
        (if ((html != null)) html.hashCode() else 0)) * 31 +
        data.contentHashCode()) *
        31) + (if ((image != null)) image.contentHashCode() else 0)

    /**
     * Shares the lock with close, so a copy never interleaves with the wipe, and it throws
     * IllegalStateException once the snapshot is closed.
     */
    @Synchronized
    fun copyData(): ByteArray {
        ensureOpen()
        return data.copyOf(data.size)
    }

    fun hasHtml(): Boolean = html != null

    /**
     * Open, carrying text or an image, within the size cap of its format (8 MiB with an image,
     * else 1 MiB), and any image is a PNG.
     */
    fun isValid(): Boolean =
        !closed &&
            (plainText.isNotEmpty() || image != null) &&
            data.size <= (if (image != null) 8 * 1024 * 1024 else 1024 * 1024) &&
            (image == null ||
                (image.size >= PNG_SIGNATURE.size &&
                    image.copyOf(PNG_SIGNATURE.size).contentEquals(PNG_SIGNATURE)))

    @Synchronized
    override fun close() {
        // Wipes the arrays in place, so any caller still holding data or image directly sees zeros
        // too.
        data.fill(0)
        image?.fill(0)
        closed = true
    }

    fun ensureOpen() {
        check(!closed) { "Clipboard snapshot was cleared." }
    }

    companion object {

        @JvmField
        val PNG_SIGNATURE = byteArrayOf(
            -119, 80, 78, 71, 13, 10, 26, 10
        )
    }
}
