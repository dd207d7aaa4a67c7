/*
 * Shows the delete-account verification step: a line naming the email the code was sent to, a
 * single-line text field bound to state.deleteCode, and the current delete error if there is one.
 * Each keystroke goes to viewModel.setDeleteCode. The field shows new text only after that updates
 * the state and this composable reads it again.
 */
package app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.foldpair.app.R

/**
 * Content for verification code step: "Code sent to..." + OutlinedTextField and optional error.
 */
@Composable
fun VerificationCodeContent(
    uiState: State<SettingsUiState>,
    viewModel: SettingsViewModel,
) {
    val state = uiState.value
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.settings_code_sent_to, state.deleteEmail))
        // KeyboardType.Number only asks for a numeric keyboard and does not filter the characters
        // that are entered.
        OutlinedTextField(
            value = state.deleteCode,
            onValueChange = viewModel::setDeleteCode,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.settings_code_field_hint)) },
            isError = state.deleteError != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        // When deleteError is null, no message appears. The same null check drives the field's
        // isError highlight, so the two always match.
        state.deleteError?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
