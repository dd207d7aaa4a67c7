/*
 * Places the share-presence and saved-contacts section in a lazy list item, inside a section card
 * padded by Dimens.horizontalPadding. State and view model pass straight through to
 * SettingsSectionContent2.
 */
package app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import app.ui.components.PritaBexSectionCard
import app.ui.theme.Dimens

@Composable
fun LazyItemScope.SharePresenceItem(
    uiState: State<SettingsUiState>,
    viewModel: SettingsViewModel,
) {
    PritaBexSectionCard(modifier = Modifier.padding(horizontal = Dimens.horizontalPadding)) {
        SettingsSectionContent2(
            state = uiState,
            viewModel = viewModel,
        )
    }
}
