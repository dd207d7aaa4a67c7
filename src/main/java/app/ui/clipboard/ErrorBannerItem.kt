package app.ui.clipboard

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.foldpair.app.R

/**
 * Stateless singleton row that spans the full width and takes the error container colour from the
 * current theme.
 */
object ErrorBannerItem : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(data: LazyItemScope) {
        androidx.compose.material3.Surface(
            modifier = Modifier.fillMaxWidth(),
            color = androidx.compose.material3.MaterialTheme.colorScheme.errorContainer,
            content = { ClipboardSyncPausedText() }
        )
    }
}

/** The sync-paused label: 16dp horizontal and 8dp vertical padding, onErrorContainer colour, labelMedium. */
@Composable
private fun ClipboardSyncPausedText() {
    Text(
        stringResource(R.string.clipboard_sync_paused),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onErrorContainer,
        style = MaterialTheme.typography.labelMedium,
    )
}
