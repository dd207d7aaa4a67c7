/*
 * Shows caller content in a Surface, stacked in a Column inset by Dimens.heroPadding; the modifier
 * styles the Surface, so the padding always sits inside it.
 */
package app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.theme.Dimens

@Composable
fun PritaBexHeroCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Surface(modifier = modifier) {
        Column(
            modifier = Modifier.padding(Dimens.heroPadding),
        ) {
            content()
        }
    }
}
