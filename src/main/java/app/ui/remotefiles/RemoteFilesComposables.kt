/*
 * Renders the remote-files screen in two modes. It shows a list of known devices, or, once one is
 * being browsed, that device's folder contents with a breadcrumb bar and open, download and share
 * actions for each file. RemoteFilesScreen collects the view model's StateFlows, caches the last
 * device list and file listing in local state, and routes every user action back into the view
 * model. DeviceListContent, DeviceRow, FileListContent and BreadcrumbBar are stateless and receive
 * everything through parameters and callbacks. An upgrade dialog is driven by local upgrading and
 * toast flags, which are cleared when loading starts, when the dialog closes and on resume. The
 * top-level helpers map file extensions to icons, start open or share intents through
 * RelaySupport.runWithFailureReport, and convert a repository outcome into a BrowseResult.
 */
package app.ui.remotefiles

import androidx.hilt.navigation.compose.hiltViewModel
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.DevicesOther
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Laptop
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.hilt.navigation.compose.hiltViewModel as viewModel
import app.ui.components.ProUpgradeDialog
import app.ui.components.PritaBexCard
import app.ui.components.PritaBexDestructiveAction
import app.ui.components.PritaBexHeaderScrollEdgeDivider
import app.ui.components.PritaBexPrimaryAction
import app.ui.components.PritaBexScreenHeader
import app.ui.adaptive.AdaptiveScaffoldState
import app.ui.theme.CornerRadii
import app.ui.theme.Dimens
import app.ui.theme.FoldpairColors
import com.foldpair.app.R
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.RemoteDeviceInfo
import com.pritabex.app.data.repository.ApiResponseHelpers
import com.pritabex.app.data.repository.BrowseFailureKind
import com.pritabex.app.data.repository.RemoteBrowseFailure
import com.pritabex.app.data.repository.RemoteBrowseSuccess
import com.pritabex.app.data.repository.RemoteFetchProgress
import com.pritabex.app.data.repository.RemoteBrowseResult
import java.io.File
import kotlinx.coroutines.launch

/**
 * Keys are lower-case extensions without the dot. getFileIcon lower-cases before the lookup, so
 * keys must stay lower-case or they will never match. An extension that is not listed falls back
 * to the Description icon there, so "doc", "txt", "md" and "log" here give the same result as an
 * unknown extension.
 */
private val FILE_ICONS_MAP = mapOf<String, ImageVector>(
    "jpg" to Icons.Default.Image, "jpeg" to Icons.Default.Image, "png" to Icons.Default.Image,
    "gif" to Icons.Default.Image, "svg" to Icons.Default.Image, "webp" to Icons.Default.Image,
    "bmp" to Icons.Default.Image, "mp3" to Icons.Default.AudioFile, "wav" to Icons.Default.AudioFile,
    "ogg" to Icons.Default.AudioFile, "flac" to Icons.Default.AudioFile, "aac" to Icons.Default.AudioFile,
    "mp4" to Icons.Default.VideoFile, "avi" to Icons.Default.VideoFile, "mkv" to Icons.Default.VideoFile,
    "mov" to Icons.Default.VideoFile, "webm" to Icons.Default.VideoFile,
    "zip" to Icons.Default.FolderZip, "rar" to Icons.Default.FolderZip, "7z" to Icons.Default.FolderZip,
    "tar" to Icons.Default.FolderZip, "gz" to Icons.Default.FolderZip,
    "pdf" to Icons.Default.PictureAsPdf,
    "doc" to Icons.Default.Description, "docx" to Icons.Default.Description,
    "txt" to Icons.Default.Description, "md" to Icons.Default.Description,
    "apk" to Icons.Default.Android,
    "xls" to Icons.Default.TableChart, "xlsx" to Icons.Default.TableChart, "csv" to Icons.Default.TableChart,
    "log" to Icons.Default.Description,
)

