package app.ui.sharedfolder

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.foldpair.app.R

/** Icon bodies of the shared-folder browser (the Kotlin form of AddIconContent). */
internal object SharedFolderBrowserIcons {
    /** The upload action shows the add icon, labelled with the sf_upload_action string. */
    val upload: @Composable () -> Unit = {
        Icon(Icons.Default.Add, stringResource(R.string.sf_upload_action))
    }
}
