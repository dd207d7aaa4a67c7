/*
 * Renders the trailing part of one shared-folder browse row. A directory gets a chevron, an entry
 * that is loading gets a small spinner, and any other entry gets an overflow button that opens a
 * drop-down of file actions. The caller owns the menu's open state and the three action callbacks.
 * This code only flips that state and forwards clicks, so all real work happens in the caller.
 */
package app.ui.sharedfolder

import android.os.Build
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pritabex.app.data.model.BrowseEntry

/**
 * Keeps one row's entry, loading flag and callbacks. menuExpanded is read and written here but
 * held by the caller, so the caller decides how long the open/closed state lasts and can close the
 * menu from outside.
 */
internal class EntryRowContent(
    private val entry: BrowseEntry,
    private val loading: Boolean,
    private val menuExpanded: MutableState<Boolean>,
    private val onPrimaryAction: () -> Unit,
    private val onSecondaryAction: () -> Unit,
    private val onTertiaryAction: () -> Unit,
) {
    @Composable
    fun Content() {
        // Branch order matters: isDirectory is tested first, so a directory row shows the chevron
        // and never the spinner even when loading is true. Only non-directory, non-loading entries
        // get a menu.
        when {
            entry.isDirectory ->
                Icon(
                    Icons.Default.ChevronRight,
                    contentDescription = null,
                )
            loading ->
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                )
            else ->
                Box {
                    // Tapping the button only sets the shared state to true. The DropdownMenu
                    // below reads that same state to decide whether it is shown.
                    IconButton(onClick = { menuExpanded.value = true }) {
                        sharedFolderMoreIcon(currentComposer, 0)
                    }
                    // Dismissing by tapping outside or pressing back resets the shared state, so
                    // the next tap on the button can open the menu again.
                    DropdownMenu(
                        expanded = menuExpanded.value,
                        onDismissRequest = { menuExpanded.value = false },
                    ) {
                        // Each item sets the state to false before running its callback, so the
                        // menu is already closed even if the callback starts long work or throws.
                        DropdownMenuItem(
                            text = { Text("Open (temporary cache)") },
                            onClick = {
                                menuExpanded.value = false
                                onPrimaryAction()
                            },
                            leadingIcon = { Icon(Icons.Default.OpenInNew, contentDescription = null) },
                        )
                        DropdownMenuItem(
                            text = { Text("Export out of MyTBKeeper") },
                            onClick = {
                                menuExpanded.value = false
                                onSecondaryAction()
                            },
                            leadingIcon = { Icon(Icons.Default.Download, contentDescription = null) },
                        )
                        // Build.VERSION_CODES.Q is API 29. On older devices the menu has only the
                        // first two items and onTertiaryAction is never reachable from this row.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            DropdownMenuItem(
                                text = { Text(BrowsePublicWarningDialog.ACTION_LABEL) },
                                onClick = {
                                    menuExpanded.value = false
                                    onTertiaryAction()
                                },
                                leadingIcon = { Icon(Icons.Default.DeleteForever, contentDescription = null) },
                            )
                        }
                    }
                }
        }
    }
}

/** The row action that saves a file into the public Downloads collection (Android 10 and up). */
internal object BrowsePublicWarningDialog {
    /**
     * The label is a compile-time constant, so every place that shows this action shows the same
     * text.
     */
    const val ACTION_LABEL = "Save to Downloads"
}
