/*
 * Renders a lazy-list row that is shown while an image is being prepared. The row is a full-width
 * progress bar above a padded label. It is an extension on LazyItemScope, so it is called from
 * inside a lazy list item.
 */
package app.ui.clipboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.foldpair.app.R

internal object PreparingImageItem {
    @Composable
    fun LazyItemScope.invoke() {
        Column {
            // No progress value is passed, so the bar runs as an indeterminate animation.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Text(
                stringResource(R.string.clipboard_preparing_image),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }

}
