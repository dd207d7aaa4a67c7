/*
 * Draws a full-width dialog for browsing one shared folder, built on a BrowseViewModel. The dialog
 * ties the view model to its own time on screen. It attaches the view model on first composition
 * and detaches it on disposal, registers it with the current lifecycle owner, and re-opens the
 * folder whenever folderId or isVisible changes. The view model's StateFlows are collected into
 * Compose state and passed to SharedFolderScaffoldContent, together with shared mutable holders
 * for selection, pending path, error and the upgrade flag, so the body can write back. Snackbars
 * are gated by isDialogActive, so nothing new appears once closing has begun.
 */
package app.ui.sharedfolder

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.ui.components.ProUpgradeDialog
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.internal.composableLambdaInstance
import com.foldpair.app.R
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.repository.EntryFormatter
import kotlinx.coroutines.launch

// The browser's icon bodies: back (close), upload and an entry's more menu.
internal val sharedFolderBackIcon = composableLambdaInstance(-1350634468, false, BackIconContent.INSTANCE)
internal val sharedFolderAddIcon = composableLambdaInstance(-2107738228, false, AddIconContent.INSTANCE)
internal val sharedFolderMoreIcon = composableLambdaInstance(-1617342806, false, MoreIconContent.INSTANCE)

/**
 * Holds no mutable state of its own: each composable keeps its state in remember slots at the call
 * site, and errnoPattern is one compiled Regex shared by all callers. The \b boundaries stop a
 * symbol from matching inside a longer word.
 */
internal object SharedFolderBrowserUi {
    // Android libc errno symbols as they appear in platform-level failure messages.
    @JvmField
    val errnoPattern =
        Regex(
            "\\b(ENOENT|EACCES|EPERM|EIO|ENOSPC|EISDIR|ENOTDIR|EBUSY|EROFS|EMFILE|" +
                "ENXIO|ESTALE|EINVAL|EBADF|EFBIG|ENOMEM)\\b",
        )

    // ── Entry row ─────────────────────────────────────────────────────────

