/*
 * Provides two pieces of contacts-area UI wiring. savedClipItems emits one SavedClipItem row and
 * then a divider for every clip, and gives each row seven callbacks backed by remembered handler
 * objects. filesScreenDestination returns a navigation lambda that ignores its back-stack entry
 * and shows FilesScreen with the route, scaffold state, initial id and result callback captured
 * when the lambda was created.
 */
package app.ui.contacts

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import app.clipboard2.ActionCallback
import app.clipboard2.MobileNotificationRoute
import app.ui.adaptive.AdaptiveScaffoldState
import app.ui.clipboard.ClipboardItemAction
import app.ui.files.FilesScreen
import app.ui.savedclips.SavedClipsViewModel
import app.ui.savedclips.SavedClipActionHandler
import app.ui.savedclips.SavedClipItem
import app.ui.savedclips.SavedClipsUiState
import app.ui.theme.LocalAppColors
import com.pritabex.app.data.db.SavedClip
import contacts.Contact
import androidx.navigation.NavBackStackEntry

/** One row per saved clip, each followed by a divider. */
internal fun LazyListScope.savedClipItems(
    clips: List<SavedClip>,
    viewModel: SavedClipsViewModel,
    context: Context,
    uiState: State<SavedClipsUiState>,
) {
    // Each row looks up its text in uiState.value.revealed by clip id, and a clip with no entry
    // passes null text to SavedClipItem. Reading the state here makes the row recompose when that
    // state changes.
    items(clips) { clip ->
        val text = uiState.value.revealed[clip.id]
        // Each handler is remembered per row and keyed on viewModel and clip, plus context for the
        // clipboard one. Recomposition reuses the same objects, and only a changed clip, view
        // model or context builds new ones.
        val action0 = remember(viewModel, clip) { SavedClipActionHandler(viewModel, clip, 0) }
        val clipboardAction = remember(viewModel, clip, context) { ClipboardItemAction(viewModel, clip, context, 2) }
        val action1 = remember(viewModel, clip) { SavedClipActionHandler(viewModel, clip, 1) }
        val action2 = remember(viewModel, clip) { SavedClipActionHandler(viewModel, clip, 2) }
        val action3 = remember(viewModel, clip) { SavedClipActionHandler(viewModel, clip, 3) }
        val action4 = remember(viewModel, clip) { SavedClipActionHandler(viewModel, clip, 4) }
        val action5 = remember(viewModel, clip) { SavedClipActionHandler(viewModel, clip, 5) }
        // The callbacks are positional, and the clipboard action sits in the second slot. Swapping
        // two lambdas here changes which handler a slot runs, and nothing reports it.
        SavedClipItem(clip, text, { action0() }, { clipboardAction.invoke() }, { action1() }, { action2() }, { action3() }, { action4() }, { action5() })
        HorizontalDivider(color = LocalAppColors.current.divider)
    }
}

/** Navigation destination content that shows the files screen. */
internal fun filesScreenDestination(
    route: MobileNotificationRoute,
    scaffoldState: AdaptiveScaffoldState,
    initialId: Long?,
    onResult: (Any?) -> Unit,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    FilesScreen(null, route, scaffoldState, initialId, onResult)
}
