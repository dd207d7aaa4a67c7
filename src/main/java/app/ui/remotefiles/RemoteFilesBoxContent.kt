/*
 * Renders the remote-browse area inside a Box, choosing what to show from the current BrowseResult
 * in uiState. It shows a spinner while loading, an error panel with setup help and action buttons,
 * a device list, or a file listing. When the adaptive scaffold is in list-detail mode, the file
 * listing can sit beside a pane list. The class only carries states and callbacks. invoke reads
 * them during composition, so any change to an observed State recomposes the matching branch. The
 * dialog and detail states are passed, unread, into the action objects that the buttons invoke.
 */
package app.ui.remotefiles

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.adaptive.AdaptiveScaffoldState
import app.ui.adaptive.PaneLayout
import app.ui.clipboard.ResetClipboardStateAction
import app.ui.common.PaneItems
import app.ui.files.FilesActionButtons
import app.ui.theme.Dimens
import app.ui.theme.FoldpairColors
import com.foldpair.app.R
import com.pritabex.app.data.repository.BrowseFailureKind
import com.pritabex.app.data.repository.ApiResponseHelpers

/**
 * Holds every input that invoke needs. The MutableState fields are handed by reference to
 * remembered action objects, so they must stay the same instances for as long as this content is
 * shown.
 */
