/*
 * A ContactFailure variant that wraps one InviteErrorCode value.
 */
package contacts

data class Invite(val problem: InviteErrorCode) : ContactFailure
