/*
 * Function object that renders an InboxFileItem for one file, binding each click to its callback
 * with that file. Opening calls onShare, and keep-offline calls onFavorite.
 */
package app.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pritabex.app.data.db.CachedFile

class SwipeDismissLambda(
    private val onShare: ((CachedFile) -> Unit)?,
    private val file: CachedFile,
    private val onDelete: (CachedFile) -> Unit,
    private val onRename: (CachedFile) -> Unit,
    private val onMove: (CachedFile) -> Unit,
    private val onFavorite: (CachedFile) -> Unit,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The open click does nothing when onShare is null.
        InboxFileItem(
            file = file,
            onOpenClick = { onShare?.invoke(file) },
            onKeepOfflineClick = { onFavorite(file) },
            onRenameClick = { onRename(file) },
            onDeleteClick = { onDelete(file) },
        )
    }
}
