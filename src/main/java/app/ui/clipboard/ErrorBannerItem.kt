package app.ui.clipboard

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Stateless singleton row that spans the full width and takes the error container colour from the
 * current theme.
 */
object ErrorBannerItem : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(data: LazyItemScope) {
        androidx.compose.material3.Surface(
            modifier = Modifier.fillMaxWidth(),
            color = androidx.compose.material3.MaterialTheme.colorScheme.errorContainer,
            content = ClipboardScreenComposables.errorBannerContent
        )
    }
}
