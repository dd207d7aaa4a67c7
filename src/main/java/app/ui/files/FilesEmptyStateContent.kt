/*
 * Draws the placeholder for a list with no sent files: a large muted outbox icon above a title and
 * a hint, all in one horizontally centred column.
 */
package app.ui.files

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Outbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.foldpair.app.R

/**
 * Because this is a LazyItemScope extension, it can only be called from inside a lazy list item,
 * although the scope is not used here.
 */
@Composable
fun LazyItemScope.FilesEmptyStateContent() {
    // Arrangement.Top keeps the stack at the top of the item, with 32 dp above and below it and 16
    // dp at each side.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The content description is null because the two texts below carry the meaning.
        Icon(
            Icons.Default.Outbox,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.outlineVariant
        )
        // Only the icon and the title have a gap between them; the title and the hint sit directly
        // together.
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.files_no_sent),
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            text = stringResource(R.string.files_no_sent_hint),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
