@file:JvmName("ComposeValuesKt")

package app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DividerDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import app.ui.theme.FoldpairColors

// The decompiled Java lambda classes read colours, the ellipsis overflow and padding by their
// mangled JVM names (getOnSurface-0d7_KjU, getEllipsis-gIe3tQ8, padding-VpY3zN4, HorizontalDivider-9IZ8Weo,
// the palette's getDivider-0d7_KjU), which Java cannot spell; they call these under the same names instead.
@JvmName("getOnSurface_0d7_KjU")
fun onSurfaceForJava(scheme: ColorScheme): Color = scheme.onSurface

@JvmName("getOnSurfaceVariant_0d7_KjU")
fun onSurfaceVariantForJava(scheme: ColorScheme): Color = scheme.onSurfaceVariant

@JvmName("getOnErrorContainer_0d7_KjU")
fun onErrorContainerForJava(scheme: ColorScheme): Color = scheme.onErrorContainer

@JvmName("getEllipsis_gIe3tQ8")
fun ellipsisForJava(): TextOverflow = TextOverflow.Ellipsis

@JvmName("padding_VpY3zN4")
fun paddingForJava(modifier: Modifier, horizontal: Dp, vertical: Dp): Modifier =
    modifier.padding(horizontal = horizontal, vertical = vertical)

@JvmName("getDivider")
fun dividerForJava(colors: FoldpairColors): Color = colors.divider

@JvmName("HorizontalDivider_9IZ8Weo")
@Composable
fun horizontalDividerForJava(
    modifier: Modifier = Modifier,
    thickness: Dp = DividerDefaults.Thickness,
    color: Color = DividerDefaults.color,
) = HorizontalDivider(modifier, thickness, color)
