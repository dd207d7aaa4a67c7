/*
 * Lays out the main screen as a top-aligned column: an optional pending-approval banner, an
 * optional email reminder banner, then the navigation host filling the remaining height. Every
 * constructor value is captured once and read each time the body is invoked inside composition.
 * The banners and the host are drawn by MainScreens helpers.
 */
package app.startup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.clipboard.ClipboardService
import app.clipboard2.MobileNotificationRoute
import app.ui.scaffold.AdaptiveScaffoldState
import app.ui.sharedfolder.StateSetterAction

/**
 * bannerDismissed decides whether the email banner is shown, while dismissFlag is the state handed
 * to the dismiss action, so the two may be different state holders.
 */
internal class MainContentBody(
    private val items: List<Any?>,
    private val selectedKey: String?,
    private val navState: ClipboardService,
    private val bannerDismissed: MutableState<Boolean>,
    private val dismissFlag: MutableState<Boolean>,
    private val onRetry: () -> Unit,
    private val viewModel: AdaptiveScaffoldState,
    private val uiState: MobileNotificationRoute,
    private val userId: Long?,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The approval banner is not shown while the devices tab is selected
            if (items.size > 0 && selectedKey != DevicesTab.DEVICES.route) {
                // Keying remember on navState keeps the same action object across recompositions
                // and builds a new one only when a different navState arrives, so the banner
                // receives a stable callback.
                val onAction = remember(navState) { NavStateAction(navState, 1) }
                MainScreens.pendingDeviceApprovalBanner(items, onAction)
            }
            if (!bannerDismissed.value) {
                // The unkeyed remember builds the dismiss action once for this slot, so a
                // different dismissFlag passed later would not reach it until the slot leaves
                // composition.
                val onDismiss = remember { StateSetterAction(dismissFlag, 4) }
                MainScreens.emailReminderBanner(onDismiss)
            }
            // weight(1f) gives the host the height the banners leave. For example, with neither
            // banner shown it takes the full column.
            Box(
                modifier = Modifier.fillMaxSize().weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                MainScreens.mainNavHost(navState, onRetry, viewModel, uiState, userId, onSelect)
            }
        }
    }
}
