/*
 * Renders the placeholder row shown in a lazy list when there are no files. A large inbox icon, a
 * title and a hint are stacked in a centered column. Called like a function through invoke, with
 * the item scope passed in.
 */
package app.ui.files

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.foldpair.app.R

object EmptyInboxItem {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The Box fills the row width, so centering its content places the column in the middle of
        // the list. The padding is 16dp on the sides and 32dp top and bottom.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 32.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The icon is decorative, so it has no content description. It is 64dp and tinted
                // outlineVariant, which keeps it fainter than the text below it.
                Icon(
                    imageVector = Icons.Default.Inbox,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = MaterialTheme.colorScheme.outlineVariant,
                )
                // This 16dp gap separates the icon from the title. The title and hint sit directly
                // against each other.
                Spacer(Modifier.height(16.dp))
                Text(
                    stringResource(R.string.files_no_files),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Only the hint is center-aligned, so it stays centered when it wraps onto several
                // lines. The title is given no alignment.
                Text(
                    stringResource(R.string.files_no_files_hint),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.outline,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
