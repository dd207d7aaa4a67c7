/*
 * Builds a settings column of ten rows separated by nine dividers: a notification status row, a
 * switch row, six notification channel rows, and two rows whose trailing controls receive the
 * SettingsViewModel. The object is invoked as a composable with an explicit composer and changed
 * flags, and it skips its whole group when allowed. Captured state is read during the call, so
 * changes to the notification flag or the refresh counter recompose the section. switchChecked is
 * a plain Boolean fixed at construction. Trace events bracket the body only when tracing is in
 * progress.
 */
package app.ui.contacts

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.components.PritaBexComponents
import app.ui.devices.StatusLambda
import app.ui.settings.SettingsComposables
import app.ui.settings.SettingsContentLambda
import app.ui.settings.SettingsToggleContent
import app.ui.settings.SettingsSwitchLambda
import app.ui.settings.SettingsViewModel
import app.ui.settings.notificationChannelRow
import app.ui.settings.notificationsEnabled
import com.foldpair.app.R
import kotlin.Unit
import kotlin.jvm.functions.Function3

/**
 * notificationsState feeds the status row, every channel row and the last toggle; refreshCounter
 * is only read and passed on to each channel row.
 */
internal class SettingsSectionContent(
    private val context: Context,
    private val notificationsState: MutableState<Boolean>,
    private val switchChecked: Boolean,
    private val refreshCounter: MutableIntState,
    private val viewModel: SettingsViewModel,
    private val settingsState: State<Settings>
) : Function3<ColumnScope, Composer, Int, Unit> {

    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int): Unit {
        // When changed masked by 17 equals 16 and the composer is skipping, no row is composed for
        // this pass.
        if ((changed.and(17)) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // The trace key and label are fixed, and only changed varies between calls.
                traceEventStart(
                    -1079861025,
                    changed,
                    -1,
                    "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1709)"
                )
            }
            // Headline and leading slots are shared constants from SettingsComposables. Supporting
            // and trailing slots are built on each call under distinct rememberComposableLambda
            // keys, so each slot keeps one lambda object across recompositions and gets the new
            // block with current captures.
            ListItem(
                headlineContent = SettingsComposables.settingsContent033,
                modifier = null,
                overlineContent = null,
                supportingContent = rememberComposableLambda(
                    key = 112177182,
                    tracked = true,
                    block = ActionLambda2(notificationsState, 9),
                    composer,
                    54
                ),
                leadingContent = SettingsComposables.settingsContent034,
                trailingContent = rememberComposableLambda(
                    key = -527792036,
                    tracked = true,
                    block = StatusLambda(8, context, notificationsState),
                    composer,
                    54
                ),
                colors = null,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                composer,
                224262,
                454
            )
            // Dividers go only between rows, with none before the first or after the last, so
            // adding a row means adding one divider beside it.
            PritaBexComponents.sectionDivider(null, composer, 0)
            // This row's switch is built from switchChecked, so its state changes only when a new
            // instance is created with a different value.
            ListItem(
                headlineContent = SettingsComposables.settingsContent035,
                modifier = null,
                overlineContent = null,
                supportingContent = rememberComposableLambda(
                    key = 1287158663,
                    tracked = true,
                    block = SettingsSwitchLambda(switchChecked, 1),
                    composer,
                    54
                ),
                leadingContent = SettingsComposables.settingsContent036,
                trailingContent = null,
                colors = null,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                composer,
                27654,
                486
            )
            PritaBexComponents.sectionDivider(null, composer, 0)
            // The incoming row passes notificationsEnabled(notificationsState) as its enabled
            // value, while the five rows below pass notificationsState.value directly.
            notificationChannelRow(
                stringResource(R.string.settings_ch_incoming, composer, 0),
                "new_files",
                context,
                notificationsEnabled(notificationsState),
                refreshCounter.intValue,
                composer,
                48
            )
            PritaBexComponents.sectionDivider(null, composer, 0)
            // Each channel row pairs a resource label with a literal id and receives
            // refreshCounter.intValue; raising the counter recomposes this section and hands every
            // row the new number.
            notificationChannelRow(
                stringResource(R.string.settings_ch_clipboard, composer, 0),
                "clipboard",
                context,
                notificationsState.value,
                refreshCounter.intValue,
                composer,
                48
            )
            PritaBexComponents.sectionDivider(null, composer, 0)
            notificationChannelRow(
                stringResource(R.string.settings_ch_progress, composer, 0),
                "transfers",
                context,
                notificationsState.value,
                refreshCounter.intValue,
                composer,
                48
            )
            PritaBexComponents.sectionDivider(null, composer, 0)
            notificationChannelRow(
                stringResource(R.string.settings_ch_paused, composer, 0),
                "transfer_paused",
                context,
                notificationsState.value,
                refreshCounter.intValue,
                composer,
                48
            )
            PritaBexComponents.sectionDivider(null, composer, 0)
            notificationChannelRow(
                stringResource(R.string.settings_ch_problems, composer, 0),
                "transfer_problems",
                context,
                notificationsState.value,
                refreshCounter.intValue,
                composer,
                48
            )
            PritaBexComponents.sectionDivider(null, composer, 0)
            notificationChannelRow(
                stringResource(R.string.settings_ch_security, composer, 0),
                "devices",
                context,
                notificationsState.value,
                refreshCounter.intValue,
                composer,
                48
            )
            PritaBexComponents.sectionDivider(null, composer, 0)
            // Its trailing slot receives viewModel and settingsState; this row is the first of the
            // two that pass the view model on.
            ListItem(
                headlineContent = SettingsComposables.settingsContent037,
                modifier = null,
                overlineContent = null,
                supportingContent = SettingsComposables.settingsContent038,
                leadingContent = SettingsComposables.settingsContent039,
                trailingContent = rememberComposableLambda(
                    key = 36944548,
                    tracked = true,
                    block = SettingsContentLambda(viewModel, settingsState, 10),
                    composer,
                    54
                ),
                colors = null,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                composer,
                224262,
                454
            )
            PritaBexComponents.sectionDivider(null, composer, 0)
            // Unlike the row above, this toggle also receives notificationsState, so it depends on
            // the notification flag as well as on settings.
            ListItem(
                headlineContent = SettingsComposables.settingsContent040,
                modifier = null,
                overlineContent = null,
                supportingContent = SettingsComposables.settingsContent041,
                leadingContent = SettingsComposables.settingsContent042,
                trailingContent = rememberComposableLambda(
                    key = -383174397,
                    tracked = true,
                    block = SettingsToggleContent(viewModel, settingsState, notificationsState),
                    composer,
                    54
                ),
                colors = null,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                composer,
                224262,
                454
            )
            // Closes the trace event opened at the top when tracing is in progress.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
