@file:JvmName("FilesScreenKt")

package app.ui.files

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.foldpair.app.R
import com.pritabex.app.data.db.CachedDevice
import contacts.Contact
import launcher.FileLauncher
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import app.auth.AppUtil
import app.clipboard2.MobileNotificationRoute
import app.clipboard3.ClipboardSessionIdentity
import app.ui.adaptive.AdaptiveScaffoldState
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.db.OutboxItem
import androidx.lifecycle.viewModelScope
import app.ui.remotefiles.openFile
import app.ui.remotefiles.shareFile
import java.io.File
import kotlinx.coroutines.launch
import com.pritabex.app.data.repository.ContactFileOffer

/**
 * Holds no state of its own: every flag and selection is passed in and handed on to the click
 * handlers, which change them.
 */
@Composable
fun FilesScreenContent(
    devices: List<CachedDevice>,
    viewModel: FilesViewModel,
    selectedDevice: MutableState<CachedDevice?>,
    selectedContact: MutableState<Contact?>,
    deviceSelected: MutableState<Boolean>,
    deviceChecked: MutableState<Boolean>,
    deviceAction: MutableState<Boolean>,
    launcher: FileLauncher,
    context: Context,
    contactSelected: MutableState<Boolean>,
    contactChecked: MutableState<Boolean>,
    deviceLabels: Map<String, String>,
    contacts: State<List<Contact>>,
    contactAction: MutableState<Boolean>,
    contactActionState: MutableState<Boolean>
) {
    // The whole list scrolls as one column, and every row is composed at once rather than lazily.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.files_devices), style = MaterialTheme.typography.labelLarge)
        // With no devices, only the empty message shows and neither status header is drawn.
        if (devices.isNotEmpty()) {
            // The two filters split the list: each device lands in exactly one group, online ones
            // listed first.
            val onlineDevices = devices.filter { it.isOnline }
            val offlineDevices = devices.filter { !it.isOnline }

            // The header appears only when its group has rows.
            if (onlineDevices.isNotEmpty()) {
                Text(stringResource(R.string.files_online), style = MaterialTheme.typography.labelLarge)
            }
            // Online and offline rows share one test tag, so tests cannot tell the two groups
            // apart by tag alone.
            onlineDevices.forEach { dev ->
                TextButton(
                    onClick = {
                        onOnlineDeviceClick(
                            viewModel, dev, launcher, context, contactSelected, contactChecked,
                            selectedDevice, selectedContact, deviceSelected, deviceChecked, deviceAction,
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("files_target_device"),
                ) {
                    DeviceRowContent(deviceLabels, dev)
                }
            }

            if (offlineDevices.isNotEmpty()) {
                Text(
                    stringResource(R.string.files_offline_header),
                    modifier = Modifier.padding(top = 12.dp),
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // Offline rows use a different click handler and row content from online ones.
            offlineDevices.forEach { dev ->
                TextButton(
                    onClick = {
                        onOfflineDeviceClick(
                            viewModel, dev, launcher, context, contactSelected, contactChecked,
                            selectedDevice, selectedContact, deviceSelected, deviceChecked, deviceAction,
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("files_target_device"),
                ) {
                    DeviceStatusRowContent(deviceLabels, dev)
                }
            }
        } else {
            Text(stringResource(R.string.files_no_devices))
        }
        // Separates the two sections whether or not any devices were listed.
        Spacer(modifier = Modifier.height(12.dp))
        Text(stringResource(R.string.files_contacts), style = MaterialTheme.typography.labelLarge)
        // No else branch is needed: the loop below draws nothing for an empty list.
        if (contacts.value.isEmpty()) {
            Text(stringResource(R.string.files_no_contacts))
        }
        contacts.value.forEach { contact ->
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Each contact gets two buttons: the full-width main action and a narrower
                // security check.
                TextButton(
                    onClick = {
                        onContactClick(
                            viewModel, context, contact, launcher, contactSelected, contactChecked,
                            contactAction, contactActionState, deviceAction,
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("files_target_contact"),
                ) {
                    ContactLabelContent(contact)
                }
                TextButton(
                    onClick = {
                        onCheckSecurityClick(viewModel, contact, context, contactSelected, contactChecked)
                    },
                    modifier = Modifier.testTag("files_target_check_security"),
                ) {
                    CheckSecurityLabel()
                }
            }
        }
    }
}

/**
 * Saves a pending clear-history prompt (tab and the identity it was asked under) across
 * configuration changes; the prompt is dropped when its owner is no longer signed in.
 */
@JvmField
val listSaver: Saver<FileHistoryClearIntent?, Any> = Saver(
    save = { intent ->
        intent?.let { arrayListOf(it.tab, it.owner.accountId, it.owner.deviceId, it.owner.epoch, it.owner.relayUrl) }
    },
    restore = { saved ->
        val values = saved as List<*>
        FileHistoryClearIntent(
            values[0] as Int,
            ClipboardSessionIdentity(values[1] as String, values[2] as String, values[3] as Long, values[4] as String),
        )
    },
)

fun setFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun setDialogShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

fun getDialogVisible(state: State<Boolean>): Boolean = state.value

/**
 * The Files tab: header and send card, contact-file setup, incoming offers and the inbox/outbox
 * lists. [inboxRequest] is a rising number set when a notification asks for the inbox; it is
 * handed back through [onInboxRequestHandled] once the inbox tab is shown.
 */
@Composable
fun FilesScreen(
    viewModel: FilesViewModel? = null,
    route: MobileNotificationRoute?,
    scaffoldState: AdaptiveScaffoldState,
    inboxRequest: Long?,
    onInboxRequestHandled: (Long) -> Unit,
) {
    val vm = viewModel ?: hiltViewModel<FilesViewModel>()
    val context = LocalContext.current
    val selectedTab = rememberSaveable { mutableIntStateOf(0) }
    val tabScrollState = remember { mutableStateOf(0) }
    val listState = rememberLazyListState()
    val selectedFile = remember { mutableStateOf<FilesSelection?>(null) }
    val pendingTransfer = remember { mutableStateOf<ContactFilePickerIntent?>(null) }
    val pendingDelete = remember { mutableStateOf<Int?>(null) }
    val clearIntent = rememberSaveable(stateSaver = listSaver) { mutableStateOf<FileHistoryClearIntent?>(null) }
    val clearError = remember { mutableStateOf<String?>(null) }
    val replaceOwnKeys = remember { mutableStateOf(false) }
    val codesCompared = remember { mutableStateOf(false) }

    // Captured when the picker opens and consumed by the pick result.
    val receiverDeviceId = remember { mutableStateOf<String?>(null) }
    val pickAccountId = remember { mutableStateOf<String?>(null) }
    val pickDeviceId = remember { mutableStateOf<String?>(null) }
    val pickRelayUrl = remember { mutableStateOf<String?>(null) }
    val pickEpoch = remember { mutableStateOf<Long?>(null) }
    val pendingShareIntent = remember { mutableStateOf<ContactFilePickerIntent?>(null) }
    val pendingTarget = remember { mutableStateOf<String?>(null) }
    val processingFlag = remember { mutableIntStateOf(0) }
    val pendingUris = remember { mutableStateOf<List<Uri>?>(null) }
    val pendingIntentState = remember { mutableStateOf<ContactFilePickerIntent?>(null) }
    val onPicked = remember(vm, context) {
        UriShareHandler(
            vm, context, receiverDeviceId, pickAccountId, pickDeviceId, pickRelayUrl, pickEpoch,
            pendingShareIntent, pendingTarget, processingFlag, pendingUris, pendingIntentState,
        )
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents(), onPicked)

    val files = vm.files.collectAsState()
    val outbox = vm.outboxItems.collectAsState()
    val incoming = vm.incomingFiles.collectAsState()
    val identity = vm.session.collectAsState()
    val message = vm.message.collectAsState()
    val sendError = vm.sendError.collectAsState()
    val errorMessage = vm.errorMessage.collectAsState()
    val busy = vm.busy.collectAsState()
    val keyReviewNeeded = vm.keyReviewNeeded.collectAsState()
    val linkInProgress = vm.linkInProgress.collectAsState()
    val approval = vm.pendingApproval.collectAsState()
    // Offers belong to the signed-in identity; with no one signed in none are listed.
    val offers = remember {
        derivedStateOf {
            // Read so the offers follow the signed-in session.
            identity.value
            val owner = vm.getCurrentIdentity()
            if (owner == null) emptyList() else incoming.value.map { ContactFileOffer(it, owner) }
        }
    }

    // Each route is handled once: a files notification shows the inbox for incoming files and
    // offers, the outbox otherwise, and reloads the lists.
    LaunchedEffect(route?.eventType, route?.eventId) {
        if (route != null && route.destination.trim() == "files") {
            selectedTab.intValue = if (AppUtil.inboxForSource(route.eventType) == "inbox") 0 else 1
            tabScrollState.value = 0
            vm.refresh(false)
        }
    }
    LaunchedEffect(inboxRequest) {
        if (inboxRequest != null) {
            selectedTab.intValue = 0
            tabScrollState.value = 0
            onInboxRequestHandled(inboxRequest)
        }
    }
    // A tab change resets the scroll position of the list.
    LaunchedEffect(tabScrollState.value, selectedTab.intValue) {
        if (tabScrollState.value == 0) listState.scrollToItem(0)
    }
    // The clear button records the tab; the prompt keeps the identity it was asked under.
    LaunchedEffect(pendingDelete.value) {
        val tab = pendingDelete.value ?: return@LaunchedEffect
        val owner = vm.getCurrentIdentity()
        clearIntent.value = owner?.let { FileHistoryClearIntent(tab, it) }
        pendingDelete.value = null
    }

    val header = FilesScreenContent3(
        viewModel = vm,
        selectedFile = selectedFile,
        navigator = picker,
        context = context,
        folderKey = vm.getCurrentIdentity(),
        selectedTab = selectedTab,
        inboxFiles = vm.draftImports.collectAsState(),
        pendingTransfer = pendingTransfer,
        pendingUploads = vm.shareLinks.collectAsState(),
        currentFolderState = vm.autoImportedIdentity.collectAsState(),
        contactSetupPending = busy,
        contactSetupNotice = vm.securitySetupMessage.collectAsState(),
        primaryKey = sendError,
        keyHash = errorMessage,
        refreshKeyPrimary = vm.inboxHoldReason.collectAsState(),
        refreshKeySecondary = vm.outboxHoldReason.collectAsState(),
        refreshKeyTertiary = vm.offersHoldReason.collectAsState(),
        transferState = vm.identityRepairReview.collectAsState(),
        uploadState = approval,
        isSharing = keyReviewNeeded,
        ownKeys = linkInProgress,
        ownFileState = replaceOwnKeys,
        hasOfferedFile = remember { derivedStateOf { vm.inboxHoldReason.value != null } },
        showOffersHeld = remember { derivedStateOf { vm.offersHoldReason.value != null } },
        offers = offers,
        offerTransferState = busy,
        inboxList = files,
        outboxList = outbox,
        tabScrollState = tabScrollState,
        hasOutboxHeld = remember { derivedStateOf { vm.outboxHoldReason.value != null } },
        hasUnownedInbox = remember {
            derivedStateOf { identity.value == null && files.value.isNotEmpty() }
        },
        pendingDelete = pendingDelete,
    )

    Box(modifier = Modifier.fillMaxSize().testTag("files_screen")) {
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            item(key = "files_header") { header.Content() }
            if (selectedTab.intValue == 0) {
                items(files.value, key = { it.id }) { file: CachedFile ->
                    val displayName = file.originalFileName ?: file.relativePath ?: "file"
                    InboxFileItemContent(
                        file,
                        {
                            vm.downloadFile(file.id, null, context, displayName) { downloaded ->
                                (downloaded as? File)?.let { openFile(context, it, vm::setMessage) }
                            }
                        },
                        { vm.downloadFile(file.id, null, context, displayName) { vm.refresh(false) } },
                        // The options menu offers open and save-as; save-as hands the downloaded copy
                        // to the share sheet.
                        {
                            vm.downloadFile(file.id, null, context, displayName) { downloaded ->
                                (downloaded as? File)?.let { openFile(context, it, vm::setMessage) }
                            }
                        },
                        {
                            vm.downloadFile(file.id, null, context, displayName) { downloaded ->
                                (downloaded as? File)?.let { shareFile(context, it, vm::setMessage) }
                            }
                        },
                    )()
                }
            } else {
                items(outbox.value.size) { index ->
                    OutboxItemList(
                        outbox.value, true,
                        { item -> vm.viewModelScope.launch { vm.fileRepository.resendOutboxItem((item as OutboxItem).fileRecordId) } },
                        { item -> vm.cancelTransfer((item as OutboxItem).fileRecordId, true) },
                        { id -> selectedFile.value = vm.getCurrentIdentity()?.let { FilesSelection(1, id as String, it, System.currentTimeMillis()) } },
                        { id -> vm.viewModelScope.launch { vm.fileRepository.dismissOutboxItem(id as String) } },
                        { id ->
                            outbox.value.firstOrNull { it.fileRecordId == id }?.localPath
                                ?.let { shareFile(context, File(it), vm::setMessage) }
                        },
                        { vm.refresh(true) },
                        false,
                    ).invoke(this, index, currentComposer, 0)
                }
            }
        }
    }

    // Own-device file approval: the pairing code to compare on both devices.
    approval.value?.let { pending ->
        AlertDialog(
            onDismissRequest = { vm.pendingApproval.value = null },
            confirmButton = {},
            text = { SectionContent(pending, codesCompared, busy, message, 0).invoke(currentComposer, 0) },
        )
    }
    if (replaceOwnKeys.value) {
        AlertDialog(
            onDismissRequest = { replaceOwnKeys.value = false },
            confirmButton = { ReplaceKeysDialogContent(vm, replaceOwnKeys).invoke(currentComposer, 0) },
            dismissButton = { FilesCancelButton(replaceOwnKeys).invoke(currentComposer, 0) },
            title = { Text(stringResource(R.string.files_replace_own_file_keys)) },
        )
    }
    clearIntent.value?.let { target ->
        AlertDialog(
            onDismissRequest = { clearIntent.value = null },
            confirmButton = { ClearHistoryButtonContent(vm, target, target.tab, clearError, clearIntent).invoke(currentComposer, 0) },
            title = { Text(stringResource(R.string.files_clear)) },
            text = { clearError.value?.let { Text(it) } },
        )
    }
}
