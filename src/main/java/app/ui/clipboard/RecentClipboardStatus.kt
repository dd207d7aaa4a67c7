/*
 * Lays out a status row with an 18dp leading indicator, then the headline text. The indicator
 * follows item and the text follows restoreState. ClipboardStateItem keeps the two in step by
 * deriving item from the same state.
 */
package app.ui.clipboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.foldpair.app.R

internal class RecentClipboardStatus(
    private val item: Locked?,
    private val restoreState: ClipboardRestoreState,
) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When item is null, a thin spinner takes the lock icon's place. The icon has no
            // content description, so accessibility services read only the headline.
            if (item != null) Icon(
                Icons.Default.Lock,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            else CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(10.dp))
            // Locked shows a headline built from its count, and Restoring shows its own string.
            // Every other state falls back to the connecting string.
            Text(
                text = when (restoreState) {
                    is Locked -> localizedLockedClipboardHeadline(restoreState.count)
                    is Restoring -> stringResource(R.string.clipboard_restoring)
                    else -> stringResource(R.string.clipboard_connecting)
                },
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
