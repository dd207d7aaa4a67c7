/*
 * Renders the detail body for one clipboard event. It shows either an image preview with its
 * dimensions and size, or selectable text, followed by an optional note, the origin device and
 * platform, and the creation time in the device's zone.
 */
package app.ui.clipboard

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.foldpair.app.R
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.ClipboardRecentEvent
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
internal fun ClipboardDetailContent(
    previewImage: Bitmap?,
    imageBytes: ByteArray?,
    event: ClipboardRecentEvent,
    device: CachedDevice?
) {
    // The height cap keeps tall content inside a 520dp scrolling area instead of growing the
    // container.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 520.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (previewImage != null) {
            Image(
                previewImage.asImageBitmap(),
                stringResource(R.string.clipboard_image_preview),
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
            )
            // Integer division truncates the size, so 1536 bytes shows as 1 KB, and missing bytes
            // show 0 KB.
            Text("${previewImage.width} × ${previewImage.height} · ${(imageBytes?.size ?: 0) / 1024} KB")
        } else {
            SelectionContainer {
                // Without text, a placeholder shows the content type in brackets followed by No
                // preview.
                Text(event.let { if (it.text != null) it.text.orEmpty() else "[${it.contentType}] No preview" })
            }
        }
        // The divider and label appear only when a note exists.
        event.noteText?.let {
            HorizontalDivider()
            Text(
                stringResource(R.string.contact_clipboard_comment_label),
                style = MaterialTheme.typography.labelMedium
            )
            SelectionContainer { Text(it) }
        }
        HorizontalDivider()
        // The sender falls back from the cached device name to the event's origin platform, then
        // to the former-device string.
        Text(
            stringResource(
                R.string.clipboard_from,
                device?.deviceName ?: event.originPlatform ?: stringResource(R.string.clipboard_former_device)
            )
        )
        // The platform uses the same fallback order but ends in the unknown string.
        Text(stringResource(R.string.clipboard_platform, device?.platform ?: event.originPlatform ?: stringResource(R.string.clipboard_unknown)))
        val utcText = event.createdAtUtc
        // A missing or unparseable timestamp makes this null, so the time line falls back to the
        // raw UTC text, then to Unknown.
        val localText = runCatching {
            Instant.parse(utcText).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z"))
        }.getOrNull()
        Text(stringResource(R.string.clipboard_time, localText ?: utcText ?: "Unknown"))
    }
}
