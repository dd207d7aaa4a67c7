/*
 * Renders a clear button's row content: a cleaning icon, a 6 dp gap, then a label chosen from the
 * shared tab index.
 */
package app.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.foldpair.app.R

class ClearButtonContent(
    private val tabState: MutableIntState,
) {
    /**
     * As a RowScope extension, invoke can only be called inside a Row content lambda, and it reads
     * tabState on each recomposition.
     */
    @Composable
    operator fun RowScope.invoke() {
        Icon(Icons.Filled.CleaningServices, null)
        Spacer(Modifier.width(6.dp))
        // Tab 0 shows the clear-inbox label; every other value, including out-of-range ones, shows
        // the clear-history label.
        Text(
            if (tabState.intValue == 0) stringResource(R.string.files_clear_inbox)
            else stringResource(R.string.files_clear_history),
        )
    }
}
