/*
 * Renders one lazy-list item as a padded section card whose body SectionCardContent fills from the
 * same state and view model.
 */
package app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import app.ui.components.PritaBexSectionCard
import app.ui.theme.Dimens

class ItemContentLambda(
    private val statusState: State<SettingsUiState>,
    private val viewModel: SettingsViewModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val cardModifier = Modifier.padding(horizontal = Dimens.spacingSmall)
        // Building a new SectionCardContent on each composition costs little, because it keeps
        // only these two references.
        PritaBexSectionCard(modifier = cardModifier, content = { SectionCardContent(statusState, viewModel)(this) })
    }
}
