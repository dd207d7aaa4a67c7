/*
 * Draws the inside of the Start over button from the settings UI state: an 18dp spinner while
 * resetLoading is true, and otherwise the row's text label.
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
fun RowScope.StartOverButtonContent(state: State<SettingsUiState>) {
    // Reading state.value here makes this content recompose whenever resetLoading changes.
    if (state.value.resetLoading) {
        CircularProgressIndicator(modifier = Modifier.Companion.size(18.dp), strokeWidth = 2.dp)
    } else {
        Text(stringResource(R.string.settings_start_over_row))
    }
}
