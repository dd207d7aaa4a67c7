/*
 * Wraps a parsed invite so it is passed around as one value.
 */
package app.clipboard3

data class InviteLink(
    val parsed: ParsedInvite
)
