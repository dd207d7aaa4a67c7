/*
 * Holds an invite's required id and secret plus three fields that may be null.
 */
package app.clipboard3

data class ParsedInvite(
    val inviteId: String,
    val secret: String,
    val wrapSecret: String?,
    val scope: String?,
    val issuer: String?
)
