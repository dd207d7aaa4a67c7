/*
 * Draws the clipboard list's empty state as one full-width, centred block: a large tinted icon, a
 * title and a hint below it. The single flag hasSentItems picks both string resources together, so
 * the title and hint always come from the same pair. The LazyItemScope receiver means this can
 * only be called inside a lazy list's item block.
 */
package app.ui.clipboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.foldpair.app.R

/**
 * Empty state of the clipboard list, shown as a single lazy-list item: an outline
 * [Icons.Default.ContentPaste] icon above a title and a hint. The sent tab uses
 * its own title and hint.
 */
@Composable
fun LazyItemScope.ClipboardEmptyPlaceholder(hasSentItems: Boolean) {
    // The Box fills the row width and centres the column, so the block sits in the middle of the
    // list however narrow its texts are.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        // CenterHorizontally lines up the icon and both texts on one axis even when they have
        // different widths.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null content description makes accessibility services skip the icon, so the title
            // text alone describes the empty state.
            Icon(
                imageVector = Icons.Default.ContentPaste,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = MaterialTheme.colorScheme.outlineVariant,
            )
            Spacer(Modifier.height(16.dp))
            // When hasSentItems is true the title uses clipboard_no_sent; when it is false it uses
            // clipboard_no_items.
            Text(
                text = stringResource(
                    if (hasSentItems) R.string.clipboard_no_sent else R.string.clipboard_no_items,
                ),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(4.dp))
            // Only the hint sets TextAlign.Center, so each line stays centred if a long hint
            // wraps.
            Text(
                text = stringResource(
                    if (hasSentItems) R.string.clipboard_no_sent_hint
                    else R.string.clipboard_no_items_hint,
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.outline,
                textAlign = TextAlign.Center,
            )
        }
    }
}
