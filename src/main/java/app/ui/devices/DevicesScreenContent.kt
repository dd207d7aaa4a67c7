/*
 * Assembles the Devices tab. DevicesScreen collects the view model's flows, starts polling and a
 * first refresh, and lays out a Scaffold whose body is DevicesScreenContent: header, a banner for
 * the first pending join request, a scroll-edge divider and the pull-to-refresh list. The
 * join-review, revoke, rename and device-link dialogs each appear while a state holder owned by
 * DevicesScreen is non-null. Rows and the banner receive those holders, and the revoke dialog
 * hands off to rename by setting renaming and clearing pendingRemoval in one click.
 */
package app.ui.devices

import app.ui.contacts.ScreenLambda
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import app.ui.components.PritaBexHeaderScrollEdgeDivider
import app.ui.components.PritaBexScreenHeader
import app.ui.theme.Dimens
import com.foldpair.app.R
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.PendingJoinRequest
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel as viewModel
import app.clipboard3.PairingFingerprint
import app.ui.components.PritaBexSectionCard
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.rememberComposableLambda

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

        // The list state is created here rather than inside the list so the divider above the box
        // reads the same scroll position.
        val listState = rememberLazyListState()
        // derivedStateOf makes readers recompose only when the boolean flips, not on every scroll
        // change; index 0 with offset 10 gives true, and index 0 with offset 0 gives false.
        val scrollEdge = remember { derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0 } }
        PritaBexHeaderScrollEdgeDivider(scrollEdge.value, Modifier.testTag("devices_header_scroll_edge"))
        // Remembered per view model so PullToRefreshBox keeps the same refresh reference across
        // recompositions.
        val onRefresh = remember(viewModel) { viewModel::refresh }
        // weight(1f) gives the list the height left under the header, banner and divider. Note the
        // argument mapping: the refreshing flag goes in as scrollEdge, which hides the empty
        // placeholder during a refresh, and connectedIds goes in as refreshing, which the rows use
        // as their connected-id set.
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

/** The devices tab and its pieces. */
object LazyItemsHelper {

