/*
 * Shows the account section's title in the primary color, inset 20dp at the sides and 12dp above.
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

/**
 * As a LazyItemScope extension, it can only be called from inside an item block of a lazy list.
 */
@Composable
internal fun LazyItemScope.AccountHeaderItem() {
    Text(
        text = stringResource(R.string.settings_section_account),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 12.dp),
    )
}
