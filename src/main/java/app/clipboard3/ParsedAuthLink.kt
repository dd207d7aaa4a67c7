/*
 * Holds the parts of a parsed auth link; serverUrl may be absent.
 */
package app.clipboard3

data class ParsedAuthLink(
    val authId: String,
    val secret: String,
    val serverUrl: String?,
)
