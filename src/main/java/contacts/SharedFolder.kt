/*
 * Immutable record of a shared folder: role, owner flag, membership status, optional join time.
 */
package contacts

data class SharedFolder(
        val folderId: String,
        val displayName: String,
        val role: FolderRole,
        val membershipStatus: String,
        val isOwner: Boolean,
        val joinedAtUtc: String?
)
