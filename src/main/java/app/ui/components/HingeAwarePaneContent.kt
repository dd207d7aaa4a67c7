/*
 * Measures the space it is given with BoxWithConstraints and hands that size, in dp, to
 * calculateEffectiveLayout along with the hinge configuration and the pane's offsets. That
 * function shifts the hinge bounds into pane coordinates by subtracting the offsets. It then
 * returns the larger side of the hinge, or the whole pane when no hinge applies. The composable
 * offsets and sizes an inner Box to that rectangle, and fillHeight makes the Box take the full
 * height instead of the computed one.
 */
package app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.adaptive.AdaptiveLayoutConfig
import app.ui.adaptive.HingeOrientation
import app.ui.adaptive.PaneDivider
import app.ui.adaptive.PaneRect
import kotlin.math.max
import kotlin.math.min

/**
 * A pane that positions itself relative to the device's hinge/fold if present.
 */
@Composable
fun PritaBexHingeAwarePane(
    modifier: Modifier = Modifier,
    hingeLayout: AdaptiveLayoutConfig = AdaptiveLayoutConfig(),
    offsetX: Float = 0f,
    offsetY: Float = 0f,
    fillHeight: Boolean = false,
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize(),
    ) {
        // These are raw dp floats. Under unbounded constraints they stay infinite, which is why
        // the width and height below fall back to fill modifiers when they are not finite.
        val paneWidthDp = maxWidth.value.coerceAtLeast(0f)
        val paneHeightDp = maxHeight.value.coerceAtLeast(0f)

        val effectiveLayout = calculateEffectiveLayout(
            hingeLayout = hingeLayout,
            paneWidthDp = paneWidthDp,
            paneHeightDp = paneHeightDp,
            offsetX = offsetX,
            offsetY = offsetY,
        )

        // absoluteOffset moves the box by the chosen side's origin without mirroring in
        // right-to-left layouts. A finite width becomes an exact width; otherwise the box fills
        // the width.
        val resolvedModifier = Modifier
            .absoluteOffset(
                x = effectiveLayout.x.dp,
                y = effectiveLayout.y.dp,
            )
            .then(
                effectiveLayout.width
                    .takeIf { width -> width.isFinite() }
                    ?.let { width -> Modifier.width(width.dp) }
                    ?: Modifier.fillMaxWidth(),
            )
            .then(
                if (fillHeight) {
                    // With fillHeight, the box fills the available height.
                    Modifier.fillMaxHeight()
                } else {
                    // The rectangle's height is used only when fillHeight is false, with the same
                    // infinite-to-fill fallback as the width.
                    effectiveLayout.height
                        .takeIf { height -> height.isFinite() }
                        ?.let { height -> Modifier.height(height.dp) }
                        ?: Modifier.fillMaxHeight()
                },
            )

        Box(modifier = resolvedModifier, contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}

/**
 * Picks the larger side of the hinge inside the pane, or the whole pane when there is no usable hinge.
 */
private fun calculateEffectiveLayout(
    hingeLayout: AdaptiveLayoutConfig,
    paneWidthDp: Float,
    paneHeightDp: Float,
    offsetX: Float,
    offsetY: Float,
): PaneRect {
    // A missing hinge, a None divider or a None orientation all return the full pane, starting at
    // zero.
    val hingeBounds = hingeLayout.hingeBounds
    if (hingeBounds == null) {
        return PaneRect(0f, 0f, paneWidthDp, paneHeightDp)
    }
    if (hingeLayout.paneDivider == PaneDivider.None ||
        hingeLayout.hingeOrientation == HingeOrientation.None
    ) {
        return PaneRect(0f, 0f, paneWidthDp, paneHeightDp)
    }

    return when (hingeLayout.hingeOrientation) {
        HingeOrientation.None -> PaneRect(0f, 0f, paneWidthDp, paneHeightDp)
        HingeOrientation.Vertical -> {
            // Example: pane width 800, offsetX 0, hinge from 390 to 410 gives a left width of 390,
            // a right start of 410 and a right width of 390. On that tie the left side wins,
            // giving PaneRect(0, 0, 390, height).
            val rawLeft = hingeBounds.left - offsetX
            // Forcing the right edge at least 1 past the left edge makes a zero-width fold still
            // split the pane.
            val rawRight = max(hingeBounds.right, hingeBounds.left + 1f) - offsetX
            // A hinge lying wholly left of or beyond the pane leaves the whole pane usable.
            if (rawRight <= 0f || rawLeft >= paneWidthDp) {
                PaneRect(0f, 0f, paneWidthDp, paneHeightDp)
            } else {
                val leftWidth = min(paneWidthDp, rawLeft).coerceAtLeast(0f)
                val rightStart = rawRight.coerceIn(0f, paneWidthDp)
                val rightWidth = (paneWidthDp - rightStart).coerceAtLeast(0f)
                if (rightWidth > leftWidth) {
                    PaneRect(rightStart, 0f, rightWidth, paneHeightDp)
                } else {
                    PaneRect(0f, 0f, leftWidth, paneHeightDp)
                }
            }
        }
        HingeOrientation.Horizontal -> {
            // Example: pane height 1000, offsetY 100, hinge from 500 to 520 gives rawTop 400 and
            // rawBottom 420. The top height is 400 and the bottom height is 580, so the bottom
            // side wins: PaneRect(0, 420, width, 580).
            val rawTop = hingeBounds.top - offsetY
            val rawBottom = max(hingeBounds.bottom, hingeBounds.top + 1f) - offsetY
            if (rawBottom <= 0f || rawTop >= paneHeightDp) {
                PaneRect(0f, 0f, paneWidthDp, paneHeightDp)
            } else {
                val topHeight = min(paneHeightDp, rawTop).coerceAtLeast(0f)
                val bottomStart = rawBottom.coerceIn(0f, paneHeightDp)
                val bottomHeight = (paneHeightDp - bottomStart).coerceAtLeast(0f)
                if (bottomHeight > topHeight) {
                    PaneRect(0f, bottomStart, paneWidthDp, bottomHeight)
                } else {
                    PaneRect(0f, 0f, paneWidthDp, topHeight)
                }
            }
        }
    }
}
