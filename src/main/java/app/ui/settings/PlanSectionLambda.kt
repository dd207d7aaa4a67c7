/*
 * Builds a lazy-list item that places the settings section inside the same padded section card
 * used by the plan details item, handing it the state and view model as given.
 */
package app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import app.ui.components.PritaBexSectionCard
import app.ui.theme.Dimens

/**
 * List item that wraps [SettingsSectionContent] in a [PritaBexSectionCard].
 */
fun PlanSectionLambda(
    planState: State<SettingsUiState>,
    viewModel: SettingsViewModel
): @Composable LazyItemScope.() -> Unit = {
    PritaBexSectionCard(Modifier.padding(horizontal = Dimens.horizontalPadding)) {
        // The State is forwarded unread, so its value is only read inside SettingsSectionContent.
        SettingsSectionContent(planState, viewModel)
    }
}
