package app.ui.clipboard

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier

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
            content = clipboardSyncPausedLabel,
        )
    }
}

// The sync-paused label: the first commit's singleton body of ClipboardScreen.kt (lambda-7).
private val clipboardSyncPausedLabel = composableLambdaInstance(515512396, false, ClipboardSyncPausedLabel.instance) as @Composable () -> Unit
