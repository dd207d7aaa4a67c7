package app.ui.clipboard

import android.graphics.Bitmap
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Menu entry for sending to a contact; when disabled it stays visible but cannot be clicked.
 */
class ContactSendMenuItem(
    private val disabled: Boolean,
    private val sendState: MutableState<Bitmap?>,
    private val selectedState: MutableState<Any?>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(data: ColumnScope) {
        DropdownMenuItem(
            text = ClipboardSendActionsComposables.contactItemText,
            onClick = remember<() -> Unit> {
                MenuStateAction(sendState, selectedState, 0)
            },
            modifier = Modifier.heightIn(min = 48.dp).testTag("clipboard-send-contact"),
            leadingIcon = ClipboardSendActionsComposables.contactItemIcon,
            enabled = !disabled
        )
    }
}
