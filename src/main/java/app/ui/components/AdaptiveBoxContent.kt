/*
 * Places screen content in a full-height box, capped at the scaffold state's contentMaxWidth and
 * aligned to the top centre. The content is passed empty padding, so it must apply its own insets.
 */
package app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.adaptive.AdaptiveScaffoldState

/** Hosts the screen content, capped at the scaffold's maximum content width. */
internal class AdaptiveBoxContent(
    private val scaffoldState: AdaptiveScaffoldState,
    private val content: @Composable (PaddingValues) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // widthIn comes before fillMaxWidth, so the fill stops at the cap. With a 1000 dp window
        // and a contentMaxWidth of 600, the box is 600 dp wide.
        val modifier = Modifier
            .fillMaxHeight()
            .widthIn(max = scaffoldState.contentMaxWidth.dp)
            .fillMaxWidth()
        Box(modifier, contentAlignment = Alignment.TopCenter) {
            content(PaddingValues())
        }
    }
}
