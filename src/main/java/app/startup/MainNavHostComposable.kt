package app.startup

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import app.clipboard.ClipboardItemRef
import app.clipboard2.MobileNotificationRoute
import app.ui.clipboard.ClipboardScreen
import app.ui.remotefiles.RemoteFilesComposables
import app.ui.scaffold.AdaptiveScaffoldState
import app.ui.settings.settingsScreen

// kind selects which destination screen this nav-host entry renders
internal class MainNavHostComposable(
    private val content: Any?,
    private val kind: Int
) {

    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        entry: ClipboardItemRef
    ) {
        // content must match kind: 0 needs a MobileNotificationRoute, 1 an AdaptiveScaffoldState,
        // anything else a () -> Unit; a mismatch throws ClassCastException during composition.
        when (kind) {
            0 -> ClipboardScreen(
                null,
                null,
                content as MobileNotificationRoute
            )

            1 -> RemoteFilesComposables.remoteFilesScreen(
                null,
                content as AdaptiveScaffoldState
            )

            else -> settingsScreen(
                content as () -> Unit,
                null
            )
        }
    }
}
