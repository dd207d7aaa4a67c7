/*
 * Picks the save button's content from uiState: while deviceNameLoading is true it shows an 18 dp
 * spinner in place of the localized save label.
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

@Composable
fun RowScope.SaveButtonLabel(uiState: State<SettingsUiState>) {
    // saveDeviceName sets deviceNameLoading before the rename request and clears it on both
    // success and failure.
    val actionLocked = uiState.value.deviceNameLoading
    if (actionLocked) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Text(stringResource(R.string.settings_save))
    }
}
