/*
 * Removes hidden entries from one of three input shapes chosen by kind: 0 a contact list, 1 a list
 * of share links matched by id, anything else a contacts UI state.
 */
package app.ui.files

import com.pritabex.app.data.model.ShareLinkSummary
import com.pritabex.app.data.repository.excludeHiddenContacts
import app.ui.contacts.ActionFailedState
import app.ui.contacts.ContactUndoKey
import app.ui.contacts.ContactsUiState
import app.ui.contacts.ContentState
import app.ui.contacts.excludeContacts

public class HiddenIdsFilter(private val kind: Int) {
    @Suppress("UNCHECKED_CAST")
    public suspend operator fun invoke(item: Any, hiddenIds: Any): Any = when (kind) {
        0 -> (item as List<*>).excludeHiddenContacts(hiddenIds as Set<*>)
        1 -> {
            val links = item as List<ShareLinkSummary>
            val ids = hiddenIds as Set<*>
            // An empty hidden set returns the same list without filtering.
            if (ids.isEmpty().not()) {
                links.filter { !ids.contains(it.id) }
            } else {
                links
            }
        }
        else -> {
            val _contacts: ContactsUiState = item as ContactsUiState
            // Hidden keys collapse to their contactUserId strings; duplicate ids end up once in
            // the set.
            val _ids: Set<String> = (hiddenIds as Set<ContactUndoKey>).mapTo(HashSet()) { it.contactUserId }
            if (_ids.isEmpty().not()) {
                val it: ContactsUiState = when (_contacts) {
                    is ContentState -> {
                        _contacts.copy(snapshot = _contacts.snapshot.excludeContacts(_ids))
                    }

                    is ActionFailedState -> {
                        // Keeps the failure and retryToken, filtering only previousContent.
                        ActionFailedState(_contacts.previousContent.excludeContacts(_ids), _contacts.failure, _contacts.retryToken)
                    }

                    else -> {
                        // Any other state passes through unchanged.
                        _contacts
                    }
                }
                it
            } else {
                _contacts
            }
        }
    }
}
