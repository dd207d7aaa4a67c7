/*
 * Builds the body of the device-name dialog: a hint line above a single-line outlined text field
 * bound to the draft name in uiState. Edits go through a remembered ImportActionRef built from
 * viewModel, and the field is disabled while deviceNameLoading is true. Supporting text comes from
 * DialogTextLambda, which receives email, deviceName and uiState. The field takes the error look
 * whenever the state holds a device-name error or email is non-null.
 */
package app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.foldpair.app.R
import com.pritabex.app.data.repository.ImportActionRef
import kotlin.reflect.KFunction
import widgets.DialogTextLambda

class DeviceNameDialogBody(
    val viewModel: SettingsViewModel,
    val email: String?,
    val uiState: State<SettingsUiState>,
    val deviceName: String
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(content: ColumnScope, composer: Composer, changed: Int) {
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -557365283,
                changed,
                -1,
                "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous> (SettingsScreen.kt:1278)"
            )
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(stringResource(R.string.settings_device_name_hint))
            // Reading uiState.value here makes this body recompose whenever the draft changes, so
            // the field always shows the view model's current draft.
            val deviceNameDraft = uiState.value.deviceNameDraft
            composer.startReplaceGroup(1377386141)
            // The text-change handler is cached in a replace group keyed on viewModel. It is
            // rebuilt only on first composition or when a different viewModel instance arrives, so
            // the recomposition after each keystroke reuses the same reference.
            val invalid = composer.changedInstance(viewModel)
            var value = composer.rememberedValue()
            if (invalid || value === Composer.Companion.Empty) {
                value = ImportActionRef(viewModel, 28)
                composer.updateRememberedValue(value)
            }
            // The remembered value comes back untyped, so it is cast to KFunction here and then to
            // a String callback when handed to the field.
            val onDeviceNameChange = value as KFunction<*>
            composer.endReplaceGroup()
            OutlinedTextField(
                value = deviceNameDraft,
                onValueChange = onDeviceNameChange as (String) -> Unit,
                modifier = Modifier.fillMaxWidth(),
                enabled = !uiState.value.deviceNameLoading,
                label = SettingsComposables.settingsContent008,
                supportingText = rememberComposableLambda(
                    -208995910,
                    true,
                    DialogTextLambda(email, deviceName, uiState, 3)
                ) as @Composable () -> Unit,
                isError = (uiState.value.deviceNameError != null || email != null),
                singleLine = true
            )
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