class RemoteFilesBoxContent(
    val onToggle: (Boolean) -> Unit,
    val viewModel: RemoteBrowseViewModel,
    val listDetailState: AdaptiveScaffoldState?,
    val uiState: State<BrowseResult>,
    val context: Context,
    val expandedState: MutableState<Boolean>,
    val dialogState: MutableState<Boolean>,
    val detailState: MutableState<Boolean>,
    val refreshingState: State<Boolean>,
    val onItemClick: (Any?) -> Unit,
    val selectionState: State<*>,
    val pathState: State<*>,
    val itemsState: MutableState<List<String>>,
    val paneState: MutableState<RemoteSelection?>
) {
    @Composable
    operator fun BoxScope.invoke() {
        when (val state = uiState.value) {
            is BrowseResult.DeviceLoadingResult -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            is ErrorState -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // A null device suppresses both the setup classification and the outlined refresh
                // button below.
                val device = state.device
                // Setup detection uses a prefix or substring match on the raw message. For
                // example, "BROWSE_NO_APPROVED_ROOTS: x" on a non-revoked device counts as a setup
                // error. The same message on a revoked device falls back to the generic cloud-off
                // panel.
                val message = state.message
                // Missing approved browse roots is a setup problem on a still-trusted device
                val isSetupError = device != null && !device.isRevoked() && (
                    message.startsWith("BROWSE_NO_APPROVED_ROOTS:") ||
                        message.contains("no folders approved") ||
                        message.contains("no approved browse roots")
                )
                // The column scrolls vertically so a long message plus an expanded setup card
                // stays reachable on short screens.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Shows a settings icon for setup errors and a cloud-off icon for every other
                    // failure.
                    Icon(
                        imageVector = if (isSetupError) Icons.Filled.Settings else Icons.Filled.CloudOff,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = MaterialTheme.colorScheme.outlineVariant
                    )
                    Spacer(Modifier.height(16.dp))
                    // The raw message is passed through RemoteErrorMessages for display. The test
                    // tag lets UI tests find this text.
                    Text(
                        RemoteErrorMessages.resolveErrorMessage(context, state.message),
                        modifier = Modifier.padding(horizontal = 8.dp).testTag("remote_failure_reason"),
                        color = MaterialTheme.colorScheme.error
                    )
                    // The setup title and card appear only for setup errors. The card's expansion
                    // comes from expandedState and changes through onToggle, so its open/closed
                    // state survives when this panel recomposes.
                    if (isSetupError) {
                        Text(
                            text = stringResource(R.string.remote_setup_title),
                            modifier = Modifier.padding(horizontal = 8.dp),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Spacer(Modifier.height(12.dp))
                        RemoteFilesComposables.remoteBrowseSetupCard(
                            expanded = expandedState.value,
                            onToggle = onToggle,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The outlined button is remembered with viewModel and state as keys. A
                        // new error state therefore builds a fresh ConnectActionRunner bound to
                        // that state instead of reusing one holding an old result.
                        if (device != null) {
                            OutlinedButton(
                                onClick = remember(viewModel, state) {
                                    ConnectActionRunner(viewModel, state, 0)
                                }
                            ) {
                                Text(text = stringResource(R.string.action_refresh))
                            }
                        }
                        // Classification uses only the message, with null as the second argument.
                        // A PRO_REQUIRED result replaces the primary button with the pro prompt,
                        // so that case gets no primary ConnectActionRunner.
                        if (
                            ApiResponseHelpers.classifyBrowseFailure(message, null) == BrowseFailureKind.PRO_REQUIRED
                        ) {
                            // The remember call has no keys, so this action is built once and
                            // keeps the same dialogState and detailState references across
                            // recompositions.
                            Button(
                                onClick = remember { ResetClipboardStateAction(dialogState, detailState, 7) }
                            ) {
                                Text(text = stringResource(R.string.pro_labs_pro_required))
                            }
                        } else {
                            // In every other failure kind, the primary button gets its own
                            // remembered ConnectActionRunner, also keyed on viewModel and state.
                            Button(
                                onClick = remember(viewModel, state) {
                                    ConnectActionRunner(viewModel, state, 1)
                                }
                            ) {
                                Text(text = stringResource(R.string.action_refresh))
                            }
                        }
                    }
                }
            }
            is DeviceListState -> RemoteFilesComposables.deviceListContent(
                devices = state.devices,
                expanded = expandedState.value,
                onToggle = onToggle,
                refreshing = refreshingState.value,
                onRepair = remember { ResetClipboardStateAction(dialogState, detailState, 8) },
                onRefresh = remember(viewModel, state) {
                    // The refresh callback is keyed on viewModel and state, so it is rebuilt
                    // whenever a new device-list result arrives. The repair callback above is
                    // remembered once.
                    androidx.compose.foundation.text.o0_2(7, viewModel, state, dialogState, detailState)
                }
            )
            is FileListState -> {
                // The listing content is built once here and invoked in whichever layout branch
                // applies, so both the split and full-width layouts render the same listing.
                val fileListContent = rememberComposableLambda(
                    -551823457,
                    true,
                    FilesActionButtons(state, viewModel, context, onItemClick, selectionState, pathState, 3)
                )
                // List and detail side by side only when the selected pane shows this listing's target
                val selectedTarget = if (listDetailState?.paneLayout == PaneLayout.ListDetail && itemsState.value.isNotEmpty()) {
                    // A selected target is taken only in ListDetail layout with a non-empty
                    // itemsState. Otherwise it stays null, which forces the single-pane branch.
                    paneState.value?.target
                } else {
                    null
                }
                val currentTarget = state.selection?.target
                // The split view needs both targets to be non-null and to match. For example, with
                // a compact layout or an empty itemsState, selectedTarget is null and the listing
                // fills the whole box.
                if (selectedTarget != null && currentTarget != null && selectedTarget.matches(currentTarget)) {
                    Row(Modifier.fillMaxSize()) {
                        val listPadding = PaddingValues(Dimens.listPadding)
                        // The list pane is clamped between 240dp and 320dp wide. Its item content
                        // is remembered on viewModel and state, so a new listing rebuilds the pane
                        // items.
                        LazyColumn(
                            modifier = Modifier.widthIn(240.dp, 320.dp).fillMaxHeight(),
                            contentPadding = listPadding,
                            content = remember(viewModel, state) {
                                PaneItems(itemsState, viewModel, state, 13)
                            }
                        )
                        // The divider takes its color from the current FoldpairColors.
                        VerticalDivider(color = FoldpairColors.current.divider)
                        // weight(1f) gives the listing all the width left over after the list pane
                        // and the divider.
                        Box(modifier = Modifier.fillMaxSize().weight(1f), contentAlignment = Alignment.TopStart) {
                            fileListContent(currentComposer, 6)
                        }
                    }
                } else {
                    // In the fallback, the same listing fills the whole box with no pane list
                    // beside it.
                    fileListContent(currentComposer, 6)
                }
            }
        }
    }
}
