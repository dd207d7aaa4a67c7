/*
 * Draws one clipboard restore state as a full-width row in a lazy list, choosing the surface color
 * by whether the state is Locked and handing the icon and text to RecentClipboardStatus.
 */
package app.ui.clipboard

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.theme.LocalExtendedColors

internal class ClipboardStateItem(private val state: ClipboardRestoreState) {
    @Composable
    fun LazyItemScope.Content() {
        // This is null for every state other than Locked, and that one value picks both the color
        // and the icon.
        val item = state as? Locked
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = if (item != null) LocalExtendedColors.current.cardSurface
            else MaterialTheme.colorScheme.surfaceVariant
        ) {
            RecentClipboardStatus(
                item = item,
                restoreState = state
            ).Content()
        }
    }
}
