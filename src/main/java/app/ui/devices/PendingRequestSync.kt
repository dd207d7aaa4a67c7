/*
 * Composables here copy values between state holders inside LaunchedEffect blocks keyed on the
 * watched value, so each block runs again only when that value changes. One hands the head of the
 * pending-request list over for review. One clears a flag and a target when something is hidden.
 * One refreshes the device list from a browse result.
 */
package app.ui.devices

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.ui.remotefiles.BrowseResult
import app.ui.remotefiles.DeviceListState
import com.pritabex.app.data.model.RemoteDeviceInfo
import com.pritabex.app.data.model.PendingJoinRequest

@Composable
internal fun PendingRequestSync(
    pendingTopRequests: State<List<PendingJoinRequest>>,
    shownRequestId: MutableState<String?>,
    requestToReview: MutableState<PendingJoinRequest?>,
) {
    LaunchedEffect(pendingTopRequests.value) {
        // Only hand the first pending request over for review once per request id.
        pendingTopRequests.value.firstOrNull()?.let { request ->
            if (shownRequestId.value != request.joinRequestId) {
                shownRequestId.value = request.joinRequestId
                requestToReview.value = request
            }
        }
    }
}

@Composable
private fun <T> ResetWhenHidden(
    visible: State<Boolean>,
    checked: MutableState<Boolean>,
    target: MutableState<T?>,
) {
    LaunchedEffect(visible.value) {
        // Only hiding resets; becoming visible again leaves the current values as they are.
        if (!visible.value) {
            checked.value = false
            target.value = null
        }
    }
}

@Composable
private fun DeviceListSync(
    uiState: State<BrowseResult>,
    devices: MutableState<List<RemoteDeviceInfo>>,
    selectedDevice: MutableState<RemoteDeviceInfo?>,
) {
    LaunchedEffect(uiState.value) {
        // Other BrowseResult states leave both the list and the selection unchanged.
        if (uiState.value is DeviceListState) {
            devices.value = (uiState.value as DeviceListState).devices
            // The selection is kept only while the device is still listed.
            selectedDevice.value = selectedDevice.value?.takeIf { it in devices.value }
        }
    }
}
