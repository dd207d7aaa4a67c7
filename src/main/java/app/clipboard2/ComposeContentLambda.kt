/*
 * Holds one payload and an integer kind that decide what is drawn or done. Content() casts the
 * payload to the type its kind expects and draws a matching Compose element, while invoke treats
 * the payload as a Context and copies text through it. The kind is fixed at construction, so a
 * payload of the wrong type fails at the cast when it is first used.
 */
package app.clipboard2

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.foldpair.app.R
import com.pritabex.app.MainActivity
import contacts.SharedFolder
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.model.ClipboardRecentEvent
import app.startup.MainScreenContent
import app.ui.components.PritaBexIconBadge
import app.ui.remotefiles.getFileIcon
import app.ui.savedclips.copyToClipboard
import app.ui.theme.AppTheme
import app.ui.theme.FoldpairColors

class ComposeContentLambda(
    private val content: Any?,
    private val kind: Int
) : Function2<Any?, Any?, Any?> {
    // Composable body for every kind except 6.
    @Composable
    fun Content() {
        // Only kinds 0 to 5 are matched by value; any other kind renders the main screen with the
        // payload cast to MainActivity.
        when (kind) {
            0 -> {
                val device = content as CachedDevice
                // A null platform falls back to the share_device string, which is then formatted
                // into the online or offline message.
                val name = device.platform ?: stringResource(R.string.share_device)
                Text(if (device.isOnline) stringResource(R.string.share_online, name) else stringResource(R.string.share_offline, name))
            }
            // Only nullness is checked here: a non-null Bitmap gives the image title and null
            // gives the text title.
            1 -> Text(stringResource(if (content as Bitmap? != null) R.string.clipboard_image_title else R.string.clipboard_text_title))
            2 -> {
                val item = content as ClipboardRecentEvent
                Text(item.text ?: stringResource(R.string.clipboard_content_unavailable))
            }
            // Keeps the current colour scheme but takes its surface colour from
            // FoldpairColors.current, then renders the payload composable inside it.
            3 -> MaterialTheme(
                colorScheme = MaterialTheme.colorScheme.copy(surface = FoldpairColors.current.surface),
                content = content as @Composable () -> Unit
            )
            4 -> Text((content as SharedFolder).displayName)
            5 -> {
                val file = content as CachedFile
                PritaBexIconBadge(icon = getFileIcon(file.originalFileName.orEmpty()), highlighted = file.isNew)
            }
            else -> AppTheme.Theme { MainScreenContent(content as MainActivity)() }
        }
    }

    // Kind 6: copies the given text through the held context. Callers hand it on as a suspend
    // (String) -> Unit, so p2 is the caller's continuation; the result is always Unit.
    override fun invoke(p1: Any?, p2: Any?): Any? {
        copyToClipboard(content as Context, p1 as String)
        return Unit
    }
}
