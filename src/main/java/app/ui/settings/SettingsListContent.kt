/*
 * Builds the settings screen's lazy list in a fixed order: account, device, plan, storage, history
 * retention, auto-delete, share presence, links, optional contact-key controls, then the footer.
 * The class is itself a LazyListScope function, so an instance can be passed to a lazy list as its
 * content. Constructor values are only forwarded: the device section gets the expansion flag,
 * enabled flag and counter, while plan details gets the export-format selection.
 */
package app.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import app.ui.components.PritaBexSectionCard
import app.ui.theme.Dimens

internal class SettingsListContent(
    private val viewModel: SettingsViewModel,
    private val uiState: State<SettingsUiState>,
    private val context: Context,
    private val expanded: MutableState<Boolean>,
    private val enabled: Boolean,
    private val counter: MutableIntState,
    private val selection: MutableState<ExportFormat?>,
    private val uriHandler: UriHandler,
) : (LazyListScope) -> Unit {
    /**
     * Items carry no keys, so each one is identified by its position in this sequence.
     */
    override fun invoke(scope: LazyListScope) {
        scope.item { AccountHeaderItem() }
        scope.item { AccountCardItem(viewModel, uiState) }
        scope.item { DeviceSectionHeader() }
        scope.item {
            DeviceSectionItem(
                context = context,
                expanded = expanded,
                enabled = enabled,
                counter = counter,
                viewModel = viewModel,
                uiState = uiState,
            )
        }
        scope.item { PlanSectionHeader() }
        scope.item { PlanSectionItem(uiState, viewModel) }
        scope.item { StorageHeaderItem() }
        scope.item { PlanDetailsItem(uiState = uiState, viewModel = viewModel, selection = selection) }
        scope.item { SettingSection() }
        scope.item {
            // History retention and auto-delete are wrapped in section cards inset by the screen's
            // horizontal padding.
            PritaBexSectionCard(Modifier.padding(horizontal = Dimens.screenHorizontalPadding)) {
                HistoryRetentionItem(viewModel)
            }
        }
        scope.item { AutoDeleteSectionHeader() }
        scope.item {
            PritaBexSectionCard(Modifier.padding(horizontal = Dimens.screenHorizontalPadding)) {
                AutoDeleteSettings(uiState, viewModel)
            }
        }
        scope.item { DebugLoggingSectionHeader() }
        scope.item { SharePresenceItem(uiState, viewModel) }
        scope.item { LinksSectionItem(uriHandler) }
        // This condition is read each time the content is built. The contact-key item sits just
        // before the footer, so showing or hiding it only shifts the footer's position.
        if (uiState.value.canResetContactKeys || uiState.value.contactKeysStatusMessage != null) {
            scope.item { SectionItemContent(uiState, viewModel) }
        }
        scope.item { SettingsFooter() }
    }
}
