/*
 * Wraps one folder short code string as a value type compared by content.
 */
package app.clipboard3

data class FolderShortCode(
    val code: String
)
