@file:JvmName("IconKt")

package app.ui.components

import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// The decompiled Java lambda classes call material3's Icon by its mangled JVM name, which Java
// cannot spell (Icon-ww6aTOc); they import this facade, which hands on with the same defaults.
@JvmName("Icon_ww6aTOc")
@Composable
fun iconForJava(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) = Icon(imageVector, contentDescription, modifier, tint)
