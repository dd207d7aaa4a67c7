/*
 * Renders two settings rows in a column, separated by a divider: a share-presence row and a
 * saved-contacts row. Both rows get the same state holder and view model. Each row's trailing slot
 * holds the interactive control. The share-presence switch is built from
 * SharePresenceSwitchContent and invoked with the current composer. The saved-contacts slot is a
 * direct composable call.
 */
package app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.foldpair.app.R
import app.ui.components.PritaBexRowDivider

@Composable
fun ColumnScope.SettingsSectionContent2(
    state: State<SettingsUiState>,
    viewModel: SettingsViewModel,
) {
    // The testTag lets UI tests find the share-presence row. The icon has no content description
    // because the headline text already names the row.
    ListItem(
        headlineContent = {
            Text(stringResource(R.string.settings_share_presence))
        },
        modifier = Modifier.testTag("settings_share_presence"),
        supportingContent = {
            Text(stringResource(R.string.settings_share_presence_subtitle))
        },
        leadingContent = {
            Icon(
                imageVector = Icons.Filled.Shield,
                contentDescription = null,
            )
        },
        trailingContent = {
            SharePresenceSwitchContent(state, viewModel).invoke(currentComposer, 0)
        },
    )
    PritaBexRowDivider()
    // This row has no test tag. Its trailing content gets the view model and state by name, in the
    // opposite order from the first row.
    ListItem(
        headlineContent = {
            Text(stringResource(R.string.settings_saved_contacts))
        },
        supportingContent = {
            Text(stringResource(R.string.settings_saved_contacts_caption))
        },
        leadingContent = {
            Icon(
                imageVector = Icons.Filled.History,
                contentDescription = null,
            )
        },
        trailingContent = {
            SavedContactsTrailingContent(
                viewModel = viewModel,
                uiState = state,
            )
        },
    )
}
