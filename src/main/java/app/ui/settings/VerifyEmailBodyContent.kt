/*
 * Renders the email-entry body for the delete flow: a prompt, a single-line email field bound to
 * deleteEmail, and deleteError when it is set. Each keystroke goes to
 * SettingsViewModel.setDeleteEmail, and the field only shows the deleteEmail held in the next
 * state.
 */
package app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
 * As an extension on ColumnScope it can only be called inside a Column. It reads uiState.value
 * during composition, so it recomposes when that State changes.
 */
@Composable
internal fun ColumnScope.VerifyEmailBodyContent(
    uiState: State<SettingsUiState>,
    viewModel: SettingsViewModel,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.settings_verify_email_body))
        OutlinedTextField(
            value = uiState.value.deleteEmail,
            onValueChange = { viewModel.setDeleteEmail(it) },
            modifier = Modifier.Companion.fillMaxWidth(),
            label = { Text(stringResource(R.string.settings_verify_email_label)) },
            isError = uiState.value.deleteError != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Companion.Email),
            singleLine = true,
        )
        // Uses the same null check as isError, so the error outline and the message appear
        // together.
        uiState.value.deleteError?.let { error ->
            Text(
                error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