/**
 * Owns only transient UI flags (the upgrade dialog, its error text, the help toggle and the cached
 * lists); everything else is read from the view model. Any browse value that is not a
 * FileListState, such as DevicesState or ErrorState, falls through to the device list built from
 * knownDevices, an ErrorState with its reason above it.
 */
@Composable
fun RemoteFilesScreen(
    viewModel: RemoteBrowseViewModel = hiltViewModel(),
    scaffoldState: AdaptiveScaffoldState,
) {
    val browse by viewModel.state.collectAsState()
    // The token is read on every composition and handed back to browse and refresh, so each
    // request carries the token of the state the user was looking at.
    val browseToken = browse.actionToken
    val error by viewModel.error.collectAsState()
    val loading by viewModel.loadingSource.collectAsState()
    val selDevice by viewModel.feed.collectAsState()
    var upgrading by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<String?>(null) }
    // Restarts whenever upgrading changes. Closing the dialog always clears its error text, so
    // reopening it never shows a stale failure.
    LaunchedEffect(upgrading) {
        if (!upgrading) toast = null
    }
    val pendingError by viewModel.selectedDeviceSource.collectAsState()
    val crumbs by viewModel.pendingErrorSource.collectAsState()

    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val uriHandler = LocalUriHandler.current
    // Resolved here during composition because stringResource is composable and cannot be called
    // inside the non-composable onFailure callback.
    val upgradeFailedMessage = stringResource(R.string.sf_upgrade_failed)
    val snackbarHost = remember { SnackbarHostState() }
    val snackbarScope = rememberCoroutineScope()
    // Private preferences file for UI-only flags. It is remembered so the lookup runs once for as
    // long as the screen stays in composition.
    val prefs = remember { context.getSharedPreferences("pritabex_ui_preferences", Context.MODE_PRIVATE) }
    // The initial value is read once from preferences; later changes must go through updateHelp so
    // the in-memory flag and the stored value stay in step.
    var showHelp by remember { mutableStateOf(prefs.getBoolean("remote_help_expanded", false)) }
    // Cached apart from browse so the device list keeps its contents while browse holds a
    // non-device state, for example an ErrorState after a failed connect.
    var knownDevices by remember { mutableStateOf(emptyList<RemoteDeviceInfo>()) }
    // Persists the help section state so it survives restarts
    val updateHelp: (Boolean) -> Unit = remember(prefs) {
        { show ->
            showHelp = show
            // The memory flag is set first and apply() writes to disk asynchronously, so the UI
            // does not wait for the write.
            prefs.edit().putBoolean("remote_help_expanded", show).apply()
        }
    }
    // The lifecycle observer below is created once per lifecycleOwner. Reading through
    // rememberUpdatedState gives it the latest token, not the one captured when the observer was
    // built.
    val currentBrowseToken by rememberUpdatedState(browseToken)

    // Keyed on Unit, so the device load runs once when the screen enters composition and not on
    // recompositions.
    LaunchedEffect(Unit) {
        viewModel.loadDevices()
    }

    // Keyed on lifecycleOwner so the observer is re-registered if the owner changes. onDispose
    // removes it, so no callbacks reach the view model after the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // A newly added observer is brought up to the owner's current state. When the
                // screen starts while already resumed, this refresh therefore runs in addition to
                // the loadDevices call above.
                viewModel.refresh(currentBrowseToken)
                // upgrading and toast are state-backed delegates, so this reads the current dialog
                // flag. Returning to the app, for example from a purchase page opened through
                // onOpenUrl, drops any old error message.
                if (upgrading) toast = null
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Restarts on every change of loading but acts only when it turns true, closing the dialog and
    // clearing its error.
    LaunchedEffect(loading) {
        if (loading) {
            upgrading = false
            toast = null
        }
    }

    // Keeps the most recent FileListState seen in browse, even after browse moves to another
    // state.
    var lastSelection by remember { mutableStateOf<FileListState?>(null) }
    // Runs on every new browse value. The else branch leaves both caches untouched. Example: a
    // DevicesState with two devices sets knownDevices to those two, and a later ErrorState keeps
    // them on screen.
    LaunchedEffect(browse) {
        when (val current = browse) {
            is DeviceListState -> knownDevices = current.devices
            is FileListState -> lastSelection = current
            else -> Unit
        }
    }

    // Remembered so the same lambda instance is passed on recomposition. openFile errors become a
    // snackbar launched in the composition scope, because showSnackbar suspends.
    val openDownloaded: (File) -> Unit = remember(snackbarScope, context) {
        { file ->
            openFile(context, file) { message ->
                snackbarScope.launch { snackbarHost.showSnackbar(message) }
            }
        }
    }

    val shareDownloaded: (File) -> Unit = remember(snackbarScope, context) {
        { file ->
            shareFile(context, file) { message ->
                snackbarScope.launch { snackbarHost.showSnackbar(message) }
            }
        }
    }

    // Shown only while upgrading is true, which is set by the onUpgrade callback of nearby device
    // rows and by the upgrade button of a Pro refusal.
    if (upgrading) {
        // Each purchase attempt first clears the previous error. Failure shows the preloaded
        // upgradeFailedMessage, success closes the dialog, and the view model may open a URL
        // through the platform uriHandler.
        ProUpgradeDialog(
            title = stringResource(R.string.sf_pro_title),
            subtitle = stringResource(R.string.remote_pro_body),
            isLoading = selDevice,
            errorMessage = toast,
            onDismiss = {
                upgrading = false
                toast = null
            },
            onContinue = { plan ->
                toast = null
                viewModel.purchasePro(
                    plan = plan,
                    onOpenUrl = { url -> uriHandler.openUri(url) },
                    onFailure = { toast = upgradeFailedMessage },
                    onSuccess = { upgrading = false },
                )
            },
        )
    }

    // The Scaffold's inner padding is applied to the Box so content is laid out inside the area
    // the Scaffold reserves around its slots, including the snackbar host.
    Scaffold(
        snackbarHost = {
            SnackbarHost(hostState = snackbarHost) { data ->
                Snackbar(snackbarData = data)
            }
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // For a file listing, directories navigate in and file taps call downloadFile with
            // openDownloaded, so the file is opened after it has been fetched. The download button
            // calls downloadFile without that callback. In the device branch, onConnect and
            // onEntryClick both call browse with the current token.
            when (val current = browse) {
                is FileListState -> FileListContent(
                    state = current,
                    downloadingPath = pendingError.orEmpty(),
                    progress = crumbs,
                    onRetry = { viewModel.reloadCurrentDevice() },
                    onNavigateInto = { entry -> viewModel.navigateInto(entry) },
                    onNavigateUp = { viewModel.navigateUp() },
                    onOpen = { entry -> viewModel.downloadFile(entry, onDownloaded = openDownloaded) },
                    onDownload = { entry -> viewModel.downloadFile(entry) },
                    onShare = { entry -> viewModel.downloadFile(entry, onDownloaded = shareDownloaded) },
                )
                // A refused browse shows its reason above the devices, and a Pro refusal the way
                // to the upgrade dialog.
                else -> Column {
                    if (current is ErrorState) {
                        Text(
                            RemoteErrorMessages.resolveErrorMessage(context, current.message),
                            modifier = Modifier.padding(horizontal = 16.dp).testTag("remote_failure_reason"),
                            color = MaterialTheme.colorScheme.error,
                        )
                        if (ApiResponseHelpers.classifyBrowseFailure(current.message, null) == BrowseFailureKind.PRO_REQUIRED) {
                            Button(onClick = { upgrading = true }, modifier = Modifier.padding(horizontal = 16.dp)) {
                                Text(text = stringResource(R.string.pro_labs_pro_required))
                            }
                        }
                    }
                    DeviceListContent(
                        devices = knownDevices,
                        needsPro = loading,
                        onConnect = { dev -> viewModel.browse(dev, browseToken) },
                        canConnect = error == null,
                        onUpgrade = { upgrading = true },
                        onEntryClick = { dev -> viewModel.browse(dev, browseToken) },
                    )
                }
            }
        }
    }
}

