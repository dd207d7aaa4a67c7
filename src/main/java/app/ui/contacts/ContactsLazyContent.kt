/*
 * Adds the contacts list to a lazy list: an optional header item, then the sections from
 * addContactSections. The query and filter values are read once and passed down as plain strings.
 * Changes come back through LostCheckboxToggler wrappers around the same MutableStates, with
 * selectors 1 and 2.
 */
package app.ui.contacts

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import contacts.ContactsSnapshot
import app.ui.components.LostCheckboxToggler

internal fun LazyListScope.ContactsLazyContent(
    contacts: ContactsSnapshot?,
    state: ContentState?,
    showSearch: Boolean,
    query: MutableState<String>,
    filter: MutableState<String>,
    onRemove: (String) -> Unit,
    onClick: (String) -> Unit,
    emptyContent: @Composable () -> Unit,
    header: (@Composable () -> Unit)?,
    onSelect: (String) -> Unit
) {
    if (header != null) {
        // The header gets a fixed key, so the list keeps it apart from the contact items.
        item(key = "contacts_header") { header() }
    }
    // Both values are read here and handed down as plain strings; the section code never sees the
    // MutableStates.
    val currentQuery = query.value
    val currentFilter = filter.value
    addContactSections(
        contacts = contacts,
        state = state,
        showSearch = showSearch,
        query = currentQuery,
        onQueryChange = LostCheckboxToggler(query, 1),
        selectedFilter = currentFilter,
        onFilterChange = LostCheckboxToggler(filter, 2),
        onSelect = onSelect,
        onClick = onClick,
        emptyContent = emptyContent,
        onRemove = onRemove
    )
}
