/*
 * Places a Material3 Scaffold around a full-size BoxWithConstraints and calls
 * AdaptiveScaffoldContent inside it, handing over the scaffold's inner padding along with every
 * parameter this function receives. The function itself only forwards values: it computes nothing
 * of its own.
 */
package app.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.adaptive.AdaptiveScaffoldState

/**
 * Scaffold whose content fills the space left by the scaffold's inner padding.
 */
@Composable
fun PritaBexAdaptiveScaffold(
    layoutState: AdaptiveScaffoldState,
    modifier: Modifier = Modifier,
    windowInsets: WindowInsets = ScaffoldDefaults.contentWindowInsets,
    items: List<NavigationItem> = emptyList(),
    title: String? = null,
    onItemSelect: ((NavigationItem) -> Unit)? = null,
    content: @Composable (PaddingValues) -> Unit,
) {
    // The caller's modifier goes only to the Scaffold, and windowInsets is not given to the
    // Scaffold but forwarded below as an argument.
    Scaffold(modifier = modifier) { innerPadding ->
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // innerPadding is the padding the Scaffold reports for its content; it is passed on as
            // is, next to the other arguments.
            AdaptiveScaffoldContent(
                innerPadding = innerPadding,
                layoutState = layoutState,
                windowInsets = windowInsets,
                items = items,
                title = title,
                onItemSelect = onItemSelect,
                content = content,
            )
        }
    }
}
