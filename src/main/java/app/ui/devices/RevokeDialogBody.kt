/*
 * Lays out the body of a revoke dialog: an explanation, then a checkbox row for marking the device
 * as lost, with a hint under its label. The checked value lives in the caller's lostChecked, which
 * this composable both reads and writes.
 */
package app.ui.devices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.foldpair.app.R

@Composable
internal fun RevokeDialogBody(lostChecked: MutableState<Boolean>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(text = stringResource(R.string.devices_revoke_body))
        // toggleable on the whole row makes the label and hint tappable too, and Role.Checkbox
        // exposes the row to accessibility services as one checkbox.
        Row(
            modifier = Modifier.toggleable(
                value = lostChecked.value,
                onValueChange = { lostChecked.value = it },
                role = Role.Checkbox,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With onCheckedChange null the box has no click handler of its own, so a tap is
            // handled once by the row rather than toggling twice; the tag lets UI tests find it.
            Checkbox(
                checked = lostChecked.value,
                onCheckedChange = null,
                modifier = Modifier.testTag("devices_revoke_lost_checkbox"),
            )
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.Start) {
                Text(stringResource(R.string.devices_revoke_lost))
                Text(
                    text = stringResource(R.string.devices_revoke_lost_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
