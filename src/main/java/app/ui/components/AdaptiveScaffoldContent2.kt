/*
 * Lays out the adaptive scaffold body inside a BoxWithConstraints scope: a Row padded by the
 * content padding holds an optional 80 dp navigation rail pane followed by a main pane that takes
 * the remaining width. The rail pane appears only when the state's placement is Rail. Both panes
 * get the same config and top padding, plus a paddingStart worked out from the layout direction,
 * the resolved side paddings and the box's maxWidth. The main pane draws the caller's content
 * through AdaptiveBoxContent with the same state object.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Callable as the content lambda of a BoxWithConstraints; every value it needs is passed in
 * through the constructor.
 */
private class AdaptiveScaffoldContent2(
    private val contentPadding: PaddingValues,
    private val layout: AdaptiveScaffoldState,
    private val windowInsets: WindowInsets,
    private val navItems: List<app.ui.viewmodel.NavItem>,
    private val currentRoute: String?,
    private val onNavigate: (String) -> Unit,
    private val content: @Composable (AdaptiveScaffoldState) -> Unit,
) : @Composable BoxWithConstraintsScope.() -> Unit {
    /**
     * The only thing read from the scope is maxWidth, which the RTL rail offset needs.
     */
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) {
        val cfg = layout.config
        val placement = layout.placement
        val layoutDir = LocalLayoutDirection.current
        // Left and right are resolved for the current direction, so in RTL the start side is the
        // right padding.
        val leftPad = contentPadding.calculateLeftPadding(layoutDir)
        val rightPad = contentPadding.calculateRightPadding(layoutDir)
        val maxWidth = scope.maxWidth
        // This is false in RTL even when the rail is shown, so the main pane then gets no extra 80
        // dp.
        val onStartSide = (placement == NavigationPlacement.Rail) && (layoutDir == LayoutDirection.Ltr)
        // The padding and consumeWindowInsets both use contentPadding, so descendants see those
        // insets as already used and do not apply them a second time.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(contentPadding)
                .consumeWindowInsets(contentPadding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            if (placement == NavigationPlacement.Rail) {
                // In RTL with maxWidth 400 dp and right padding 16 dp, the rail pane's
                // paddingStart is 400 − 16 − 80 = 304 dp; in LTR it is just the left padding.
                PritaBexHingeAwarePane(
                    config = cfg,
                    modifier = Modifier
                        .width(80.dp)
                        .fillMaxHeight(),
                    // In RTL the rail sits at the right edge.
                    paddingStart = if (layoutDir == LayoutDirection.Ltr) leftPad else (maxWidth - rightPad - 80.dp),
                    paddingTop = contentPadding.calculateTopPadding(),
                ) {
                    NavigationRailContent2(
                        windowInsets = windowInsets,
                        items = navItems,
                        currentRoute = currentRoute,
                        onNavigate = onNavigate,
                    )
                }
            }
            // weight(1f) gives this pane whatever width the rail leaves. With left padding 16 dp
            // in LTR rail mode its paddingStart is 16 + 80 = 96 dp; in RTL or without a rail it
            // stays 16 dp.
            PritaBexHingeAwarePane(
                config = cfg,
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(1f),
                paddingStart = leftPad + (if (onStartSide) 80.dp else 0.dp),
                paddingTop = contentPadding.calculateTopPadding(),
            ) {
                AdaptiveBoxContent(state = layout, content = content)
            }
        }
    }
}
