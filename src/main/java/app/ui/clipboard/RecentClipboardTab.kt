/*
 * Builds the body lambda that a Scaffold passes its inner padding to: a full-size LazyColumn
 * tagged clipboard_history_list that applies the padding, consumes those window insets so nested
 * content does not pad them again, and adds 16dp at the bottom. The rows come from
 * recentClipboardItems, and listState is used only by the column.
 */
package app.ui.clipboard

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pritabex.app.data.model.ClipboardLatestResponse

// Scaffold body of the recent clipboard tab: the history list, inset by the scaffold padding.
internal fun recentClipboardTabContent(
    listState: LazyListState,
    enabled: Boolean,
    query: String?,
    viewModel: ClipboardViewModel,
    clipboardState: State<*>,
    context: Context,
    onSelectedItemIdChange: (String?) -> Unit,
    restore: ClipboardRestoreState,
    latestResponse: ClipboardLatestResponse?,
    items: List<*>,
    selectedIndex: Int,
    selectedId: MutableState<String?>,
    onCopy: (String) -> Unit,
    onDelete: (String) -> Unit,
): @Composable (PaddingValues) -> Unit = { padding ->
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .consumeWindowInsets(padding)
            .testTag("clipboard_history_list"),
        state = listState,
        contentPadding = PaddingValues(bottom = 16.dp),
    ) {
        // Arguments are positional and ordered differently from this function's parameters, with
        // restore and latestResponse before items, so reordering either signature needs care;
        // listState is the one parameter not forwarded.
        recentClipboardItems(
            enabled,
            query,
            restore,
            latestResponse,
            items,
            selectedIndex,
            viewModel,
            clipboardState,
            context,
            onSelectedItemIdChange,
            selectedId,
            onCopy,
            onDelete,
        )
    }
}
