/*
 * Draws one incoming file as a row with a main icon button and an options button that opens a
 * dropdown menu. The main button opens a file that is already downloaded and asks to keep it
 * offline otherwise. The menu's expanded flag is kept in remembered state and is shared with
 * InboxFileMenuContent, so both the dismiss callback and a picked menu item can close the menu.
 */
package app.ui.files

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import com.pritabex.app.data.db.CachedFile

/**
 * Calling the instance inside a composition draws the row. The four callbacks run only from click
 * handlers, and rename and delete are reached only through the menu.
 */
class InboxFileItemContent(
    val file: CachedFile,
    val onOpenClick: () -> Unit,
    val onKeepOfflineClick: () -> Unit,
    val onRenameClick: () -> Unit,
    val onDeleteClick: () -> Unit
) {
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    operator fun invoke() {
        // The MutableState object is kept, not just the delegated var, so it can be handed to the
        // menu content. Remembering it keeps the menu open across recompositions.
        val menuState = remember { mutableStateOf(false) }
        var menuOpen by menuState
        // With a null original name and relativePath "a/b.pdf", the label is "a/b.pdf". With both
        // null, it is "file". The label feeds the icon and the options button's content
        // description.
        val displayName = file.originalFileName ?: file.relativePath ?: "file"

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The test tag changes together with the click action, so tests can tell which action
            // is wired.
            IconButton(
                onClick = if (file.isDownloaded) onOpenClick else onKeepOfflineClick,
                modifier = Modifier.testTag(if (file.isDownloaded) "files_incoming_open" else "files_incoming_keep_offline")
            ) {
                rememberComposableLambda(-1678290416, true, InboxFileIcon(file, displayName))(currentComposer, 0)
            }
            // The Box wraps the options button so the dropdown is laid out against it.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(
                    onClick = { menuOpen = true },
                    modifier = Modifier.testTag("files_incoming_options")
                ) {
                    Icon(Icons.Default.MoreVert, contentDescription = displayName)
                }
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                    // The menu is shown in a popup, so its test tags are exposed separately
                    modifier = Modifier.semantics { testTagsAsResourceId = true }
                ) {
                    // The menu state is passed so a picked menu item can also collapse the menu.
                    InboxFileMenuContent(onRenameClick, onDeleteClick, menuState)
                }
            }
        }
    }
}
