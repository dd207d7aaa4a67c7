/*
 * Emits the overflow menu entries for a saved clip inside a column-scoped menu. Protected clips
 * get one extra entry ahead of rename, favorite and delete. Every entry closes the menu through
 * the shared menuExpanded state before it runs its callback.
 */
package app.ui.savedclips

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.pritabex.app.data.db.SavedClip

@Composable
internal fun ColumnScope.SavedClipMenuItems(
    clip: SavedClip,
    revealedBody: String?,
    onUnprotect: () -> Unit,
    onProtect: () -> Unit,
    onRename: () -> Unit,
    onToggleFavorite: () -> Unit,
    onDelete: () -> Unit,
    menuExpanded: MutableState<Boolean>
) {
    if (clip.isProtected) {
        // A null revealedBody means the protected body is still hidden, so the entry offered is
        // unprotect. Once the body is revealed, it becomes protect.
        if (revealedBody == null) {
            androidx.compose.material3.DropdownMenuItem(
                text = { UnprotectMenuLabel() },
                onClick = {
                    menuExpanded.value = false
                    onUnprotect()
                }
            )
        } else {
            androidx.compose.material3.DropdownMenuItem(
                text = { ProtectMenuLabel() },
                onClick = {
                    menuExpanded.value = false
                    onProtect()
                }
            )
        }
    }
    // These three entries appear for every clip, giving three items for unprotected clips and four
    // for protected ones.
    androidx.compose.material3.DropdownMenuItem(
        text = { RenameMenuLabel() },
        onClick = {
            menuExpanded.value = false
            onRename()
        }
    )
    androidx.compose.material3.DropdownMenuItem(
        text = { FavoriteBuilder(clip) },
        onClick = {
            menuExpanded.value = false
            onToggleFavorite()
        }
    )
    androidx.compose.material3.DropdownMenuItem(
        text = { DeleteMenuLabel() },
        onClick = {
            menuExpanded.value = false
            onDelete()
        }
    )
}
