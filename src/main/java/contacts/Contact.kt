/*
 * Immutable record of one contact, with a helper that picks its display name.
 */
package contacts

data class Contact(
        val contactUserId: String,
        val displayName: String,
        val nickname: String?,
        val revision: Long,
        val presence: Presence,
        val lastSeenBucket: String?
) {

    fun getEffectiveName(): String {
        // A nickname that is null, empty or whitespace-only falls back to displayName.
        return if (!nickname.isNullOrBlank()) nickname else displayName
    }
}
