/*
 * Draws the localized notifications section heading as a lazy-list item, in the theme's primary
 * color with labelLarge typography.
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
fun LazyItemScope.NotificationsHeaderItem() {
    // There is no bottom padding, so the next list item sits directly under this label.
    Text(
        text = stringResource(R.string.settings_section_notifications),
        modifier = Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}
