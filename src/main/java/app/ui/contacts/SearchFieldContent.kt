/*
 * Draws a single-line outlined search box that keeps no text of its own. It shows query and sends
 * every edit to onQueryChange, so its content changes only when the caller passes the new query
 * back.
 */
package app.ui.contacts

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Stateless search-text field. Layout:
 *
 * ```
 * +-----------------------------------------+
 * | OutlinedTextField (label                |
 * | "Search contacts")                      |
 * +-----------------------------------------+
 * ```
 */
@Composable
internal fun LazyItemScope.SearchField(
    query: String,
    onQueryChange: (String) -> Unit,
) {
    // UI tests can find the field by the contacts-search test tag, so renaming the tag breaks
    // those lookups.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("contacts-search"),
        label = { Text("Search contacts", style = MaterialTheme.typography.bodyMedium) },
        leadingIcon = {
            Text(
                text = "🔍",
                style = MaterialTheme.typography.bodyMedium,
            )
        },
        singleLine = true,
    )
}
