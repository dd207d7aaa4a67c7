/*
 * Hosts the scrollable device list inside the pull-to-refresh box. It uses the caller's
 * LazyListState so the header divider tracks the same scroll position, and forwards every state
 * holder unchanged to DeviceListItems.
 */
package app.ui.devices

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pritabex.app.data.db.CachedDevice

// Scrolls the devices list with 6dp of top padding and 112dp of bottom padding.
@Composable
fun BoxScope.PullToRefreshContent(listState: LazyListState, devices: List<CachedDevice>, scrollEdge: State<Boolean>, refreshing: State<Set<String>>, viewModel: DevicesViewModel, dialogState: MutableState<CachedDevice?>) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(top = 6.dp, bottom = 112.dp),
    ) {
        // scrollEdge carries whatever flag the caller passes; DevicesScreenContent passes its
        // refreshing state here, which hides the empty placeholder during a refresh.
        DeviceListItems(devices = devices, scrollEdge = scrollEdge, viewModel = viewModel, refreshing = refreshing, dialogState = dialogState)
    }
}
