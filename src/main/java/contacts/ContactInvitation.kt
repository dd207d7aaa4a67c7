/*
 * Immutable record of one contact invitation: direction, status, optional counterpart and optional
 * expiry.
 */
package contacts

data class ContactInvitation(
        val id: String,
        val direction: ContactDirection,
        val status: String,
        val counterpartUserId: String?,
        val counterpartDisplayName: String?,
        val createdAtUtc: String,
        val expiresAtUtc: String?
)