    /**
     * The devices tab: own devices with status and per-device clipboard toggle, pull to refresh,
     * add a device (device link), the pending join-request review (allow / deny), remove (revoke)
     * and rename.
     */
    @Composable
    fun DevicesScreen(viewModel: DevicesViewModel = hiltViewModel()) {
        // devices is unwrapped when passed down, while pendingRequests, refreshing and
        // connectedIds are passed as State and read further down.
        val devices = viewModel.networkState.collectAsState()
        val pendingRequests = viewModel.pendingRequestsState.collectAsState()
        val refreshing = viewModel.busyState.collectAsState()
        val connectedIds = viewModel.approvedIdsState.collectAsState()
        val link = viewModel.actionResultState.collectAsState()
        val message = viewModel.errorMessageState.collectAsState()
        // Any non-null value here disables the join dialog's Allow and Deny buttons.
        val deciding = viewModel.joinRequestState.collectAsState()
        // A non-null requestToReview opens the join dialog; the same holder is handed to the
        // banner's callback, and shownRequestId only goes to PendingRequestSync.
        val requestToReview = remember { mutableStateOf<PendingJoinRequest?>(null) }
        val shownRequestId = remember { mutableStateOf<String?>(null) }
        // A new first pending request opens its review once.
        PendingRequestSync(pendingRequests, shownRequestId, requestToReview)
        // pendingRemoval opens the revoke dialog and renaming opens the rename dialog; each is
        // cleared by its dialog's callbacks.
        val pendingRemoval = remember { mutableStateOf<CachedDevice?>(null) }
        val renaming = remember { mutableStateOf<CachedDevice?>(null) }
        // Remembered so the snackbar host state survives recomposition.
        val snackbarHostState = remember { SnackbarHostState() }

        // Polls the list while the tab is shown.
        DisposableEffect(viewModel) {
            // The returned job is cancelled when the effect leaves composition or the view model
            // changes, so polling stops once the tab is gone.
            val job = viewModel.startPolling()
            onDispose { job.cancel() }
        }
        // Refreshes once on entry, and again only if the view model instance changes.
        LaunchedEffect(viewModel) { viewModel.refresh() }
        // showSnackbar suspends until the snackbar goes away, so consumeMessage runs only after
        // display; a new message text cancels this effect and restarts it with the new text.
        LaunchedEffect(message.value) {
            val text = message.value
            if (text != null) {
                snackbarHostState.showSnackbar(text)
                viewModel.consumeMessage()
            }
        }

        Scaffold(
            floatingActionButton = { DevicesFabContent(viewModel) },
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { padding ->
            DevicesScreenContent(padding, viewModel, pendingRequests, requestToReview, refreshing, devices.value, connectedIds, pendingRemoval)
        }

        // Allow and Deny both send the decision and close the dialog at once, without waiting for
        // the result.
        val request = requestToReview.value
        if (request != null) {
            JoinRequestDialog(
                request = request,
                busy = deciding.value != null,
                onDecide = { allow ->
                    viewModel.approveJoinRequest(request, allow)
                    requestToReview.value = null
                },
                onDismiss = { requestToReview.value = null },
            )
        }
        // The dialog's Rename button copies the device into renaming and clears pendingRemoval, so
        // only the rename dialog shows next.
        val removing = pendingRemoval.value
        if (removing != null) {
            RevokeDialog(
                device = removing,
                viewModel = viewModel,
                pendingRemoval = pendingRemoval,
                onRename = {
                    renaming.value = removing
                    pendingRemoval.value = null
                },
                onDismiss = { pendingRemoval.value = null },
            )
        }
        val renamed = renaming.value
        if (renamed != null) {
            // Saving passes the typed name to renameDevice and closes the dialog; blank names
            // never get here because Save is disabled for them.
            RenameDialog(renamed, onRename = { name -> viewModel.renameDevice(renamed, name); renaming.value = null }, onDismiss = { renaming.value = null })
        }
        // A non-null action result shows the link dialog; both outside dismissal and Done call
        // dismissDeviceLink, the only way it closes here.
        val created = link.value
        if (created != null) {
            AlertDialog(
                onDismissRequest = viewModel::dismissDeviceLink,
                confirmButton = { TextButton(onClick = viewModel::dismissDeviceLink) { Text(stringResource(R.string.devices_done)) } },
                title = { Text(stringResource(R.string.devices_add_device_fab)) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.testTag("devices_link")) {
                        // Account-scope invites show a scan-only prompt, other links show a prompt
                        // that includes the code, and the auth URL appears under either.
                        Text(if (created.isAccountScopeInvite) stringResource(R.string.devices_scan_account) else stringResource(R.string.devices_scan_or_code, created.code))
                        Text(created.authUrl, style = MaterialTheme.typography.bodySmall)
                    }
                },
            )
        }
    }

    /**
     * extraCount is the number of other pending requests beyond the one shown; onReview's return
     * value is ignored by the card's click.
     */
    @Composable
    fun PendingJoinRequestBanner(request: PendingJoinRequest, extraCount: Int, onReview: () -> Any?) {
        PritaBexSectionCard(Modifier.padding(horizontal = 16.dp, vertical = 8.dp).testTag("devices_pending_banner")) {
            PendingJoinRequestBannerContent(request, extraCount) { onReview() }
        }
    }

    /**
     * Tagged with the device id so tests can find a given row; onSettings receives the toggle's
     * new enabled value, while onRevoke takes no argument.
     */
    @Composable
    fun DeviceRow(device: CachedDevice, identity: DeviceRowIdentity, clipboardActive: Boolean, onSettings: (Any?) -> Any?, onRevoke: () -> Any?) {
        PritaBexSectionCard(Modifier.padding(horizontal = 16.dp, vertical = 6.dp).testTag("device_${device.deviceId}")) {
            DeviceItemCardContent(device, identity, { onRevoke() }, clipboardActive) { enabled -> onSettings(enabled) }
        }
    }

