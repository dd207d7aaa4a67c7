/*
 * Shows the remote-files screen inside a pull-to-refresh container and passes most of its state
 * holders unchanged to RemoteFilesBoxContent. The spinner follows isRefreshing. A pull calls
 * viewModel.startBrowse with the current token. Only this function uses token, isRefreshing and
 * padding.
 */
package app.ui.remotefiles

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.ui.adaptive.AdaptiveScaffoldState
import com.pritabex.app.data.model.RemoteDeviceInfo

/**
 * Pull-to-refresh wrapper around [RemoteFilesBoxContent]; pulling down starts a new browse.
 */
@Composable
internal fun RemoteFilesScreenContent(
    viewModel: RemoteBrowseViewModel,
    token: RequestToken?,
    isRefreshing: State<Boolean>,
    onItemClick: (RemoteDeviceInfo) -> Unit,
    listDetailState: AdaptiveScaffoldState,
    uiState: State<ClipUiState>,
    context: Context,
    editorVisible: MutableState<Boolean>,
    pendingDelete: MutableState<Boolean>,
    selectedClip: MutableState<Boolean>,
    onSave: State<Boolean>,
    onAction: (RemoteDeviceInfo) -> Unit,
    pinned: State<Boolean>,
    expanded: State<Boolean>,
    dialogVisible: MutableState<Boolean>,
    menuVisible: MutableState<Boolean>,
    padding: PaddingValues
) {
    // The refresh lambda is remembered on viewModel and token. It is rebuilt only when one of them
    // changes, so later pulls use the new token. The padding is applied and then consumed, so
    // children do not add the same insets again. The test tag lets UI tests find the screen.
    PullToRefreshBox(
        isRefreshing = isRefreshing.value,
        onRefresh = remember(viewModel, token) { { viewModel.startBrowse(token) } },
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .consumeWindowInsets(padding)
            .testTag("screen_remote")
    ) {
        // Every parameter except token, isRefreshing and padding is forwarded under the same name.
        RemoteFilesBoxContent(
            viewModel = viewModel,
            listDetailState = listDetailState,
            uiState = uiState,
            context = context,
            onItemClick = onItemClick,
            editorVisible = editorVisible,
            pendingDelete = pendingDelete,
            selectedClip = selectedClip,
            onSave = onSave,
            onAction = onAction,
            pinned = pinned,
            expanded = expanded,
            dialogVisible = dialogVisible,
            menuVisible = menuVisible,
        )
    }
}
