/*
 * Builds the Files tab in Compose. FilesScreen turns the view model's flows into State, keeps its
 * own selection and dialog flags, and shows a header, a link card and either the inbox or the
 * outbox list. Each dialog is driven by one nullable or boolean state: it shows while the state is
 * set and closes when the state is cleared. The send-target handlers each require a signed-in
 * identity from the view model, then set the chooser flags and hand the pick to the FileLauncher.
 * The picker's result goes to UriShareHandler, which holds the same pick states. Clearing history,
 * resending and the security check are launched on the view model's scope, so they keep running
 * after the composable leaves.
 */
@file:JvmName("FilesScreenKt")

package app.ui.files

import app.ui.contacts.ScreenLambda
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
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import app.ui.contacts.RevokeShareLinkReference
import com.pritabex.app.data.repository.ReadPreferencesStorage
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
import androidx.compose.runtime.internal.rememberComposableLambda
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
import android.content.Intent
import app.ui.components.PritaBexSectionCard
import app.ui.theme.Dimens
import kotlinx.coroutines.launch
import java.util.UUID
import com.pritabex.app.data.repository.ContactFileOffer

/**
 * Lists the send targets: online devices, then offline devices, then each contact with a second
 * Check security button. The MutableState arguments are the caller's chooser flags, and only the
 * click handlers write them. With no devices a single no-devices line is shown, but the contacts
 * header always appears.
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
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.files_devices), style = MaterialTheme.typography.labelLarge)
        // isOnline puts each device in exactly one list. With three online devices and one offline
        // device, the online header and three rows appear, then the offline header and one row.
        if (devices.isNotEmpty()) {
            val onlineDevices = devices.filter { it.isOnline }
            val offlineDevices = devices.filter { !it.isOnline }

            // Each group's header appears only when that group has at least one device, so an
            // all-offline list starts straight at the offline header.
            if (onlineDevices.isNotEmpty()) {
                Text(stringResource(R.string.files_online), style = MaterialTheme.typography.labelLarge)
            }
            // Online and offline rows share one test tag, so a test finds them alike.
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
            // The offline handler ends in the same onDeviceClick. deviceChecked comes from
            // dev.isOnline, so it becomes false for these rows.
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
        Spacer(modifier = Modifier.height(12.dp))
        Text(stringResource(R.string.files_contacts), style = MaterialTheme.typography.labelLarge)
        // The empty-contacts line is followed by a forEach that draws nothing, so no contact rows
        // appear.
        if (contacts.value.isEmpty()) {
            Text(stringResource(R.string.files_no_contacts))
        }
        contacts.value.forEach { contact ->
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Tapping the contact name starts a pick for that contact. The button below only
                // starts the security check.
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

/** A device of the account: its files go to it, or wait on the server while it is offline. */
private fun onDeviceClick(
    viewModel: FilesViewModel,
    dev: CachedDevice,
    launcher: FileLauncher,
    context: Context,
    contactSelected: MutableState<Boolean>,
    contactChecked: MutableState<Boolean>,
    selectedDevice: MutableState<CachedDevice?>,
    selectedContact: MutableState<Contact?>,
    deviceSelected: MutableState<Boolean>,
    deviceChecked: MutableState<Boolean>,
    deviceAction: MutableState<Boolean>,
) {
    // With no signed-in identity, only a message is set and the function returns before any flag
    // changes. The chooser stays open and the previous selection stays as it was.
    val owner = viewModel.getCurrentIdentity()
    if (owner == null) {
        viewModel.setMessage(context.getString(R.string.files_msg_sign_in))
        return
    }
    // Clears the contact side first, so only one kind of target is selected at a time.
    selectedContact.value = null
    contactSelected.value = false
    contactChecked.value = false
    selectedDevice.value = dev
    deviceSelected.value = true
    // deviceChecked mirrors the device's online flag: true for an online row, false for an offline
    // one.
    deviceChecked.value = dev.isOnline
    deviceAction.value = true
    // Hides the chooser before the launcher is handed the device id and the owner identity.
    viewModel.sendTargetsVisible.value = false
    launcher.pickForDevice(dev.deviceId, owner)
}

/**
 * This wrapper and the offline one forward every argument unchanged. Online versus offline reaches
 * the flags only through dev.isOnline.
 */
