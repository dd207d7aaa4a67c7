/*
 * Draws a destination's label on one line in the small label style. The label is shrunk back
 * against large font scales and cut with an ellipsis when it does not fit.
 */
package app.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow

@Composable
fun EllipsizedLabelContent(text: PritaBexNavigationDestination) {
    val base = MaterialTheme.typography.labelSmall
    val density = LocalDensity.current
    // Undo font scaling above 1x so the label keeps its base size.
    val scale =
        if (density.fontScale > 1.0f) {
            (1f / density.fontScale)
        } else {
            // At font scales of 1x or below, the size is left alone. At 1.5x, for example, a 12sp
            // size becomes 8sp, which the system scales back up to 12sp on screen.
            1f
        }
    // Multiplying the letter spacing by zero removes tracking. With one line and no soft wrap, any
    // overflow ends in an ellipsis instead of a second line.
    Text(
        text = text.label,
        style =
            base.copy(
                fontSize = base.fontSize * scale,
                letterSpacing = base.letterSpacing * 0f,
            ),
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Ellipsis,
    )
}