/**
 * Splits devices into browsable ones, listed under the paired header, and the rest, listed under
 * the nearby header. Click handling for nearby rows depends on canConnect first, then needsPro.
 */
@Composable
fun DeviceListContent(
    devices: List<RemoteDeviceInfo>,
    needsPro: Boolean,
    onConnect: (RemoteDeviceInfo) -> Unit,
    canConnect: Boolean,
    onUpgrade: () -> Unit,
    onEntryClick: (RemoteDeviceInfo) -> Unit,
) {
    // Devices are matched by trimmed, lower-cased name and platform
    fun getDeviceKey(dev: RemoteDeviceInfo): Pair<String, String>? {
        // A null, empty or whitespace-only name gives a null key, so such devices can never be
        // treated as duplicates. Example: "  Pixel " becomes "pixel".
        val name = dev.deviceName?.trim()?.lowercase().takeIf { !it.isNullOrEmpty() }
            ?: return null
        // A missing platform becomes "", so a null platform matches a platform of "" or "  " on
        // another entry.
        return name to (dev.platform?.trim()?.lowercase().orEmpty())
    }
    val paired = devices.filter { it.canBrowseRemotely }
    val pairedKeys = paired.mapNotNull { getDeviceKey(it) }.toSet()
    // Hide non-browsable entries that duplicate a browsable device
    val others = devices.filter {
        // Kept when the key is null (null != false is true) or when the key is not among the
        // paired keys. Example: paired ("laptop", "windows") hides a non-browsable "Laptop" with
        // platform "Windows ", while an unnamed device stays listed.
        !it.canBrowseRemotely && getDeviceKey(it)?.let { key -> key !in pairedKeys } != false
    }
    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
    ) {
        // The empty-state check uses the raw list, so the header and the empty hint appear only
        // when no devices are known at all.
        if (devices.isEmpty()) {
            PritaBexScreenHeader(
                title = stringResource(R.string.remote_title),
                modifier = Modifier.padding(horizontal = Dimens.spacingLarge, vertical = Dimens.spacingMedium),
                subtitle = stringResource(R.string.remote_subtitle),
            )
            Box(
                modifier = Modifier.fillMaxSize().weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        modifier = Modifier.size(64.dp),
                        imageVector = Icons.Default.DevicesOther,
                        contentDescription = null,
                        tint = FoldpairColors.current.textMuted,
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = stringResource(R.string.remote_no_devices),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = stringResource(R.string.remote_no_devices_hint),
                        style = MaterialTheme.typography.bodyMedium,
                        color = FoldpairColors.current.textMuted,
                    )
                }
            }
        } else {
            // Within this branch devices is non-empty, so hasItems is true here. derivedStateOf
            // recomputes only when the scroll position changes.
            val hasItems by rememberUpdatedState(devices.isNotEmpty())
            val listState = rememberLazyListState()
            // True once the list has moved off the very top. Example: index 0 with offset 12 gives
            // true, and index 0 with offset 0 gives false. It controls the divider under the
            // header.
            val atItemZero by remember {
                derivedStateOf {
                    hasItems && (listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0)
                }
            }
            PritaBexHeaderScrollEdgeDivider(
                visible = atItemZero,
                modifier = Modifier.testTag("remote_devices_header_scroll_edge"),
            )
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1f),
                state = listState,
                contentPadding = PaddingValues(top = Dimens.spacingSmall, bottom = Dimens.spacingLarge),
            ) {
                // The paired header and its rows are omitted together when no browsable device
                // exists. The nearby header is always emitted, even when others is empty.
                if (paired.isNotEmpty()) {
                    item {
                        Text(
                            text = stringResource(R.string.remote_paired_devices),
                            style = MaterialTheme.typography.labelLarge,
                            color = FoldpairColors.current.textMuted,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        )
                    }
                    // Paired rows always get a click handler, so they always show the chevron and
                    // the focus border.
                    items(paired) { dev ->
                        DeviceRow(
                            info = dev,
                            onClick = { onEntryClick(dev) },
                        )
                    }
                }
                item {
                    Text(
                        text = stringResource(R.string.remote_nearby_devices),
                        style = MaterialTheme.typography.labelLarge,
                        color = FoldpairColors.current.textMuted,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                }
                items(others) { dev ->
                    DeviceRow(
                        info = dev,
                        onClick = when {
                            // The outer braces form the branch block and the inner braces form the
                            // lambda it yields. canConnect takes priority over needsPro, and with
                            // neither, onClick is null.
                            canConnect -> { { onConnect(dev) } }
                            needsPro -> onUpgrade
                            else -> null
                        },
                    )
                }
            }
        }
    }
}