fun onOnlineDeviceClick(
    viewModel: FilesViewModel,
    dev: CachedDevice,
    launcher: FileLauncher,
    context: Context,
    contactSelected: MutableState<Boolean>,
    contactChecked: MutableState<Boolean>,
    selectedDevice: MutableState<CachedDevice?>,
    selectedContact: MutableState<Contact?>,
    deviceSelected: MutableState<Boolean>,
    deviceChecked: MutableState<Boolean>,
    deviceAction: MutableState<Boolean>,
) = onDeviceClick(viewModel, dev, launcher, context, contactSelected, contactChecked, selectedDevice, selectedContact, deviceSelected, deviceChecked, deviceAction)

fun onOfflineDeviceClick(
    viewModel: FilesViewModel,
    dev: CachedDevice,
    launcher: FileLauncher,
    context: Context,
    contactSelected: MutableState<Boolean>,
    contactChecked: MutableState<Boolean>,
    selectedDevice: MutableState<CachedDevice?>,
    selectedContact: MutableState<Contact?>,
    deviceSelected: MutableState<Boolean>,
    deviceChecked: MutableState<Boolean>,
    deviceAction: MutableState<Boolean>,
) = onDeviceClick(viewModel, dev, launcher, context, contactSelected, contactChecked, selectedDevice, selectedContact, deviceSelected, deviceChecked, deviceAction)

/** A contact: the picked files are offered to them under the identity signed in now. */
fun onContactClick(
    viewModel: FilesViewModel,
    context: Context,
    contact: Contact,
    launcher: FileLauncher,
    contactSelected: MutableState<Boolean>,
    contactChecked: MutableState<Boolean>,
    contactAction: MutableState<Boolean>,
    contactActionState: MutableState<Boolean>,
    deviceAction: MutableState<Boolean>,
) {
    // Same sign-in guard as for devices, with a contact-specific message. Nothing changes when no
    // one is signed in.
    val owner = viewModel.getCurrentIdentity()
    if (owner == null) {
        viewModel.setMessage(context.getString(R.string.files_msg_acct_contact_files))
        return
    }
    // Marks a contact target as selected but not checked, and clears the device action so the two
    // kinds of target do not mix.
    contactSelected.value = true
    contactChecked.value = false
    contactAction.value = true
    contactActionState.value = false
    deviceAction.value = false
    viewModel.sendTargetsVisible.value = false
    // A fresh random UUID string is made for each click, so two picks for the same contact carry
    // different values.
    launcher.pickForContact(ContactFilePickerIntent(contact.contactUserId, UUID.randomUUID().toString(), owner))
}

/** Checks the contact's security code before anything is sent to them. */
fun onCheckSecurityClick(
    viewModel: FilesViewModel,
    contact: Contact,
    context: Context,
    contactSelected: MutableState<Boolean>,
    contactChecked: MutableState<Boolean>,
) {
    // The security check also needs a signed-in identity. Without one, only a message is set.
    val owner = viewModel.getCurrentIdentity()
    if (owner == null) {
        viewModel.setMessage(context.getString(R.string.files_msg_acct_security))
        return
    }
    // Both flags are set before the ticket is asked for, so they stay set even when no check
    // starts.
    contactSelected.value = true
    contactChecked.value = true
    // beginOperation may return null even with concurrent runs allowed. Then nothing is launched
    // and no message comes from here.
    val request = viewModel.beginOperation(owner, "security", allowConcurrent = true) ?: return
    // Runs on the view model's scope, so the check goes on after the dialog closes.
    viewModel.viewModelScope.launch { viewModel.executeSecurityAction(request, contact.contactUserId, owner) }
}

@Composable
fun ContactLabelContent(contact: Contact) {
    // Shows the contact's effective name, not a raw field.
    Text(contact.getEffectiveName())
}

