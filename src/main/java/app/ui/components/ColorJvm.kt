@file:JvmName("ColorJvm")

package app.ui.components

import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The decompiled Java lambda classes call ButtonDefaults.textButtonColors and ColorScheme.error by
// their mangled JVM names (textButtonColors-ro_MJ88, getError-0d7_KjU), which Java cannot spell;
// they reach them here under the same names with '_', the same parameters and defaults.
@Composable
@JvmName("textButtonColors_ro_MJ88")
fun textButtonColorsForJava(
    containerColor: Color = Color.Unspecified,
    contentColor: Color = Color.Unspecified,
    disabledContainerColor: Color = Color.Unspecified,
    disabledContentColor: Color = Color.Unspecified,
): ButtonColors = ButtonDefaults.textButtonColors(containerColor, contentColor, disabledContainerColor, disabledContentColor)

@JvmName("getError_0d7_KjU")
fun errorColorForJava(scheme: ColorScheme): Color = scheme.error