/**
 * A null onClick makes the row inert, with no chevron, click handling or focus outline.
 */
@Composable
fun DeviceRow(
    info: RemoteDeviceInfo,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    var isFocused by remember { mutableStateOf(false) }
    // The platform is lower-cased but not trimmed, so " windows" or an unlisted platform falls to
    // the generic Devices icon.
    val platformIcon = when (info.platform?.lowercase()) {
        "mac", "macos" -> Icons.Default.Laptop
        "windows" -> Icons.Default.DesktopWindows
        "linux" -> Icons.Default.Computer
        "ios" -> Icons.Default.PhoneIphone
        "android" -> Icons.Default.PhoneAndroid
        else -> Icons.Default.Devices
    }
    // The chevron only appears when the row can be clicked, which matches the clickable modifier
    // below.
    val trailing: (@Composable () -> Unit)? = if (onClick != null) {
        {
            Icon(imageVector = Icons.Default.ChevronRight, contentDescription = null)
        }
    } else null
    // Clickable rows get a focus outline for D-pad and keyboard navigation
    val rowModifier = if (onClick != null) {
        // The border is always 2dp wide and only its colour changes, so gaining focus does not
        // shift the layout. The empty onLongClick means a long press does nothing.
        modifier
            .fillMaxWidth()
            .combinedClickable(onLongClick = {}, onClick = onClick)
            .onFocusChanged { state -> isFocused = state.isFocused }
            .border(
                2.dp,
                if (isFocused) MaterialTheme.colorScheme.primary else Color.Transparent,
                RoundedCornerShape(CornerRadii.small),
            )
    } else modifier.fillMaxWidth()
    // A null device name shows as "Unknown Device", and a null platform shows an empty supporting
    // line.
    ListItem(
        headlineContent = {
            Text(
                text = info.deviceName ?: "Unknown Device",
                style = MaterialTheme.typography.titleSmall,
            )
        },
        modifier = rowModifier,
        supportingContent = {
            Text(
                text = info.platform.orEmpty(),
                style = MaterialTheme.typography.bodySmall,
                color = FoldpairColors.current.textMuted,
            )
        },
        leadingContent = {
            Icon(imageVector = platformIcon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(32.dp))
        },
        trailingContent = trailing,
    )
}

