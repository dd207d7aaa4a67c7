package app.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pritabex.app.data.db.CachedFile

/**
 * Binds this file into each callback, so the item receives handlers that take no arguments.
 */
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
        InboxFileItem(
            file = file,
            onRename = { onRename(file) },
            onMove = { onMove(file) },
            onDelete = { onDelete(file) },
            onFavorite = { onFavorite(file) },
            onShare = onShare?.let { share -> { share(file) } },
        )
    }
}
