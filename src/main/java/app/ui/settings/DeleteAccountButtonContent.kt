/*
 * Supplies the inner content of the delete-account confirm button. It reads deleteLoading from the
 * shared settings UI state to choose between a small progress spinner and the localized button
 * label.
 */
package app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.foldpair.app.R

/**
 * Content for the delete account confirm button: a spinner while deleting, otherwise the button label.
 */
@Composable
fun RowScope.DeleteAccountButtonContent(uiState: State<SettingsUiState>) {
    // Reading uiState.value here makes this content recompose on state changes, so the spinner
    // turns back into the label once deleteLoading is false.
    val state = uiState.value
    if (state.deleteLoading) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Text(stringResource(R.string.settings_delete_account_button))
    }
}
