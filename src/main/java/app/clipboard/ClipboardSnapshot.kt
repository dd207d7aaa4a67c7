package app.clipboard

class ClipboardSnapshot(
    val label: String,
    val mimeType: String?,
    val data: ByteArray,
    val thumbnail: ByteArray?
) : AutoCloseable {

    @Volatile
    var closed = false

    /**
     * Arrays are compared by content, and closed is not part of equality.
     */
    override fun equals(other: Any?): Boolean =
        other is ClipboardSnapshot &&
            label == other.label &&
            mimeType == other.mimeType &&
            (((thumbnail == null) && (other.thumbnail == null)) ||
                ((thumbnail != null) &&
                    ((other.thumbnail != null) &&
                        thumbnail.contentEquals(other.thumbnail)))) &&
            data.contentEquals(other.data)

    override fun hashCode(): Int = ((((label.hashCode() * 31) +
        (if ((mimeType != null)) mimeType.hashCode() else 0)) * 31 +
        data.contentHashCode()) *
        31) + (if ((thumbnail != null)) thumbnail.contentHashCode() else 0)

    /**
     * Synchronized with close, so a copy never sees partly zeroed bytes. Callers get their own
     * array and cannot wipe the snapshot's data.
     */
    @Synchronized
    fun copyData(): ByteArray {
        ensureOpen()
        return data.copyOf(data.size)
    }

    fun hasMimeType(): Boolean = mimeType != null

    /**
     * Open, carrying text or an image, within the size cap of its format (8 MiB with an image,
     * else 1 MiB), and any image is a PNG.
     */
    fun isValid(): Boolean =
        !closed &&
            (label.isNotEmpty() || thumbnail != null) &&
            data.size <= (if (thumbnail != null) 8 * 1024 * 1024 else 1024 * 1024) &&
            (thumbnail == null ||
                (thumbnail.size >= PNG_SIGNATURE.size &&
                    thumbnail.copyOf(PNG_SIGNATURE.size).contentEquals(PNG_SIGNATURE)))

    @Synchronized
    override fun close() {
        // Wipes the arrays in place; calling close again just zeroes them again.
        data.fill(0)
        thumbnail?.fill(0)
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
