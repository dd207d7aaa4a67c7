/*
 * Renders a tab label as labelLarge text, centred in a box with Dimens.m horizontal padding.
 */
package app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.ui.theme.Dimens

@Composable
internal fun PillTabLabel(label: String) {
    // The padding is applied to the box, so the box is wider than the text by Dimens.m on each
    // side.
    Box(
        modifier = Modifier.padding(horizontal = Dimens.m),
        contentAlignment = Alignment.Center
    ) {
        Text(label, style = MaterialTheme.typography.labelLarge)
    }
}
