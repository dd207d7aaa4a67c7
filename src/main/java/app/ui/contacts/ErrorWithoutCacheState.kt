/*
 * Contacts UI state for a failure when no cached snapshot exists to show.
 */
package app.ui.contacts

import contacts.ContactFailure

internal data class ErrorWithoutCacheState(
    val failure: ContactFailure
) : ContactsUiState {
    override fun toString(): String = "ErrorWithoutCache(failure=$failure)"
}
