package contacts

/**
 * What the relay lets this account do with its contacts.
 */
data class AllowedActions(
        val canCreateInvitation: Boolean,
        val canRemoveContact: Boolean,
        val canRenameContact: Boolean,
        val canShareFolder: Boolean
)
