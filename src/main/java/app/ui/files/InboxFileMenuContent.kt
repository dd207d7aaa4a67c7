/*
 * Supplies the two entries of an incoming file's dropdown menu, Open and Save as. Each click first
 * collapses the menu through the shared expandedState and then runs its own callback.
 */
package app.ui.files

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.foldpair.app.R

@Composable
internal fun ColumnScope.InboxFileMenuContent(
    onOpen: () -> Unit,
    onSaveAs: () -> Unit,
    expandedState: MutableState<Boolean>,
) {
    // The lambda is remembered with onOpen as its key, so it is rebuilt only when that callback
    // changes.
    val openClick = remember(onOpen) {
        {
            // Collapsing the menu before calling onOpen means it closes even if onOpen throws.
            expandedState.value = false
            onOpen()
        }
    }
    DropdownMenuItem(
        text = { Text(stringResource(R.string.files_open)) },
        onClick = openClick,
        leadingIcon = { Icon(Icons.Default.FileOpen, contentDescription = null) },
    )
    val saveAsClick = remember(onSaveAs) {
        {
            expandedState.value = false
            onSaveAs()
        }
    }
    DropdownMenuItem(
        text = { Text(stringResource(R.string.files_save_as)) },
        onClick = saveAsClick,
        modifier = Modifier.testTag("files_incoming_save_as"),
        leadingIcon = { Icon(Icons.Default.SaveAlt, contentDescription = null) },
    )
}
