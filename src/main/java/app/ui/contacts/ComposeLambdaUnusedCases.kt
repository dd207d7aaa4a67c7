// contactItems of ComposeLambda, which nothing calls, moved here verbatim; out of the build.
package app.ui.contacts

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

