package app.ui.clipboard

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Menu entry for sending to a contact; when disabled it stays visible but cannot be clicked.
 * A click closes the menu and marks the contact send as picked.
 */
@Composable
fun ColumnScope.ContactSendMenuItem(
    disabled: Boolean,
    sendState: (Boolean) -> Unit,
    selectedState: (Boolean) -> Unit,
) {
    DropdownMenuItem(
        text = { Text("Send to a contact") },
        onClick = {
            sendState(false)
            selectedState(true)
        },
        modifier = Modifier.heightIn(min = 48.dp).testTag("clipboard-send-contact"),
        leadingIcon = { Icon(Icons.Filled.Person, contentDescription = null) },
        enabled = !disabled
    )
}
