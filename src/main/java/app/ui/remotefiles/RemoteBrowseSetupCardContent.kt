/*
 * Draws the setup card for remote browsing: a header row with a settings icon, a title and a
 * toggle button, followed either by the setup steps or by a single button that reveals them. The
 * composable keeps no state of its own. The caller owns showInstructions and must feed each value
 * passed to onToggleInstructions back in, or the card will not change when a button is pressed.
 * The icon button and both text buttons all report through that one callback.
 */
package app.ui.remotefiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.foldpair.app.R

@Composable
internal fun RemoteBrowseSetupCardContent(
    showInstructions: Boolean,
    onToggleInstructions: (Boolean) -> Unit
) {
    // Children start at the left edge with 8 dp between them, inside 16 dp of padding on every
    // side.
    Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Default.Settings, contentDescription = null)
            // Weight 1f gives the title all the row's spare width, which pushes the toggle button
            // to the far end.
            Text(
                stringResource(R.string.remote_how_to_enable),
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f)
            )
            // Sends the inverse of the current flag so one button works both ways. The text
            // buttons below send fixed values instead.
            // The toggle's icon is first-commit ExpandIconContent.
            val expandIcon = rememberComposableLambda(-1676911090, true, ExpandIconContent(showInstructions))
            IconButton(onClick = { onToggleInstructions(!showInstructions) }) { expandIcon(currentComposer, 0) }
        }

        // When the flag is false, the instruction texts are not composed at all, so they take no
        // space in the layout.
        if (showInstructions) {
            Text(stringResource(R.string.remote_on_computer))
            Text(stringResource(R.string.remote_step1))
            Text(stringResource(R.string.remote_step2))
            Text(stringResource(R.string.remote_step3))
            Text(
                stringResource(R.string.remote_setup_note), style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Dismissing always sends false, whatever the header toggle last sent.
            TextButton(onClick = { onToggleInstructions(false) }) { Text(stringResource(R.string.remote_got_it)) }
        } else {
            TextButton(onClick = { onToggleInstructions(true) }) { Text(stringResource(R.string.remote_show_steps)) }
        }
    }
}
