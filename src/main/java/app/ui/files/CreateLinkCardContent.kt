/*
 * Renders a full-width card row offering to create a share link from clipboard text. The row holds
 * an icon badge and a two-line text column, the title and a hint. The single hasClipboardText flag
 * drives both whether the row accepts taps and the title's color, so the two always agree. Taps go
 * straight to onCreateShareLink; the class holds no state of its own.
 */
package app.ui.files

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import com.foldpair.app.R
import app.ui.components.PritaBexIconBadge
import app.ui.theme.Dimens

class CreateLinkCardContent(
    private val hasClipboardText: Boolean,
    private val onCreateShareLink: () -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // When hasClipboardText is false the row ignores taps but stays visible, and accessibility
        // services still see it as a button role.
        Row(
            Modifier.fillMaxWidth()
                .clickable(
                    enabled = hasClipboardText,
                    role = Role.Button,
                    onClick = onCreateShareLink,
                )
                .padding(
                    horizontal = Dimens.paddingHorizontal,
                    vertical = Dimens.paddingVertical,
                ),
            Arrangement.spacedBy(Dimens.paddingVertical),
            Alignment.CenterVertically,
        ) {
            PritaBexIconBadge(
                icon = Icons.Filled.Link,
                highlighted = false,
            )

            // Weight 1f lets the text column take all width left after the badge and spacing, so
            // long labels wrap instead of pushing the row wider.
            Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                Text(
                    text = stringResource(R.string.files_create_link),
                    style = MaterialTheme.typography.labelLarge,
                    color = if (hasClipboardText)
                        MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )

                Text(
                    text = stringResource(R.string.files_create_link_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
