/*
 * Contacts UI state with a snapshot to show and flags for a running refresh and for outdated data.
 */
package app.ui.contacts

import contacts.ContactsSnapshot

internal data class ContentState(
    val snapshot: ContactsSnapshot,
    val refreshing: Boolean,
    val stale: Boolean
) : ContactsUiState {
    override fun toString(): String =
        "Content(snapshot=$snapshot, refreshing=$refreshing, stale=$stale)"
}