/** The label the transfer errors point at: "tap Send file, then Check security for this contact". */
@Composable
fun CheckSecurityLabel() {
    Text("Check security")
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
 * The session snapshot of [owner] for a clear-history prompt, read under the session lock; null
 * when [owner] is no longer the one signed in.
 */
fun clearHistorySnapshot(viewModel: FilesViewModel, owner: ClipboardSessionIdentity): app.clipboard3.AuthSessionSnapshot? =
    viewModel.tokenStore.withLock { if (viewModel.isOwner(owner)) viewModel.tokenStore.validSessionOf() else null }

/** Hides the inbox rows of the snapshot's owner and says so. */
fun clearInboxHistory(viewModel: FilesViewModel, snapshot: app.clipboard3.AuthSessionSnapshot) {
    // Launched on the view model's scope, so leaving the screen does not stop the clear.
    viewModel.viewModelScope.launch {
        try {
            viewModel.fileRepository.clearInboxHistory(snapshot)
            // The cleared message is set only after the repository call returns without throwing.
            viewModel.setMessage(viewModel.appContext.getString(R.string.files_msg_inbox_cleared))
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrown so that cancelling the scope ends the coroutine instead of being shown as
            // an error.
            throw e
        } catch (e: Exception) {
            // An exception with a null message shows nothing.
            e.message?.let(viewModel::setMessage)
        }
    }
}

/** The "clearOutboxHistory" ticket of [owner]; null while another file operation runs. */
fun beginOutboxClear(viewModel: FilesViewModel, owner: ClipboardSessionIdentity): FileUiOperation? =
    viewModel.beginOperation(owner, "clearOutboxHistory")

/** Clears the finished outbox rows under [operation]'s ticket, which is handed back at the end. */
fun clearOutboxHistory(viewModel: FilesViewModel, operation: FileUiOperation, snapshot: app.clipboard3.AuthSessionSnapshot) {
    // Unlike the inbox clear, no success message is set here. Only failures with a message are
    // shown.
    viewModel.viewModelScope.launch {
        try {
            viewModel.fileRepository.clearOutboxHistory(snapshot)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            e.message?.let(viewModel::setMessage)
        } finally {
            // Runs on success, on failure and on cancellation, so the operation's ticket is handed
            // back in every case. The empty block does no other work.
            viewModel.runOnSession(operation) {}
        }
    }
}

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
    // A view model passed in is used as it is. Otherwise Hilt supplies the one for the current
    // ViewModelStoreOwner.
    val vm = viewModel ?: hiltViewModel<FilesViewModel>()
    val context = LocalContext.current
    // Saveable, so the tab survives a configuration change. 0 shows the inbox and any other value
    // shows the outbox.
    val selectedTab = rememberSaveable { mutableIntStateOf(0) }
    // Plain remember. Setting it to 0 is what makes the scroll effect below jump to the top.
    val tabScrollState = remember { mutableStateOf(0) }
    val listState = rememberLazyListState()
    val selectedFile = remember { mutableStateOf<FilesSelection?>(null) }
    val pendingTransfer = remember { mutableStateOf<ContactFilePickerIntent?>(null) }
    // Holds the tab number of a clear request until the effect below turns it into a clearIntent.
    val pendingDelete = remember { mutableStateOf<Int?>(null) }
    // listSaver keeps the clear prompt across recreation. A null prompt saves nothing and comes
    // back as null.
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
    // Keyed on vm and context, so a new handler is built only when one of them changes. The
    // handler and the launcher get the same MutableState objects, which is how the picker's
    // opening and its result share data.
    val onPicked = remember(vm, context) {
        UriShareHandler(
            vm, context, receiverDeviceId, pickAccountId, pickDeviceId, pickRelayUrl, pickEpoch,
            pendingShareIntent, pendingTarget, processingFlag, pendingUris, pendingIntentState,
        )
    }
    // GetMultipleContents hands back a list of Uris for each pick.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents(), onPicked)
    // Rebuilt whenever the activity-result launcher changes, so the FileLauncher never holds a
    // stale one.
    val launcher = remember(picker) {
        FileLauncher(picker, receiverDeviceId, pickAccountId, pickDeviceId, pickRelayUrl, pickEpoch, pendingShareIntent, pendingTarget)
    }
    // The send-target chooser's selection.
    val selectedDevice = remember { mutableStateOf<CachedDevice?>(null) }
    val selectedContact = remember { mutableStateOf<Contact?>(null) }
    val deviceSelected = remember { mutableStateOf(false) }
    val deviceChecked = remember { mutableStateOf(false) }
    val deviceAction = remember { mutableStateOf(false) }
    val contactSelected = remember { mutableStateOf(false) }
    val contactChecked = remember { mutableStateOf(false) }
    val contactAction = remember { mutableStateOf(false) }
    val contactActionState = remember { mutableStateOf(false) }
    val sendTargetsVisible = vm.sendTargetsVisible.collectAsState()
    val securityCheck = vm.securityCheck.collectAsState()
    // A new share link: the picked file, its expiry (hours) and download limit, then the handoff.
    val linkFile = remember { mutableStateOf<Uri?>(null) }
    // The expiry field starts as the text "24", since 1440 / 60 = 24.
    val linkExpiryHours = remember { mutableStateOf((1440 / 60).toString()) }
    val linkDownloadLimit = remember { mutableStateOf("") }
    val linkBusy = remember { mutableStateOf(false) }
    val linkError = remember { mutableStateOf<String?>(null) }
    val linkHandoff = remember { mutableStateOf<ShareLinkHandoff?>(null) }
    val linkHandoffFailed = remember { mutableStateOf(false) }
    // GetContent returns one Uri, or null when the pick is cancelled. A cancel leaves everything
    // as it was. A pick clears the old error and opens the link dialog by setting linkFile.
    val linkPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            linkError.value = null
            linkFile.value = uri
        }
    }
    val devices = vm.devices.collectAsState()
    val contacts = vm.contacts.collectAsState()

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
            // Every incoming file is paired with the same current owner.
            if (owner == null) emptyList() else incoming.value.map { ContactFileOffer(it, owner) }
        }
    }

    // Each route is handled once: a files notification shows the inbox for incoming files and
    // offers, the outbox otherwise, and reloads the lists.
    LaunchedEffect(route?.eventType, route?.eventId) {
        // The destination is trimmed first, so " files " also matches.
        if (route != null && route.destination.trim() == "files") {
            // When AppUtil.inboxForSource gives "inbox", tab 0 is shown. Any other result shows
            // tab 1.
            selectedTab.intValue = if (AppUtil.inboxForSource(route.eventType) == "inbox") 0 else 1
            tabScrollState.value = 0
            // Reloads with false, the same argument as the inbox download callback below.
            vm.refresh(false)
        }
    }
    LaunchedEffect(inboxRequest) {
        // Null means there is no request. Passing the same value back tells the caller which
        // request was seen.
        if (inboxRequest != null) {
            selectedTab.intValue = 0
            tabScrollState.value = 0
            onInboxRequestHandled(inboxRequest)
        }
    }
    // A tab change resets the scroll position of the list.
    LaunchedEffect(tabScrollState.value, selectedTab.intValue) {
        // Scrolls only when tabScrollState is 0. Both notification effects set it to 0 before the
        // tab changes.
        if (tabScrollState.value == 0) listState.scrollToItem(0)
    }
    // The clear button records the tab; the prompt keeps the identity it was asked under.
    LaunchedEffect(pendingDelete.value) {
        // A null key means nothing is pending, so the effect ends at once.
        val tab = pendingDelete.value ?: return@LaunchedEffect
        val owner = vm.getCurrentIdentity()
        // With no one signed in, clearIntent becomes null and no prompt appears.
        clearIntent.value = owner?.let { FileHistoryClearIntent(tab, it) }
        // Reset to null so a second press on the same tab's clear changes the key again. For
        // example, tab 1, then null, then 1 reruns the effect each time.
        pendingDelete.value = null
    }

    // A revoked link waits out an undo snackbar before it is revoked on the server; leaving the
    // screen revokes what still waits.
    val snackbarHostState = remember { SnackbarHostState() }
    // The last lambda launches commitAll on the view model's scope, so the pending revocations are
    // committed even after this composable is gone.
    ContactOfferHelpers.undoSnackbarEffect(
        vm.shareLinkRevocations,
        snackbarHostState,
        { ReadPreferencesStorage(context, 7)(it) as String },
        "Undo",
        { vm.undoRevokeShareLink(it as String) },
        { RevokeShareLinkReference(vm)(it as String) },
        { vm.viewModelScope.launch { vm.shareLinkRevocations.commitAll() } },
    )

    // The header receives State objects instead of values, so it recomposes by itself when they
    // change.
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
        hasOfferedFile = vm.inboxHoldReason.collectAsState().let { held -> remember(held) { derivedStateOf { held.value != null } } },
        showOffersHeld = vm.offersHoldReason.collectAsState().let { held -> remember(held) { derivedStateOf { held.value != null } } },
        offers = offers,
        offerTransferState = busy,
        inboxList = files,
        outboxList = outbox,
        tabScrollState = tabScrollState,
        hasOutboxHeld = vm.outboxHoldReason.collectAsState().let { held -> remember(held) { derivedStateOf { held.value != null } } },
        hasUnownedInbox = remember {
            // True only when no one is signed in but inbox rows are still listed.
            derivedStateOf { identity.value == null && files.value.isNotEmpty() }
        },
        pendingDelete = pendingDelete,
    )

    // The Box lets the snackbar host sit over the list.
    Box(modifier = Modifier.fillMaxSize().testTag("files_screen")) {
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            // Fixed keys keep the header and the link card stable as list rows come and go.
            item(key = "files_header") { header.Content() }
            item(key = "files_create_link") {
                PritaBexSectionCard(Modifier.padding(horizontal = Dimens.screenHorizontalPadding, vertical = 4.dp)) {
                    with(CreateLinkCardContent(identity.value != null) { linkPicker.launch("*/*") }) { invoke() }
                }
            }
            // Inbox rows are keyed by file id, and LazyColumn requires keys to be unique, so two
            // rows with the same id would fail.
            if (selectedTab.intValue == 0) {
                items(files.value, key = { it.id }) { file: CachedFile ->
                    val displayName = file.originalFileName ?: file.relativePath ?: "file"
                    // The name falls back from the original file name to the relative path and
                    // then to "file".
                    InboxFileItem(
                        file,
                        {
                            // The download result is loosely typed. Only a File is opened, and any
                            // other result is skipped.
                            vm.downloadFile(file.id, null, context, displayName) { downloaded ->
                                (downloaded as? File)?.let { openFile(context, it, vm::setMessage) }
                            }
                        },
                        { vm.downloadFile(file.id, null, context, displayName) { vm.refresh(false) } },
                        // The options menu offers open and save-as; save-as hands the downloaded copy
                        // to the share sheet.
                        {
                            // The menu's open action repeats the tap action: download, then open
                            // the File.
                            vm.downloadFile(file.id, null, context, displayName) { downloaded ->
                                (downloaded as? File)?.let { openFile(context, it, vm::setMessage) }
                            }
                        },
                        {
                            // Save-as downloads, then gives the File to shareFile instead of
                            // openFile.
                            vm.downloadFile(file.id, null, context, displayName) { downloaded ->
                                (downloaded as? File)?.let { shareFile(context, it, vm::setMessage) }
                            }
                        },
                    )
                }
            } else {
                // Outbox rows are placed by index without keys, so rows match by position when the
                // list changes. Each row gets the whole list. Its callbacks resend, cancel, select
                // (null when no one is signed in), dismiss, share the local copy when the id is
                // found, and refresh with true.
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
        // Pinned to the bottom centre, over the list.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }

    // Own-device file approval: the pairing code to compare on both devices.
    approval.value?.let { pending ->
        AlertDialog(
            onDismissRequest = { vm.pendingApproval.value = null },
            // The approval goes on once the codes were compared, or at once while there is no
            // code to compare yet.
            confirmButton = {
                TextButton(
                    onClick = { vm.reviewActionCallback(2, pending) },
                    enabled = !busy.value && (codesCompared.value || pending.securityCode == null),
                    modifier = Modifier.testTag("files_own_approval_continue"),
                ) { Text(stringResource(R.string.files_sec_accept)) }
            },
            text = rememberComposableLambda(1605589499, true, SectionContent(pending, codesCompared, busy, message, 0)) as @Composable () -> Unit,
        )
    }
    // Shown while replaceOwnKeys is true. Its dismiss sets it back to false, and both buttons get
    // the same flag.
    if (replaceOwnKeys.value) {
        AlertDialog(
            onDismissRequest = { replaceOwnKeys.value = false },
            confirmButton = { ReplaceKeysDialogContent(vm, replaceOwnKeys).invoke(currentComposer, 0) },
            dismissButton = { FilesCancelButton(replaceOwnKeys).invoke(currentComposer, 0) },
            title = { Text(stringResource(R.string.files_replace_own_file_keys)) },
        )
    }
    // The send-target chooser: the account's other devices, then contacts. A choice opens the picker.
    if (sendTargetsVisible.value) {
        // Revoked devices and the current device are left out, and the labels map is empty. There
        // is no confirm action: the chooser closes on dismiss or when a click handler hides it.
        AlertDialog(
            onDismissRequest = { vm.sendTargetsVisible.value = false },
            confirmButton = {},
            title = { Text(stringResource(R.string.files_send)) },
            text = {
                FilesScreenContent(
                    devices.value.filter { !it.isRevoked && !it.isCurrentDevice },
                    vm, selectedDevice, selectedContact, deviceSelected, deviceChecked, deviceAction, launcher, context,
                    contactSelected, contactChecked, emptyMap(), contacts, contactAction, contactActionState,
                )
            },
        )
    }
    // The contact's security review before files go to them: confirming the code sends the rows
    // queued for the contact.
    securityCheck.value?.let { review ->
        ContactFileSecurityDialog(
            review = review,
            showSecurityButtons = true,
            isSending = busy.value,
            onVerify = { vm.confirmContactSecurity(it, 1) },
            onAcceptChanged = { vm.confirmContactSecurity(it, 1) },
            onDismiss = { vm.securityCheck.value = null },
        )
    }
    // Files picked for a contact are sent once the pick and the intent it was made for are both in.
    LaunchedEffect(pendingIntentState.value, pendingUris.value) {
        // Runs when either key changes and does nothing until both the request and the Uris are
        // present.
        val request = pendingIntentState.value
        val uris = pendingUris.value
        if (request != null && uris != null) {
            // Both are cleared before sending, so a later restart of this effect cannot send the
            // same pick twice.
            pendingIntentState.value = null
            pendingUris.value = null
            vm.sendPickedToContact(context, request, uris)
        }
    }
    // The picked file's link options; the confirm button creates the link.
    linkFile.value?.let { uri ->
        AlertDialog(
            onDismissRequest = { if (!linkBusy.value) linkFile.value = null },
            confirmButton = {
                ShareLinkConfirmButton(
                    ShareLinkPickerSelection(
                        uri,
                        linkExpiryHours.value.trim().toIntOrNull() ?: 0,
                        linkDownloadLimit.value.trim().toIntOrNull(),
                    ),
                    vm, context, linkBusy, linkError, linkHandoff,
                )
            },
            title = { Text(stringResource(R.string.files_create_link)) },
            text = {
                Column {
                    // On confirm, the expiry text is trimmed and parsed: " 48 " gives 48, and
                    // blank or non-numeric text gives 0. The download limit gives null when it is
                    // blank or non-numeric.
                    with(LinkNoteFields(linkExpiryHours, linkDownloadLimit)) { invoke() }
                    // The error stays under the fields until a new file is picked.
                    linkError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
    }
    // A created link goes to the share sheet at once; when that fails, the handoff dialog offers a
    // retry or a copy of the link.
    val shareLink: (ShareLinkHandoff) -> Unit = { handoff ->
        val launched = handoff.tryLaunch(ShareLinkHandoffState.ShareSheetLaunchFailed) { url ->
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
            // The chooser has a null title, and it wraps an ACTION_SEND of plain text holding the
            // URL.
            context.startActivity(Intent.createChooser(send, null))
            // Reports success once startActivity has returned normally.
            true
        }
        linkHandoffFailed.value = !launched
        if (launched) linkHandoff.value = null
    }
    // Keyed on the handoff, so each new handoff closes the options dialog and tries the share
    // sheet once.
    LaunchedEffect(linkHandoff.value) {
        val handoff = linkHandoff.value ?: return@LaunchedEffect
        // Closes the link options first, so only the handoff is left on screen.
        linkFile.value = null
        shareLink(handoff)
    }
    linkHandoff.value?.let { handoff ->
        if (linkHandoffFailed.value) {
            // Collected only while the failed-handoff dialog shows.
            val handoffState = handoff.stateFlow.collectAsState()
            // There is no confirm button. The body gets shareLink again, a lambda that clears the
            // handoff, one that passes the link URL to FileActionLambda, and one that clears the
            // failed flag.
            AlertDialog(
                onDismissRequest = { linkHandoff.value = null },
                confirmButton = {},
                dismissButton = rememberComposableLambda(-1303994033, true, ShareLinkDismissButton(handoff) { linkHandoff.value = null }) as @Composable () -> Unit,
                text = {
                    ShareLinkHandoffDialogBody(
                        handoff,
                        shareLink,
                        { linkHandoff.value = null },
                        { FileActionLambda(vm, context, 6).invoke(it.link.url) },
                        { linkHandoffFailed.value = false },
                        handoffState,
                    )
                },
            )
        }
    }
    // The prompt's target carries the tab and the identity it was asked under. Dismissing it
    // clears clearIntent, and the body shows clearError when set.
    clearIntent.value?.let { target ->
        AlertDialog(
            onDismissRequest = { clearIntent.value = null },
            confirmButton = { ClearHistoryButtonContent(vm, target, target.tab, clearError, clearIntent).invoke(currentComposer, 0) },
            dismissButton = rememberComposableLambda(-813878463, true, ScreenLambda(clearIntent, 6)) as @Composable () -> Unit,
            title = { Text(stringResource(R.string.files_clear)) },
            text = { clearError.value?.let { Text(it) } },
        )
    }
}
