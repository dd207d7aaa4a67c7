/*
 * Wraps an already parsed auth link so it travels as one value.
 */
package app.clipboard3

data class AuthLink(
    val parsed: ParsedAuthLink
)
