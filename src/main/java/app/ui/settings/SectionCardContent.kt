/*
 * Builds the body of a settings section card. It stacks an information row, a row that opens
 * downloads, a delivery keep-alive switch and the background-delivery status row, with dividers
 * between them. The screen state is read through the delegated State, so each new SettingsUiState
 * recomposes the card. Taps and toggles go straight to view-model methods, which own every state
 * change.
 */
package app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.foldpair.app.R
import app.ui.components.PritaBexRowDivider
import java.text.DateFormat
import java.util.Date

/**
 * invoke takes the enclosing card's ColumnScope, so it can only be called from inside one.
 */
class SectionCardContent(
    private val statusState: State<SettingsUiState>,
    private val viewModel: SettingsViewModel,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Delegating through State records this read, so composition re-runs the function whenever
        // the view model publishes a new SettingsUiState.
        val ui by statusState
        // This is an information-only row: trailingContent is null and no modifier makes it
        // clickable.
        ListItem(
            headlineContent = {
                Text(
                    stringResource(R.string.settings_pritabex_mac_title),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            },
            supportingContent = {
                Text(
                    stringResource(R.string.settings_pritabex_mac_body),
                    style = MaterialTheme.typography.bodySmall,
                )
            },
            leadingContent = {
                Icon(
                    Icons.Default.Computer,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
            },
            trailingContent = null,
        )
        PritaBexRowDivider()
        // The whole row and its trailing arrow button both call openDownloadsOnGitHub, which gives
        // two tap targets for one action.
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_about_mac)) },
            modifier = Modifier.clickable(onClick = viewModel::openDownloadsOnGitHub),
            supportingContent = {
                Text(
                    stringResource(R.string.settings_about_mac_body),
                    style = MaterialTheme.typography.bodySmall,
                )
            },
            leadingContent = {
                Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null)
            },
            trailingContent = {
                IconButton(onClick = viewModel::openDownloadsOnGitHub) {
                    // As with the other decorative icons, contentDescription is null here, so
                    // screen readers use the row's text.
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                }
            },
        )
        PritaBexRowDivider()
        // The switch is controlled: checked is taken from ui, so a toggle only shows once the view
        // model writes the new value into the state.
        ListItem(
            headlineContent = {
                Text(
                    stringResource(R.string.settings_delivery_keepalive),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            },
            supportingContent = {
                Text(
                    stringResource(R.string.settings_delivery_keepalive_body),
                    style = MaterialTheme.typography.bodySmall,
                )
            },
            trailingContent = {
                Switch(
                    checked = ui.deliveryKeepAliveEnabled,
                    onCheckedChange = viewModel::setDeliveryKeepAliveEnabled,
                )
            },
            leadingContent = {
                Icon(
                    Icons.Default.BatteryChargingFull,
                    contentDescription = stringResource(R.string.a11y_settings_background_delivery),
                    tint = MaterialTheme.colorScheme.primary,
                )
            },
        )
        PritaBexRowDivider()

        // The status row gets the ui value already read above rather than the State, so within one
        // composition it sees the same values as the rows before it.
        BackgroundDeliveryStatusRow(ui, viewModel)
    }
}
