/*
 * Holds the snapshot shown before an action failed, along with the failure and a retry token, as
 * one contacts UI state.
 */
package app.ui.contacts

import contacts.ContactFailure
import contacts.ContactsSnapshot

internal data class ActionFailedState(
    val previousContent: ContactsSnapshot,
    val failure: ContactFailure,
    val retryToken: Long
) : ContactsUiState {
    override fun toString(): String =
        "ActionFailed(previousContent=$previousContent, failure=$failure, retryToken=$retryToken)"
}
