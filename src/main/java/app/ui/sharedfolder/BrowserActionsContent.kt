/*
 * Renders the trailing toolbar action for the shared-folder browser. It shows nothing unless
 * uploads are allowed and a listing is on screen, a small spinner while an upload runs, and
 * otherwise an upload button. Both State holders are read inside invoke, so Compose recomposes it
 * when either one changes.
 */
package app.ui.sharedfolder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.ui.remotefiles.BackgroundTaskRunnable
import androidx.activity.result.ActivityResultLauncher

class BrowserActionsContent(
    private val canUpload: Boolean,
    private val uploadLauncher: ActivityResultLauncher<Array<String>>,
    private val browserState: State<BrowserState>,
    private val uploadingState: State<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        val state = browserState.value
        val isBrowse = canUpload && state is ListingState
        // Loading and failed states show no action even when canUpload is true.
        if (!isBrowse) return
        if (uploadingState.value) {
            CircularProgressIndicator(
                modifier = Modifier
                    .size(24.dp)
                    .padding(end = 4.dp)
                    .testTag("shared-folder-uploading"),
                strokeWidth = 2.dp
            )
        } else {
            // Keyed on the launcher, so recompositions reuse one runnable until a different
            // launcher instance is passed in.
            val upload = remember(uploadLauncher) {
                BackgroundTaskRunnable(uploadLauncher, 3)
            }
            IconButton(
                onClick = { upload() },
                modifier = Modifier.testTag("shared-folder-upload"),
                content = SharedFolderBrowserIcons.upload
            )
        }
    }
}