/**
 * Shows the current folder of state.device. Directories navigate in, while files expose open on
 * tap plus download and share buttons.
 */
@Composable
fun FileListContent(
    state: FileListState,
    downloadingPath: String,
    progress: RemoteFetchProgress?,
    onRetry: () -> Unit,
    onNavigateInto: (BrowseEntry) -> Unit,
    onNavigateUp: () -> Unit,
    onOpen: (BrowseEntry) -> Unit,
    onDownload: (BrowseEntry) -> Unit,
    onShare: (BrowseEntry) -> Unit,
) {
    val device = state.device
    // Same scroll detection as the device list. It drives the divider drawn by BreadcrumbBar under
    // the crumbs.
    val hasEntries by rememberUpdatedState(state.entries.isNotEmpty())
    val listState = rememberLazyListState()
    val atItemZero by remember {
        derivedStateOf {
            hasEntries && (listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0)
        }
    }
    val modifier = Modifier.fillMaxSize()
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // When the device name is null, the subtitle falls back to remote_this_device while the
        // breadcrumb chip uses remote_device.
        PritaBexScreenHeader(
            title = stringResource(R.string.remote_files_title),
            modifier = Modifier.padding(horizontal = Dimens.spacingLarge, vertical = Dimens.spacingMedium),
            subtitle = stringResource(R.string.remote_files_subtitle, device.deviceName ?: stringResource(R.string.remote_this_device)),
        )
        // Both the back arrow and the device chip inside the bar call onNavigateUp; the crumb
        // names are display-only.
        BreadcrumbBar(
            currentName = device.deviceName ?: stringResource(R.string.remote_device),
            crumbs = state.crumbs,
            onClick = onNavigateUp,
            scrolled = atItemZero,
        )
        // An empty crumb list means the device root, which shows remote_no_files; any deeper empty
        // folder shows remote_empty_folder.
        if (state.entries.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top,
                ) {
                    Icon(
                        modifier = Modifier.size(64.dp),
                        imageVector = Icons.Default.FolderOpen,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.outlineVariant,
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = if (state.crumbs.isEmpty()) stringResource(R.string.remote_no_files) else stringResource(R.string.remote_empty_folder),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(horizontal = 32.dp),
                    )
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
            ) {
                // Tapping a row navigates into a directory or passes a file to onOpen. Directories
                // have no trailing actions, and file icons come from getFileIcon by extension.
                items(state.entries) { entry ->
                    ListItem(
                        headlineContent = { Text(entry.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { if (entry.isDirectory) onNavigateInto(entry) else onOpen(entry) },
                        leadingContent = {
                            Icon(
                                imageVector = if (entry.isDirectory) Icons.Default.Folder else getFileIcon(entry.name),
                                contentDescription = null,
                                tint = if (entry.isDirectory) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                                modifier = Modifier.size(20.dp),
                            )
                        },
                        trailingContent = if (entry.isDirectory) null else {
                            {
                                // The icon buttons handle their own clicks, so download and share
                                // each call only their own callback.
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    IconButton(onClick = { onDownload(entry) }) {
                                        Icon(
                                            imageVector = Icons.Default.Download,
                                            contentDescription = stringResource(R.string.remote_download),
                                            modifier = Modifier.size(24.dp),
                                        )
                                    }
                                    IconButton(onClick = { onShare(entry) }) {
                                        Icon(
                                            imageVector = Icons.Default.Share,
                                            contentDescription = null,
                                            modifier = Modifier.size(24.dp),
                                        )
                                    }
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}

// The crumb bar's back arrow (first-commit BackIconContent).
private val remoteBackIcon = composableLambdaInstance(1413414066, false, BackIconContent.INSTANCE)

/**
 * The Row and the divider are emitted as siblings, so the divider lands directly under the bar in
 * the caller's Column.
 */
@Composable
fun BreadcrumbBar(
    currentName: String,
    crumbs: List<Crumb>,
    onClick: () -> Unit,
    scrolled: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onClick,
        ) {
            remoteBackIcon(currentComposer, 0)
        }
        Spacer(modifier = Modifier.width(4.dp))
        SuggestionChip(
            onClick = onClick,
            label = { Text(currentName, style = MaterialTheme.typography.labelMedium) },
            icon = { Icon(Icons.Default.Devices, contentDescription = null, modifier = Modifier.size(16.dp)) },
        )
        // Each crumb is preceded by a separator. Example: crumbs Docs and Work on device "Desk"
        // read "Desk / Docs / Work", and each name is ellipsized to one line.
        crumbs.forEach { crumb ->
            Text(
                text = " / ",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline,
            )
            Text(
                text = crumb.name,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    // Kept outside the Row so it spans the full width below the crumbs instead of sitting after
    // the last one.
    PritaBexHeaderScrollEdgeDivider(
        visible = scrolled,
        modifier = Modifier.testTag("remote_files_header_scroll_edge"),
    )
}

/**
 * Shows a setup prompt with actions passed back as RemoteBrowseSetupAction values. Start receiver
 * appears only when isConnected is false; pair device is always offered.
 */
@Composable
fun RemoteBrowseSetupCard(
    isConnected: Boolean,
    onSetupAction: (RemoteBrowseSetupAction) -> Unit,
    modifier: Modifier,
) {
    PritaBexCard(
        modifier = modifier,
        content = {
            Row(
                modifier = Modifier.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = null,
                    tint = Color(0xFFF59E0B),
                    modifier = Modifier.size(28.dp),
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.remote_setup_needed),
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text(
                        text = stringResource(R.string.remote_setup_body),
                        style = MaterialTheme.typography.bodySmall,
                        color = FoldpairColors.current.textMuted,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (!isConnected) {
                            PritaBexPrimaryAction(
                                text = stringResource(R.string.action_start_receiver),
                                onClick = { onSetupAction(RemoteBrowseSetupAction.StartReceiver) },
                            )
                        }
                        PritaBexDestructiveAction(
                            text = stringResource(R.string.action_pair_device),
                            onClick = { onSetupAction(RemoteBrowseSetupAction.PairDevice) },
                        )
                    }
                }
            }
        }
    )
}

/**
 * substringAfterLast with a "" default returns "" for names without a dot, which falls back to
 * Description. Examples: "Photo.JPG" becomes "jpg" (Image), "backup.tar.gz" becomes "gz"
 * (FolderZip), and "README" falls back to Description.
 */
fun getFileIcon(fileName: String): ImageVector {
    val ext = fileName.substringAfterLast('.', "").lowercase()
    return FILE_ICONS_MAP[ext] ?: Icons.Default.Description
}

/**
 * Passes RelaySupport.runWithFailureReport an action that starts the view intent and a handler that reports the
 * localized remote_open_failed text through onError. When each one runs is decided by
 * runWithFailureReport.
 */
fun openFile(context: Context, file: File, onError: (String) -> Unit) {
    RelaySupport.runWithFailureReport(
        RemoteFileHandoffAction.Open,
        { context.startActivity(fileViewIntent(context, file)) },
        { onError(context.getString(R.string.remote_open_failed)) },
    )
}

/**
 * The when has no else, so the compiler requires these two branches to cover every
 * RemoteBrowseResult subtype. The cast checks only that value is a List; element types are not
 * checked here. A failure keeps its message and carries an empty device list.
 */
fun toBrowseResult(outcome: RemoteBrowseResult<*>): BrowseResult = when (outcome) {
    is RemoteBrowseSuccess -> DeviceListState(outcome.value as List<RemoteDeviceInfo>, null)
    is RemoteBrowseFailure -> ErrorState(outcome.message, null, emptyList(), null)
}

/**
 * Mirrors openFile with the share intent and the remote_share_failed message.
 */
fun shareFile(context: Context, file: File, onError: (String) -> Unit) {
    RelaySupport.runWithFailureReport(
        RemoteFileHandoffAction.Share,
        { context.startActivity(fileShareIntent(context, file)) },
        { onError(context.getString(R.string.remote_share_failed)) },
    )
}

/** Setup steps the remote-browse setup card offers. */
enum class RemoteBrowseSetupAction { StartReceiver, PairDevice }

/** A view intent for [file] through the app's FileProvider; any type when it is unknown. */
fun fileViewIntent(context: Context, file: File): Intent {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    return Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, context.contentResolver.getType(uri) ?: "*/*")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}

/** A share chooser for [file] through the app's FileProvider. */
fun fileShareIntent(context: Context, file: File): Intent {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND)
        .setType(context.contentResolver.getType(uri) ?: "*/*")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    return Intent.createChooser(send, null)
}
