/*
 * Draws the background behind a swipe-to-dismiss row. The color animates to the error container
 * while the target is an end-to-start swipe and to the surface color otherwise. A delete icon,
 * with a localized description, sits at the end edge in both cases.
 */
package app.ui.files

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.foldpair.app.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RowScope.SwipeDismissBackground(dismissState: SwipeToDismissBoxState) {
    // Keyed on targetValue instead of the current value, so the color changes as soon as the swipe
    // passes the dismiss threshold.
    val color by animateColorAsState(
        when (dismissState.targetValue) {
            SwipeToDismissBoxValue.EndToStart -> MaterialTheme.colorScheme.errorContainer
            else -> MaterialTheme.colorScheme.surface
        },
        label = "dismiss_bg",
    )
    // The box fills the row and aligns the icon to its end, 20 dp from the edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color)
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        Icon(
            Icons.Default.Delete,
            contentDescription = stringResource(R.string.files_delete),
        )
    }
}
