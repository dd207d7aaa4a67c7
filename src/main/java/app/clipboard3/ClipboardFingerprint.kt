/*
 * Clipboard snapshot summary; hasContent counts items with a uri or intent, or any non-text MIME
 * type.
 */
package app.clipboard3

data class ClipboardFingerprint(
    val label: String?,
    val timestamp: Long,
    val mimeTypes: ArrayList<String>,
    val items: ArrayList<ClipboardItemFingerprint>,
) {
    fun hasContent(): Boolean {
        if (items.any { it.uri != null || it.intent != null }) return true
        return mimeTypes.any { !it.startsWith("text/") }
    }
}
