package app.startup

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import app.clipboard2.MobileNotificationRoute
import app.ui.adaptive.AdaptiveScaffoldState
import app.ui.clipboard.ClipboardScreen
import app.ui.remotefiles.RemoteFilesScreen
import app.ui.settings.SettingsScreen

// kind selects which destination screen this nav-host entry renders
internal class MainNavHostComposable(
    private val content: Any?,
    private val kind: Int
) {

    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // content must match kind: 0 needs a MobileNotificationRoute or null, 1 an AdaptiveScaffoldState,
        // anything else a () -> Unit; a mismatch throws ClassCastException during composition.
        when (kind) {
            0 -> ClipboardScreen(
                pendingClipboardRoute = content as MobileNotificationRoute?
            )

            1 -> RemoteFilesScreen(
                scaffoldState = content as AdaptiveScaffoldState
            )

            else -> SettingsScreen(
                onLogout = content as () -> Unit
            )
        }
    }
}
