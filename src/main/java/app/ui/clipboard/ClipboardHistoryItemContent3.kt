/*
 * Lays out three icon buttons from the leading edge of a row, each passing its click straight to
 * one of the caller's callbacks and holding no state of its own.
 */
package app.ui.clipboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

/**
 * Renders the three icon-only action buttons of a clipboard history item.
 */
@Composable
fun ClipboardHistoryItemContent3(
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    onTertiary: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        IconButton(onClick = onPrimary) {
            // Every icon here has a null contentDescription, so accessibility services read no
            // label for these buttons.
            Icon(imageVector = Icons.Filled.SwapHoriz, contentDescription = null)
        }
        IconButton(onClick = onSecondary) {
            Icon(imageVector = Icons.Filled.Devices, contentDescription = null)
        }
        IconButton(onClick = onTertiary) {
            Icon(imageVector = Icons.Filled.PersonOff, contentDescription = null)
        }
    }
}
