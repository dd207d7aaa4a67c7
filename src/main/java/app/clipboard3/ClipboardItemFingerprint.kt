/*
 * Groups four nullable string forms of a clipboard item, compared by value equality.
 */
package app.clipboard3

data class ClipboardItemFingerprint(
    val text: String?,
    val html: String?,
    val uri: String?,
    val intent: String?
)
