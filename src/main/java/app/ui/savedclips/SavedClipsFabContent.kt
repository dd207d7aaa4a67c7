/*
 * Builds the saved-clips tab's extended floating action button, whose click asks the view model to
 * open the editor with a null argument. The label string is resolved once and shared by the
 * visible text and the semantics block, and the test tag is applied before the semantics modifier.
 */
package app.ui.savedclips

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics

import com.foldpair.app.R
import com.pritabex.app.data.repository.SemanticsActionMapper

@Composable
fun SavedClipsFabContent(viewModel: SavedClipsViewModel) {
    // Resolved once so the button text and the semantics block use the same string.
    val fabLabel = stringResource(R.string.saved_new_clip_fab)
    val taggedModifier = Modifier.testTag("saved_new_clip_fab")
    // Kept across recompositions and rebuilt only when the resolved label changes.
    val semanticsBlock = remember(fabLabel) { SemanticsActionMapper(fabLabel, 10) }
    val fabModifier = taggedModifier.semantics { semanticsBlock(this) }
    // The click action is rebuilt only when a different view model object arrives.
    val onClick = remember(viewModel) { { viewModel.openEditor(null) } }
    ExtendedFloatingActionButton(
        text = { Text(fabLabel) },
        icon = { Icon(Icons.Filled.Add, contentDescription = null) },
        onClick = onClick,
        modifier = fabModifier,
    )
}
