/*
 * Immutable bundle of contacts, blocked contacts, invitations, shared folders and allowed actions,
 * tagged with one revision and generation time.
 */
package contacts

data class ContactsSnapshot(
        val snapshotRevision: Long,
        val generatedAtUtc: String,
        val contacts: List<Contact>,
        val incomingInvitations: List<ContactInvitation>,
        val outgoingInvitations: List<ContactInvitation>,
        val sharedFolders: List<SharedFolder>,
        val allowedActions: AllowedActions,
        val blockedContacts: List<Contact>
) {

    /**
     * True only when all five lists are empty; allowedActions, snapshotRevision and generatedAtUtc
     * are not checked.
     */
    fun isEmpty(): Boolean {
        return contacts.isEmpty() &&
                blockedContacts.isEmpty() &&
                incomingInvitations.isEmpty() &&
                outgoingInvitations.isEmpty() &&
                sharedFolders.isEmpty()
    }
}