    @Composable
    fun entryRow(
        entry: BrowseEntry,
        isBusy: Boolean,
        formatter: EntryFormatter,
        onNavigate: () -> Unit,
        onRenameRequest: () -> Unit,
        onDeleteSingle: () -> Unit,
    ) {
        // Kept per row in this composition slot, so it survives recomposition but resets to closed
        // when the row leaves composition.
        var menuExpanded by remember { mutableStateOf(false) }
        // Read here because both formatter calls below take a Context.
        val context = LocalContext.current
        // The whole row calls onNavigate for files and directories alike, and every test tag in
        // the row is built from entry.path.
        ListItem(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onNavigate)
                    .testTag("shared-folder-entry-${entry.path}"),
            leadingContent = {
                Icon(
                    if (entry.isDirectory) Icons.Default.Folder else Icons.Default.InsertDriveFile,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.tertiary,
                )
            },
            headlineContent = {
                Text(
                    entry.name,
                    fontWeight = if (entry.isDirectory) FontWeight.Medium else FontWeight.Normal,
                )
            },
            // Directories have no supporting line.
            supportingContent =
                if (!entry.isDirectory) {
                    {
                        Text(
                            buildString {
                                append(formatter.formatBytes(context, entry.sizeBytes))
                                // An unknown last-modified time (null; the relay sends none for
                                // zero or below) leaves the date off. Otherwise a file reads as
                                // size, then " • ", then the short date.
                                if (entry.modifiedAtUtc != null) {
                                    append(" • ")
                                    append(formatter.formatShortDate(context, entry.modifiedAtUtc))
                                }
                            },
                        )
                    }
                } else {
                    // Passing null rather than an empty lambda lets ListItem leave out the
                    // supporting slot altogether.
                    null
                },
            trailingContent = {
                if (isBusy) {
                    // While an entry is busy, the spinner takes the menu button's place, so rename
                    // and delete can't be asked for until it clears, though tapping the row still
                    // navigates.
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    // The Box gives DropdownMenu an anchor, so the menu opens at the button's
                    // position.
                    Box {
                        IconButton(
                            onClick = { menuExpanded = true },
                            modifier =
                                Modifier.testTag(
                                    "shared-folder-entry-menu-${entry.path}",
                                ),
                        ) {
                            Icon(
                                Icons.Default.MoreVert,
                                contentDescription = stringResource(R.string.sf_actions_menu_description),
                            )
                        }
                        DropdownMenu(
                            expanded = menuExpanded,
                            onDismissRequest = { menuExpanded = false },
                        ) {
                            // Each item closes the menu before calling back, so the menu is
                            // already dismissed when the caller reacts. The test tag sits on the
                            // item's Text, not on the item.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        stringResource(R.string.sf_btn_rename),
                                        modifier = Modifier.testTag("shared-folder-entry-rename-${entry.path}"),
                                    )
                                },
                                leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                                onClick = {
                                    menuExpanded = false
                                    onRenameRequest()
                                },
                            )
                            // Tinted with the error colour, like its icon, to mark it as
                            // destructive.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        stringResource(R.string.sf_delete_title),
                                        color = MaterialTheme.colorScheme.error,
                                        modifier = Modifier.testTag("shared-folder-entry-delete-${entry.path}"),
                                    )
                                },
                                leadingIcon = {
                                    Icon(
                                        Icons.Default.Delete,
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.error,
                                    )
                                },
                                onClick = {
                                    menuExpanded = false
                                    onDeleteSingle()
                                },
                            )
                        }
                    }
                }
            },
        )
    }

    // Centered state message: icon, optional title, body text and a single action button.
    @Composable
    fun message(
        icon: ImageVector,
        title: String?,
        body: String,
        actionText: String,
        testTag: String,
        actionEnabled: Boolean = true,
        onAction: () -> Unit,
    ) {
        // fillMaxSize with centred arrangement puts the block in the middle of whatever space the
        // caller gives it. The testTag lets tests tell which state message is showing.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(24.dp)
                    .testTag(testTag),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                tint = MaterialTheme.colorScheme.outline,
            )
            Spacer(Modifier.height(16.dp))
            // A null title drops both the title and its 8dp spacer, leaving a plain 16dp gap
            // between the icon and the body.
            if (title != null) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
            }
            Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            // The button always shows. With actionEnabled false it shows disabled rather than
            // hidden.
            Button(onClick = onAction, enabled = actionEnabled) {
                Text(actionText)
            }
        }
    }

    // @JvmStatic gives Java callers a static method on the object. isVisible does not hide the
    // Dialog: the Dialog is composed whenever this function is, and isVisible only reaches
    // vm.open.
    @JvmStatic
    @Composable
    fun sharedFolderBrowserDialog(
        folderId: String,
        folderName: String,
        isVisible: Boolean,
        onDismiss: () -> Unit,
        onSharedFolderSelected: (() -> Unit)?,
        useSaveDestinationBanner: Boolean,
        showSelectInHeader: Boolean,
        vm: BrowseViewModel,
    ) {
        val context = LocalContext.current
        // Cleared once the dialog is being closed; messages are only shown while it is set.
        var isDialogActive by remember { mutableStateOf(true) }

        // Keyed on Unit, so attach runs once per entry into composition and
        // useSaveDestinationBanner is read only then. onDispose clears isDialogActive before
        // detaching, so snackbar lambdas called afterwards do nothing.
        DisposableEffect(Unit) {
            vm.attach(context, useSaveDestinationBanner)
            onDispose {
                isDialogActive = false
                vm.detach(context)
            }
        }
        val lifecycleOwner = LocalLifecycleOwner.current
        // If the lifecycle owner changes, the old registration is removed before the new owner is
        // registered.
        DisposableEffect(lifecycleOwner) {
            vm.registerLifecycle(lifecycleOwner)
            onDispose { vm.unregisterLifecycle() }
        }
        // Re-runs, cancelling any earlier run, each time folderId or isVisible changes. The
        // onSharedFolderSelected it passes is the one current at that run.
        LaunchedEffect(folderId, isVisible) {
            vm.open(folderId, folderName, isVisible, onSharedFolderSelected)
        }

        val isLoading by vm.isLoading.collectAsState()
        // Reports every change of isLoading to the view model together with the owner.
        LaunchedEffect(lifecycleOwner, isLoading) {
            vm.onUiStateChanged(lifecycleOwner, isLoading)
        }
        val currentPath by vm.selectedSourcePath.collectAsState()
        val relaySessionId = vm.uploadStatus.collectAsState()
        val wifiReady by vm.upgradeInProgress.collectAsState()
        val browseState = vm.browserState.collectAsState()
        // Casts the browser state to ListingState, giving null for any other state. collectAsState
        // returns the same State object across recompositions, so the derived state is built once.
        val foldersState = remember(browseState) { derivedStateOf { browseState.value as? ListingState } }
        val selectedFolder = remember { mutableStateOf<SharedFolderCrumb?>(null) }
        val pendingPath = remember { mutableStateOf<SharedFolderCrumb?>(null) }
        val errorState = remember { mutableStateOf<String?>(null) }
        val uriHandler = LocalUriHandler.current
        val snackbarHostState = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()

        // The lambda reads isDialogActive each time it is called, not at creation, so closing
        // later still suppresses it. Snackbars run in the composition's scope and are cancelled
        // when the dialog leaves composition.
        val showSnackbar: (String) -> Unit =
            remember(scope, context) {
                { message ->
                    if (isDialogActive) {
                        scope.launch { snackbarHostState.showSnackbar(message) }
                    }
                }
            }
        // Falls back to toString when there is no localized message. For example,
        // IllegalStateException() with no message shows its class name,
        // java.lang.IllegalStateException.
        val showError: (Throwable) -> Unit =
            remember(showSnackbar, context) {
                { error ->
                    if (isDialogActive) {
                        showSnackbar(error.localizedMessage ?: error.toString())
                    }
                }
            }

        // stringResource is composable, so these strings are resolved here, during composition;
        // the onContinue callback below could not call it.
        val proTitle = stringResource(R.string.sf_pro_title)
        val proBody = stringResource(R.string.sf_pro_body)
        val errorProUpgradeFailed = stringResource(R.string.sf_upgrade_failed)
        // The State object itself is passed down as showUpgrade, while showProDialog reads and
        // writes the same value here, so either side can open or close the upgrade dialog.
        val showProState = remember { mutableStateOf(false) }
        var showProDialog by showProState
        // Holds vm.upgradeError, shown as the upgrade dialog's errorMessage. Dismissing writes
        // null back into the view model's flow so the old error does not come back on reopen.
        val proPlan by vm.upgradeError.collectAsState()

        // Order matters: the flag goes off first so any snackbar asked for during close is
        // skipped, the upgrade dialog hides, and vm.close runs before the caller's onDismiss.
        val closeBrowser: () -> Unit =
            remember(vm, onDismiss) {
                {
                    isDialogActive = false
                    showProDialog = false
                    vm.close()
                    onDismiss()
                }
            }
        // Back goes up one folder level, closing the browser at the root.
        val onBack: () -> Unit =
            remember(vm, closeBrowser) {
                {
                    if (!vm.navigateUp()) {
                        closeBrowser()
                    }
                }
            }
        // The State is passed down whole as proState, and its current value goes down as isPro.
        val proState = vm.isProUser.collectAsState()
        val isProUser by proState
        // A fetch failure of a row is shown once as a snackbar.
        LaunchedEffect(errorState.value) {
            // Writing null after showing means a later identical message changes the key again and
            // is shown again.
            errorState.value?.let { message ->
                showSnackbar(message)
                errorState.value = null
            }
        }

        // OpenDocument hands back a nullable Uri, which is null when the picker is cancelled. The
        // result goes to the view model with showSnackbar for reporting, and the launcher goes
        // down to the body as host.
        val relayLauncher =
            rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { result ->
                vm.onActivityResult(context, result, showSnackbar)
            }

        // Composed beside the browser Dialog, not inside it, and only while the flag is set.
        // wifiReady, collected from vm.upgradeInProgress, drives its loading state.
        if (showProDialog) {
            ProUpgradeDialog(
                title = proTitle,
                subtitle = proBody,
                isLoading = wifiReady,
                errorMessage = proPlan,
                onDismiss = {
                    showProDialog = false
                    vm.upgradeError.value = null
                },
                onContinue = { plan ->
                    vm.launchProUpgrade(plan, errorProUpgradeFailed, uriHandler) { showProDialog = false }
                },
            )
        }

        // A dismiss request, such as back or a tap outside, goes to onBack, so it climbs one level
        // instead of closing outright. usePlatformDefaultWidth = false lets the content use the
        // full width.
        Dialog(
            onDismissRequest = onBack,
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // Retry (the body's onBack) opens the folder again from a cleared view model.
            SharedFolderScaffoldContent(
                browseState = browseState,
                computerName = folderName,
                onClose = closeBrowser,
                isPro = isProUser,
                host = relayLauncher,
                statusState = relaySessionId,
                snackbarHostState = snackbarHostState,
                viewModel = vm,
                onBack = { vm.open(folderId, folderName, isVisible, onSharedFolderSelected) },
                foldersState = foldersState,
                selectedState = selectedFolder,
                context = context,
                onOpen = { crumb -> pendingPath.value = crumb },
                onSelect = { crumb ->
                    selectedFolder.value = crumb
                    onSharedFolderSelected?.invoke()
                },
                proState = proState,
                showUpgrade = showProState,
                pendingPath = pendingPath,
                errorState = errorState,
            ).invoke()
        }
    }

    // Free only once the license has been checked. With licenseChecked false the result is false
    // for any plan. With it true, null, "", "  " and "FREE" give true, and "pro" gives false.
    fun isFreeTier(plan: String?, licenseChecked: Boolean): Boolean =
        licenseChecked && (plan.isNullOrBlank() || plan.equals("free", ignoreCase = true))
}
