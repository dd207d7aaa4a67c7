/*
 * Draws the shared-folder browser body from the current BrowserState. It shows one of these: a
 * spinner with the device being tried, an upgrade or retry message, an empty notice, or a lazy
 * list of entries. SharedFolderBodyContent picks the branch on each recomposition, fileList builds
 * one ListItem per entry, and asString turns a BrowserError into display text. Both retry buttons
 * reset the view model before calling onRetry. Row actions write their failures to the shared
 * errorState, so they surface in one place.
 */
package app.ui.sharedfolder

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.runtime.getValue
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.foldpair.app.R

import app.ui.remotefiles.RemoteErrorMessages.resolveErrorMessage

/**
 * Holds State objects rather than plain values, so invoke reads the latest value on each
 * recomposition.
 */
internal class SharedFolderBodyContent(
    private val viewModel: BrowseViewModel,
    private val onRetry: () -> Unit,
    private val itemsState: androidx.compose.runtime.State<ListingState?>,
    private val selectedState: androidx.compose.runtime.State<SharedFolderCrumb?>,
    private val context: android.content.Context,
    private val onOpenFolder: (SharedFolderCrumb) -> Unit,
    private val onSelectFolder: (SharedFolderCrumb) -> Unit,
    private val browseState: androidx.compose.runtime.State<BrowserState>,
    private val proState: androidx.compose.runtime.State<Boolean>,
    private val showUpgrade: androidx.compose.runtime.MutableState<Boolean>,
    private val pendingPath: androidx.compose.runtime.MutableState<SharedFolderCrumb?>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // The Scaffold's padding is applied first, so each state's content sits inside the bars;
        // content starts top-left unless a branch aligns itself to the centre.
        Box(
            Modifier.fillMaxSize().padding(innerPadding),
            Alignment.TopStart,
        ) {
            // The branch is chosen from browseState, not itemsState; itemsState only reaches
            // fileList.
            when (val listing = browseState.value) {
                is LoadingState -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    val deviceName = listing.tryingDeviceName
                    // The device line appears only when more than one device is being tried and a
                    // name is known. For example, a name with tryingIndex 2 and tryingTotal 3
                    // fills sf_trying_device, while a total of 1 shows the spinner alone.
                    if (listing.tryingTotal > 1 && deviceName != null) {
                        Spacer(Modifier.height(12.dp))
                        Text(
                            text = stringResource(
                                R.string.sf_trying_device,
                                deviceName,
                                listing.tryingIndex,
                                listing.tryingTotal,
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                // The upgrade button is disabled once proState is true; tapping it raises
                // showUpgrade and clears pendingPath.
                NeedsPro -> {
                    SharedFolderBrowserUi.message(
                        icon = Icons.Default.Lock,
                        title = stringResource(R.string.sf_pro_title),
                        body = stringResource(R.string.sf_pro_body),
                        actionText = stringResource(R.string.sf_pro_upgrade),
                        actionEnabled = !proState.value,
                        testTag = "shared-folder-needs-pro",
                        onAction = {
                            showUpgrade.value = true
                            pendingPath.value = null
                        },
                    )
                }

                // Both states share one message, and the body string is chosen by comparing with
                // RemoteAccessUnavailableState, so OfflineState gets sf_no_computer. Retry resets
                // the view model before onRetry runs.
                OfflineState, RemoteAccessUnavailableState -> {
                    SharedFolderBrowserUi.message(
                        icon = Icons.Default.CloudOff,
                        title = null,
                        body = stringResource(
                            if (listing == RemoteAccessUnavailableState) {
                                R.string.sf_remote_access_unavailable
                            } else {
                                R.string.sf_no_computer
                            }
                        ),
                        actionText = stringResource(R.string.sf_retry),
                        testTag = "shared-folder-no-computer",
                        onAction = {
                            viewModel.reset()
                            onRetry()
                        },
                    )
                }

                is FailedState -> SharedFolderBrowserUi.message(
                    icon = Icons.Default.CloudOff,
                    title = null,
                    body = listing.error.asString(),
                    actionText = stringResource(R.string.sf_retry),
                    testTag = "shared-folder-failed",
                    onAction = {
                        viewModel.reset()
                        onRetry()
                    },
                )

                is ListingState -> {
                    // An empty listing shows a centred notice instead of an empty LazyColumn.
                    if (listing.entries.isEmpty()) {
                        Text(
                            stringResource(R.string.sf_empty),
                            Modifier.align(Alignment.Center)
                        )
                    } else {
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            fileList(
                                listing,
                                viewModel,
                                context,
                                onOpenFolder,
                                onSelectFolder,
                                itemsState,
                                selectedState,
                                errorState,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Composable because stringResource and LocalContext.current only work inside composition.
 */
@Composable
internal fun BrowserError.asString(): String {
    // Session errors map to fixed strings; a RemoteMessage's text goes through resolveErrorMessage
    // with the current context.
    return when (this) {
        BrowserError.SessionChanged -> stringResource(R.string.sf_session_changed)
        BrowserError.SessionExpired -> stringResource(R.string.sf_session_expired)
        is RemoteMessage -> resolveErrorMessage(
            LocalContext.current,
            message
        )
    }
}

/**
 * Rows of the shown listing. A folder tap opens it (onOpenFolder hears of it) and a long press
 * selects it; a file tap opens a temporary copy, and its menu opens, exports or shares it. The
 * row being fetched shows a spinner; fetch failures go to errorState.
 */
@OptIn(ExperimentalFoundationApi::class)
internal fun LazyListScope.fileList(
    listing: ListingState,
    viewModel: BrowseViewModel,
    context: Context,
    onOpenFolder: (SharedFolderCrumb) -> Unit,
    onSelectFolder: (SharedFolderCrumb) -> Unit,
    itemsState: State<ListingState?>,
    selectedState: State<SharedFolderCrumb?>,
    errorState: MutableState<String?>,
) {
    // Rows are keyed by path, so row state follows a path when entries move, and paths must be
    // unique within one listing because LazyColumn rejects duplicate keys.
    items(listing.entries, key = { it.path }) { entry ->
        val fetchingPath by viewModel.selectedSourcePath.collectAsState()
        // Each row collects selectedSourcePath itself, and only the row whose path matches it gets
        // the fetching flag below. Menu state is remembered per path, so it resets when a row's
        // path changes.
        val menuExpanded = remember(entry.path) { mutableStateOf(false) }
        // pending starts true for each path and is handed to both click actions.
        val pending = remember(entry.path) { mutableStateOf(true) }
        // Each failure message overwrites errorState, so only the latest one is kept.
        val onError: (String) -> Unit = { errorState.value = it }
        val crumb = SharedFolderCrumb(entry.name, entry.path)
        // open runs on every tap: after onOpenFolder for a folder, and alone for a file.
        val open = EntryClickAction(entry, viewModel, onError, context, {}, pending)
        // Name and icon content are remembered composable lambdas, invoked with currentComposer
        // inside the ListItem slots.
        val name = rememberComposableLambda(1171621825, true, EntryNameText(entry))
        val icon = rememberComposableLambda(1351742405, true, EntryIcon(entry))
        // A long press acts only on folders; files ignore it.
        ListItem(
            headlineContent = { name(currentComposer, 0) },
            modifier = Modifier.fillMaxWidth().combinedClickable(
                onLongClick = { if (entry.isDirectory) onSelectFolder(crumb) },
                onClick = {
                    if (entry.isDirectory) onOpenFolder(crumb)
                    open()
                },
            ),
            leadingContent = { icon(currentComposer, 0) },
            trailingContent = {
                if (entry.isDirectory && selectedState.value?.path == entry.path) {
                    // The selected folder, matched by path, shows a check in place of its row
                    // menu.
                    Icon(Icons.Default.Check, contentDescription = null)
                } else {
                    // Files and unselected folders get the menu, with the fetching flag true only
                    // when selectedSourcePath equals this row's path.
                    EntryRowContent(
                        entry,
                        fetchingPath == entry.path,
                        menuExpanded,
                        open,
                        SaveEntryAction(viewModel, entry, onError, {}, context),
                        EntryClickAction(viewModel, entry, onError, context, {}, pending),
                    ).Content()
                }
            },
        )
    }
}
