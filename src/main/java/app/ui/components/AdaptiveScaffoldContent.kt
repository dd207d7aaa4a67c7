/*
 * Shows PritaBexNavigationRail inside PritaBexHingeAwarePane as a composable function object; the
 * pane takes its layout config from the scaffold state, and the rail receives onAction and
 * windowInsets wrapped in FoldRailState.
 */
package app.ui.components

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.adaptive.AdaptiveScaffoldState

private class AdaptiveScaffoldContent(
  private val scaffoldState: AdaptiveScaffoldState,
  private val onAction: () -> Unit,
  private val windowInsets: WindowInsets,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // layoutConfig is read from scaffoldState on every invoke, so the pane uses the config the
    // state currently holds.
    PritaBexHingeAwarePane(
      layoutConfig = scaffoldState.layoutConfig,
      modifier = Modifier.fillMaxWidth(),
      enabled = true,
    ) {
      PritaBexNavigationRail(
        FoldRailState(
          onAction = onAction,
          windowInsets = windowInsets,
        ),
      )
    }
  }
}
