/*
 * Renders the body of a card for a clipboard item received from another device. A row shows an
 * icon, the sender label, a preview, a hint and a copy button that calls onCopyToLocal. A
 * full-width primary action below it calls onCopyToPhone. Both callbacks are passed straight
 * through, and the composable keeps no state of its own.
 */
package app.ui.clipboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ui.components.PritaBexPrimaryAction
import com.foldpair.app.R
import com.pritabex.app.data.model.ClipboardLatestResponse

@Composable
internal fun PendingClipboardCardContent(
    onCopyToPhone: () -> Unit,
    onCopyToLocal: () -> Unit,
    deviceName: String?,
    response: ClipboardLatestResponse
) {
    val colorScheme = MaterialTheme.colorScheme
    val icon = Icons.Default.ContentPaste
    // The 12dp bottom padding separates the row from the primary action below it.
    val iconAction = Modifier.fillMaxWidth().padding(bottom = 12.dp)
    Row(
        modifier = iconAction,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Decorative icon, so it has no content description.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = colorScheme.primary
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the text column the width left after the icon, spacer and button, so a
        // long preview is cut off instead of squeezing the button.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.clipboard_received_from, deviceName ?: stringResource(R.string.clipboard_device)),
                style = MaterialTheme.typography.labelLarge,
                color = colorScheme.primary
            )
            Text(
                text = when {
                    // Encryption is checked first, so an encrypted PNG shows the encrypted
                    // placeholder; the type match ignores case, so "IMAGE/PNG" shows the image
                    // label; otherwise the text is shown, or empty if it is null. Encrypted
                    // previews use the muted color, and every preview is cut to two lines with an
                    // ellipsis.
                    response.encrypted -> stringResource(R.string.clipboard_encrypted_placeholder)
                    response.contentType.equals("image/png", ignoreCase = true) -> stringResource(R.string.clipboard_image)
                    else -> response.text.orEmpty()
                },
                style = MaterialTheme.typography.bodyMedium,
                color = if (response.encrypted) colorScheme.onSurfaceVariant else colorScheme.onSurface,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = stringResource(R.string.clipboard_copy_hint),
                style = MaterialTheme.typography.labelSmall,
                color = colorScheme.onSurfaceVariant
            )
        }
        // Copies locally, separate from the phone copy action below.
        IconButton(
            onClick = onCopyToLocal
        ) {
            Icon(Icons.Default.ContentCopy, contentDescription = stringResource(R.string.clipboard_copy))
        }
    }
    PritaBexPrimaryAction(
        text = stringResource(R.string.clipboard_copy_to_phone),
        onClick = onCopyToPhone,
        imageVector = Icons.Default.ContentCopy,
        modifier = Modifier.fillMaxWidth(),
    )
}
