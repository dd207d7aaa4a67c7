/*
 * Composable body text for a clear-folder confirmation: mode 0 shows the inbox message, and any
 * other mode value shows the outbox message.
 */
package app.ui.files

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.foldpair.app.R

class ClearFolderBody(
    private val mode: Int,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            stringResource(
                if (mode == 0) R.string.files_clear_inbox_body else R.string.files_clear_outbox_body,
            ),
        )
    }
}