    /**
     * The fingerprint is recomputed only when the request id changes; when it is null the body
     * shows only the device name and platform. Both buttons are disabled while busy, but onDismiss
     * still closes the dialog.
     */
    @Composable
    private fun JoinRequestDialog(request: PendingJoinRequest, busy: Boolean, onDecide: (Boolean) -> Unit, onDismiss: () -> Unit) {
        // The joining device shows the same code; it is compared before allowing.
        val fingerprint = remember(request.joinRequestId) { PairingFingerprint.fingerprintOrNull(request.joiningE2ePublicKey) }
        val body = rememberComposableLambda(-1678680293, true, DialogContentLambda(request, fingerprint, busy))
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = { onDecide(true) }, enabled = !busy, modifier = Modifier.testTag("devices_join_allow")) { Text("Allow") } },
            dismissButton = { TextButton(onClick = { onDecide(false) }, enabled = !busy, modifier = Modifier.testTag("devices_join_deny")) { Text("Deny") } },
            title = { Text(stringResource(R.string.devices_approval_needed)) },
            text = { body(currentComposer, 0) },
        )
    }

    /**
     * lostChecked resets to false when the dialog is shown for a different device id, and the body
     * and the confirm button share it, so both see the same flag.
     */
    @Composable
    private fun RevokeDialog(device: CachedDevice, viewModel: DevicesViewModel, pendingRemoval: MutableState<CachedDevice?>, onRename: () -> Unit, onDismiss: () -> Unit) {
        val lostChecked = remember(device.deviceId) { mutableStateOf(false) }
        val confirmButton = rememberComposableLambda(-210792862, true, RevokeDeviceButtonLambda(lostChecked, viewModel, device, pendingRemoval))
        val body = rememberComposableLambda(2007540349, true, ScreenLambda(lostChecked, 3))
        val cancel = rememberComposableLambda(-1041446496, true, ScreenLambda(pendingRemoval, 2))
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { confirmButton(currentComposer, 0) },
            dismissButton = {
                Row {
                    // Rename sits next to Cancel in the dismiss slot, so a device can be renamed
                    // from the same dialog.
                    TextButton(onClick = onRename, modifier = Modifier.testTag("devices_rename")) { Text("Rename") }
                    cancel(currentComposer, 0)
                }
            },
            title = { Text(device.deviceName?.takeIf { it.isNotBlank() } ?: stringResource(R.string.devices_unknown_device)) },
            text = { body(currentComposer, 0) },
        )
    }

    /**
     * The field starts from the current name, or empty when null, and resets only when the device
     * id changes; Save stays disabled for blank or whitespace-only text.
     */
    @Composable
    private fun RenameDialog(device: CachedDevice, onRename: (String) -> Unit, onDismiss: () -> Unit) {
        val name = remember(device.deviceId) { mutableStateOf(device.deviceName.orEmpty()) }
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = { onRename(name.value) }, enabled = name.value.isNotBlank(), modifier = Modifier.testTag("devices_rename_save")) { Text("Save") } },
            dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
            title = { Text("Rename device") },
            text = {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth().testTag("devices_rename_input"),
                    singleLine = true,
                )
            },
        )
    }
}

/** Label of the revoke dialog's confirm button (RevokeDeviceButtonLambda). */
internal val revokeConfirmLabel: @Composable RowScope.() -> Unit = { Text("Remove") }

/** Body of the join-request review (DialogContentLambda): the joining device and the code both devices show. */
internal fun joinRequestBody(request: PendingJoinRequest, fingerprint: String?, busy: Boolean): @Composable ColumnScope.() -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A blank platform falls back to the localized unknown-platform text; the device name is
        // shown as is.
        Text(request.joiningDeviceName + " · " + request.joiningPlatform.ifBlank { stringResource(R.string.devices_unknown_platform) })
        // Without a fingerprint no comparison code is shown at all.
        if (fingerprint != null) Text(fingerprint, style = MaterialTheme.typography.titleMedium)
    }
}

/** One row per device, or the empty placeholder. */
internal fun LazyListScope.DeviceListItems(
    devices: List<CachedDevice>,
    scrollEdge: State<Boolean>,
    viewModel: DevicesViewModel,
    refreshing: State<Set<String>>,
    dialogState: MutableState<CachedDevice?>,
) {
    // With no devices the placeholder shows only while scrollEdge is false, and the early return
    // skips the items call below.
    if (devices.isEmpty()) {
        if (!scrollEdge.value) item(key = "devices_empty") { EmptyDevicesItem() }
        return
    }
    // Keys by device id so rows keep their remembered callbacks when the list reorders, and ids
    // must be unique since LazyColumn rejects duplicate keys. The same list serves as both source
    // and roster, so name collisions are counted within it.
    items(devices.size, key = { devices[it].deviceId }) { index ->
        DeviceListItem(index, devices, devices, viewModel, refreshing, dialogState)
    }
}
