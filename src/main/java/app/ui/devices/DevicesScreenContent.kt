package app.ui.devices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.clipboard2.LambdaSwitch
import app.clipboard.TaskDispatcher
import app.ui.components.PritaBexHeaderScrollEdgeDivider
import app.ui.components.PritaBexScreenHeader
import app.ui.theme.Dimens
import com.foldpair.app.R
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.PendingJoinRequest

// Main content composable for the Devices screen.
// Renders the header, pending join-request banner, and pull-to-refresh list.
@Composable
fun DevicesScreenContent(padding: PaddingValues, viewModel: DevicesViewModel, pendingRequests: State<List<PendingJoinRequest>>, dismissedRequest: MutableState<PendingJoinRequest?>, refreshing: State<Boolean>, devices: List<CachedDevice>, connectedIds: State<Set<String>>, dialogState: MutableState<CachedDevice?>) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(padding)
                .testTag("screen_devices"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PritaBexScreenHeader(
            title = stringResource(R.string.devices_title),
            modifier = Modifier.padding(horizontal = Dimens.screenHorizontal, vertical = Dimens.screenVertical),
            subtitle = stringResource(R.string.devices_subtitle),
        )

        // First pending join request, with the count of the remaining ones
        pendingRequests.value.firstOrNull()?.let { top ->
            LazyItemsHelper.PendingJoinRequestBanner(top, pendingRequests.value.size - 1, remember(top) { LambdaSwitch(19, top, dismissedRequest) })
        }

        // Created here so the divider and the list read the same scroll position.
        val listState = rememberLazyListState()
        // derivedStateOf makes readers recompose only when the derived value changes, not on every
        // scroll offset; remember has no keys, so this is built once per composition of the
        // screen.
        val scrollEdge = remember { derivedStateOf(CleanupResult(listState, 0)) }
        // Sits below the header and banner and above the list.
        PritaBexHeaderScrollEdgeDivider(scrollEdge.value, Modifier.testTag("devices_header_scroll_edge"))
        // Keyed on viewModel so PullToRefreshBox gets the same callback across recompositions.
        val onRefresh = remember(viewModel) { TaskDispatcher(viewModel, 25) }
        // weight(1f) limits the box to the height left after the header and banner; the indicator
        // shows while refreshing.value is true.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize().weight(1f),
            content = {
                PullToRefreshContent(
                    listState = listState,
                    devices = devices,
                    scrollEdge = refreshing,
                    refreshing = connectedIds,
                    viewModel = viewModel,
                    dialogState = dialogState,
                )
            },
        )
    }
}
