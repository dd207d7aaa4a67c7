/*
 * Draws the Support section heading as a lazy-list item: the localized label in the theme's
 * primary color and labelLarge style, with 20dp side padding and 12dp top padding.
 */
package app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.foldpair.app.R

@Composable
fun LazyItemScope.SupportSectionHeader() {
    // Zero bottom padding places the next row directly under the heading.
    Text(
        text = stringResource(R.string.settings_section_support),
        modifier = Modifier.Companion.padding(
            start = 20.dp,
            top = 12.dp,
            end = 20.dp,
            bottom = 0.dp
        ),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge
    )
}
