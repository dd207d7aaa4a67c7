package app.clipboard3

/**
 * Unit labels used when formatting file sizes, such as the short suffixes
 * ("B", "KB", "MB", "GB").
 */
data class FileSizeUnits(
    val bytes: String,
    val kb: String,
    val mb: String,
    val gb: String,
) {
    companion object {
        /**
         * Default English suffixes, ordered from smallest to largest unit.
         */
        val DEFAULT = FileSizeUnits("B", "KB", "MB", "GB")
    }
}
