// contactItems of app.ui.contacts.ComposeLambda.kt, which nothing in the app calls (the contacts screen lists its rows itself); kept as it stands, out of the build.
package app.ui.contacts

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import app.clipboard2.ActionCallback
import contacts.Contact

/** One row per contact; the row with [selectedId] is shown as selected. */
internal fun LazyListScope.contactItems(
    contacts: List<Contact>,
    uiState: ContactsUiState,
    selectedId: String?,
    onContactClick: (Contact) -> Unit,
) {
    items(contacts) { contact ->
        val selectionMode = uiState.selectionMode
        val selected = contact.contactUserId == selectedId
        // Keyed on the callback and the contact, so the same ActionCallback is kept across
        // recompositions until one of them changes.
        val onClick = remember(onContactClick, contact) { ActionCallback(3, onContactClick, contact) }
        ContactRow(contact, selectionMode, selected, onClick)
    }
}

