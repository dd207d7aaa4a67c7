/*
 * Builds a lazy-list item that draws the plan details inside a horizontally padded section card,
 * forwarding the settings state, view model and expansion flag unchanged to PlanDetailsContent.
 */
package app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import app.ui.components.PritaBexSectionCard
import app.ui.theme.Dimens

/**
 * List item that wraps the plan details block in a [PritaBexSectionCard].
 */
fun PlanDetailsLambda(
    planState: State<SettingsUiState>,
    viewModel: SettingsViewModel,
    expanded: MutableState<Boolean>
): @Composable LazyItemScope.() -> Unit = {
    PritaBexSectionCard(Modifier.padding(horizontal = Dimens.horizontalPadding)) {
        // Passing the MutableState itself, not its current value, lets PlanDetailsContent both
        // read and set the expansion flag.
        PlanDetailsContent(planState, viewModel, expanded)
    }
}
