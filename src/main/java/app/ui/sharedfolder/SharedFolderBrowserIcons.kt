package app.ui.sharedfolder

import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer

/** Icon bodies of the shared-folder browser. */
internal object SharedFolderBrowserIcons {
    /** The upload action shows the add icon (AddIconContent). */
    val upload: @Composable () -> Unit = { sharedFolderAddIcon(currentComposer, 0) }
}
