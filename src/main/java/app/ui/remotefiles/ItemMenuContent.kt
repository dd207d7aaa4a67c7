/*
 * Draws the trailing more-options button of a file row. On a selected row, a tap goes straight to
 * the caller's onMoreClick. On any other row, a tap opens a dropdown driven by the caller-owned
 * menuExpanded flag, and SwitchingComposeLambda fills the dropdown's content.
 */
package app.ui.remotefiles

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.pritabex.app.data.model.BrowseEntry
import app.ui.clipboard.SwitchingComposeLambda

@Composable
internal fun ItemMenuContent(
    isSelected: Boolean,
    onMoreClick: () -> Unit,
    menuExpanded: MutableState<Boolean>,
    onRename: (BrowseEntry) -> Unit,
    entry: BrowseEntry,
    onDelete: (BrowseEntry) -> Unit,
    onShare: (BrowseEntry) -> Unit,
) {
    // On this path no dropdown is drawn, and menuExpanded is neither read nor written.
    if (isSelected) {
        IconButton(
            onClick = onMoreClick,
            content = {
                Icon(
                    imageVector = Icons.Default.MoreVert,
                    contentDescription = null,
                )
            }
        )
    } else {
        // The Box groups the button with DropdownMenu so the menu opens anchored to this button.
        Box(modifier = Modifier) {
            IconButton(
                onClick = { menuExpanded.value = true },
                content = {
                    Icon(
                        imageVector = Icons.Default.MoreVert,
                        contentDescription = null,
                    )
                }
            )
            // Dismissing resets the flag. menuExpanded is also passed to SwitchingComposeLambda
            // along with the entry and callbacks.
            DropdownMenu(
                expanded = menuExpanded.value,
                onDismissRequest = { menuExpanded.value = false },
                content = {
                    SwitchingComposeLambda(onRename, entry, onDelete, onShare, menuExpanded, 1)
                }
            )
        }
    }
}
