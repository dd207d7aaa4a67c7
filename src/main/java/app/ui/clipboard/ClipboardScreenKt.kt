/*
 * Builds the clipboard screen in Compose: three tabs for recent, sent and saved clips, plus the
 * dialogs, history rows, send bar and the helpers behind them. ClipboardScreen holds the tab index
 * and one list state per tab. RecentClipboardTab collects ClipboardViewModel.uiState and turns its
 * flags into dialogs, snackbars and the list, and sends user actions back to the view model.
 * Copies and detail requests carry the ClipboardSessionIdentity that was current when they
 * started. copyToClipboard writes only through vm.runForOwner, so a request from an earlier owner
 * is dropped instead of applied. The top-level functions below map state to visibility, labels and
 * notices and draw nothing themselves.
 */
@file:JvmName("ClipboardScreenKt")

package app.ui.clipboard

import androidx.hilt.navigation.compose.hiltViewModel
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewModelScope
import com.foldpair.app.R
import app.share.upload.ClipboardCodec
import app.clipboard3.ClipboardImages
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.ClipboardHelper
import app.clipboard3.WriteResult
import app.clipboard3.DeviceLabelInput
import app.clipboard3.DeviceLabels
import app.clipboard.ContactClipboardCommentResult
import app.clipboard.ContactClipboardHistoryView
import com.pritabex.app.data.model.ClipboardRecentApply
import contacts.Contact
import format.AppForegroundState
import app.clipboard3.ErrorReporter
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.ClipboardLatestResponse
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import com.pritabex.app.data.repository.ApiErrorParser
import com.pritabex.app.data.repository.ApiResponseHelpers
import com.pritabex.app.data.repository.ClipboardSyncState
import com.pritabex.app.data.repository.DeliveryStatus
import com.pritabex.app.data.repository.SyncDisabled
import com.pritabex.app.data.repository.SyncFailed
import com.pritabex.app.data.repository.SyncIdle
import com.pritabex.app.data.repository.SyncRunning
import app.ui.components.PritaBexHeaderScrollEdgeDivider
import app.ui.components.PritaBexPillTabs
import app.ui.components.PritaBexScreenHeader
import app.ui.components.PritaBexSectionCard
import app.ui.files.ContactFileSecurityDialog
import app.clipboard2.MobileNotificationRoute
import app.ui.savedclips.SavedClipsViewModel
import app.ui.savedclips.SavedClipsTab
import app.ui.savedclips.SavedClipsUiState
import app.ui.theme.AppDimens
import app.ui.theme.LocalAppColors
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton

/**
 * Shows one history event in an alert dialog. Its Base64 payload is decoded once per composition,
 * and a bitmap is built from it when the bytes form an image. Copy, export and share go in the
 * confirm slot and delete in the dismiss slot. The title and content switch between the image and
 * text layouts depending on whether a bitmap was produced.
 */
@Composable
fun ClipboardDetailDialog(
    event: ClipboardRecentEvent,
    device: CachedDevice?,
    onCopy: () -> Unit,
    onExport: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Malformed Base64 is caught by runCatching and becomes null, so the dialog still opens, with
    // no payload and therefore no bitmap.
    val payload = event.payloadBase64?.let { encoded ->
        runCatching { Base64.decode(encoded, Base64.DEFAULT) }.getOrNull()
    }
    val bitmap: Bitmap? = remember(payload) {
        // BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image, so
        // a text payload leaves bitmap null and the text title is used.
        payload?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ClipboardDialogButtons(onCopy, onExport, bitmap, onShare) },
        dismissButton = { ClipboardDetailDeleteButton(onDelete) },
        title = { ClipboardDetailTitle(bitmap) },
        text = { ClipboardDetailContent(bitmap, payload, event, device) },
    )
}

/**
 * One history row. A click anywhere on the row calls onClick, which opens the detail. The trailing
 * save, copy and delete buttons are separate targets. The leading icon is a single instance shared
 * by every row.
 */
@Composable
fun ClipboardHistoryItem(
    event: ClipboardRecentEvent,
    applies: List<ClipboardRecentApply>,
    isSent: Boolean,
    devices: List<CachedDevice>,
    onClick: () -> Unit,
    onCopy: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
) {
    // The headline slot is built from the event by ClipboardHistoryItemContent and wrapped as a
    // composable lambda for ListItem.
    val headline = rememberComposableLambda(1749740634, true, ClipboardHistoryItemContent(event)) as @Composable () -> Unit
    ListItem(
        headlineContent = headline,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        supportingContent = { ClipboardHistoryItemContent2(event, isSent, devices, applies) },
        leadingContent = historyCopyIcon,
        trailingContent = { ClipboardHistoryActions(onSave, onCopy, onDelete) },
    )
}

/**
 * Picks which own devices receive the pending clipboard and shows per-device delivery states and
 * any issue while the send runs. Selection changes go to onToggle by device id. The confirm and
 * dismiss buttons enable themselves from isSending and status.
 */
@Composable
fun ClipboardRecipientDialog(
    devices: List<CachedDevice>,
    selectedIds: Set<String>,
    isSending: Boolean,
    status: DeliveryStatus,
    deliveryStates: Map<String, DeliveryStatus>,
    issue: String?,
    processing: Boolean,
    onToggle: (String) -> Unit,
    onSend: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Keeps the order of devices. A selected id that matches no device in the list is ignored, so
    // the confirm button (which counts ids) and this list (which counts devices) can differ.
    val selectedDevices = devices.filter { it.deviceId in selectedIds }
    val context = LocalContext.current
    // Display names are recomputed only when the device list changes. Each device's platform is
    // turned into a label through AppForegroundState.labelResFor, and devices_unknown_device is
    // the fallback passed to DeviceLabels.
    val deviceLabels = remember(devices) {
        DeviceLabels.buildDeviceDisplayNames(
            devices.map { DeviceLabelInput(it.deviceId, it.deviceName, it.platform) },
            { platform: String? -> context.getString(AppForegroundState.labelResFor(platform)) },
            context.getString(R.string.devices_unknown_device),
        )
    }
    // False for an empty selection. Example: two selected devices, both offline, give true; if one
    // of them is online, the result is false.
    val allSelectedOffline = selectedDevices.isNotEmpty() && selectedDevices.none { it.isOnline }
    AlertDialog(
        onDismissRequest = { if (!isSending) onDismiss() },
        confirmButton = { RecipientDialogConfirmButton(selectedIds, isSending, status, onSend) },
        dismissButton = { RecipientDialogDismissButton(isSending, onDismiss, status) },
        title = { RecipientDialogTitle() },
        text = {
            ClipboardRecipientDialogContent(
                devices,
                selectedIds,
                deliveryStates,
                status,
                deviceLabels,
                selectedDevices,
                allSelectedOffline,
                processing,
                isSending,
                issue,
                { device -> onToggle(device.deviceId) },
            )
        },
    )
}

/**
 * Root of the clipboard screen: a header, pill tabs, a divider that appears once the shown list is
 * scrolled, and the content of the selected tab. Saving a recent or sent item opens the
 * saved-clips editor with its text and switches to the saved tab.
 */
@Composable
fun ClipboardScreen(
    vm: ClipboardViewModel = hiltViewModel(),
    filesVm: SavedClipsViewModel = hiltViewModel(),
    pendingClipboardRoute: MobileNotificationRoute?,
) {
    // The tab index survives configuration changes and saved-state restore. 0 is recent, 1 is sent
    // and 2 is saved.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    val filesUiState = filesVm.uiState.collectAsState()
    // Each tab's list state is hoisted here rather than created inside the tab, so switching tabs
    // and back keeps the scroll position.
    val recentListState = rememberLazyListState()
    val sentListState = rememberLazyListState()
    val savedListState = rememberLazyListState()
    // derivedStateOf reruns only when selectedTab, a list state's scroll fields or the saved clips
    // change. Because the result is a Boolean, the divider recomposes only when it flips.
    val hasHeaderScrollEdge by remember {
        derivedStateOf {
            isClipboardHeaderScrolled(selectedTab, recentListState, sentListState, savedListState, filesUiState.value)
        }
    }

    // Keyed on the route's type and id, so recomposing with the same route does not handle it
    // twice. The first composition also calls handleNotificationRoute when the route is null.
    LaunchedEffect(
        pendingClipboardRoute?.eventType,
        pendingClipboardRoute?.eventId,
    ) {
        vm.handleNotificationRoute(pendingClipboardRoute)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, _ ->
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LocalAppColors.current.background)
            .testTag("screen_clipboard"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title header
        PritaBexScreenHeader(
            title = stringResource(R.string.clipboard_title),
            modifier = Modifier.padding(
                horizontal = AppDimens.screenHorizontalPadding,
                vertical = AppDimens.headerVerticalPadding,
            ),
            subtitle = stringResource(R.string.clipboard_subtitle),
        )

        // Inline tabs
        val tabs = listOf(
            stringResource(R.string.clipboard_tab_recent),
            stringResource(R.string.clipboard_tab_sent),
            stringResource(R.string.clipboard_tab_saved),
        )
        // A tap sets selectedTab, which switches the Box content below and is read again by the
        // header-edge derivation.
        PritaBexPillTabs(
            labels = tabs,
            selectedIndex = selectedTab,
            onSelected = { selectedTab = it },
            modifier = Modifier.padding(horizontal = AppDimens.screenHorizontalPadding),
        )

        PritaBexHeaderScrollEdgeDivider(
            visible = hasHeaderScrollEdge,
            modifier = Modifier.testTag("clipboard_header_scroll_edge"),
        )

        // weight(1f) gives the tab content whatever height is left under the header, tabs and
        // divider.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // Recent and sent use the same composable, differing only by isSent and list state.
            // Because they are separate call sites, switching between them leaves and re-enters
            // composition, which restarts that tab's effects. Any index other than 0 to 2 shows
            // nothing.
            when (selectedTab) {
                0 -> RecentClipboardTab(
                    vm = vm,
                    isSent = false,
                    listState = recentListState,
                    onSaved = { event ->
                        filesVm.openEditor(event.text)
                        selectedTab = 2
                    },
                )
                1 -> RecentClipboardTab(
                    vm = vm,
                    isSent = true,
                    listState = sentListState,
                    onSaved = { event ->
                        filesVm.openEditor(event.text)
                        selectedTab = 2
                    },
                )
                2 -> SavedClipsTab(
                    filesVm = filesVm,
                    listState = savedListState,
                )
                else -> Unit
            }
        }
    }
}

/**
 * Picks one contact and an optional comment for a contact clipboard send. Send is allowed only
 * with a selected contact, no send in progress and a usable comment. The length shown counts line
 * breaks as single characters.
 */
@Composable
fun ContactClipboardDialog(
    contacts: List<Contact>,
    isLoadingContacts: Boolean,
    selectedContactId: String?,
    comment: String?,
    isSending: Boolean,
    issue: String?,
    processing: Boolean,
    onSelectContact: (String) -> Unit,
    onCommentChange: (String) -> Unit,
    onSend: () -> Unit,
    onManageContacts: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The parse result is reused in two places: isUsable() gates sending, and the whole result
    // goes to the content for its feedback.
    val commentCheck = remember(comment) { ContactClipboardCommentResult.parse(comment) }
    // Line breaks are normalized so "\r\n" counts as a single character
    val commentLength = remember(comment) {
        // Null and empty comments count as 0. Example: "a\r\nb\rc" becomes "a\nb\nc", which has
        // length 5; a lone "\r" is swapped for "\n" without changing the length.
        val normalized = if (comment != null && comment.length != 0) {
            comment.replace("\r\n", "\n").replace('\r', '\n')
        } else {
            ""
        }
        normalized.length
    }
    // Example: with a contact selected and no send running, an unusable comment still disables
    // Send.
    val canSend = selectedContactId != null && !isSending && commentCheck.isUsable()
    // Dismissal is ignored while a send runs, matching the recipient dialog.
    AlertDialog(
        onDismissRequest = { if (!isSending) onDismiss() },
        confirmButton = { ContactDialogConfirmButton(onManageContacts, canSend, onSend, onDismiss, isSending) },
        title = { ContactDialogTitle() },
        text = {
            ContactClipboardDialogContent(
                contacts,
                selectedContactId,
                { contact -> onSelectContact(contact.contactUserId) },
                comment.orEmpty(),
                onCommentChange,
                commentCheck,
                commentLength,
                issue,
                isSending,
                processing,
                isLoadingContacts,
            )
        },
    )
}

/**
 * Filters the offers down to the visible ones through isContactOfferVisible and draws a card only
 * when at least one remains. Buttons are disabled by passing the inverse of actionsEnabled, and
 * busy ids let single offers show progress.
 */
@Composable
fun ContactClipboardOffersCard(
    offers: List<ContactClipboardOfferResponse>,
    actionsEnabled: Boolean,
    pendingAckOfferIds: Set<String>,
    unknownOfferIds: Set<String>,
    dismissedOfferIds: Set<String>,
    settledOfferIds: Set<String>,
    busyOfferIds: Set<String>,
    onAcceptOffer: (ContactClipboardOfferResponse) -> Unit,
    onDismissOffer: (ContactClipboardOfferResponse) -> Unit,
    onCopyOffer: (ContactClipboardOfferResponse) -> Unit,
    onRetryOffer: (ContactClipboardOfferResponse) -> Unit,
    modifier: Modifier,
) {
    // One timestamp is read per composition and shared by every offer. An offer that passes its
    // expiry stays visible until the card recomposes.
    val nowMs = System.currentTimeMillis()
    val visibleOffers = offers.filter { offer ->
        isContactOfferVisible(
            offer.state,
            offer.offerId,
            pendingAckOfferIds,
            unknownOfferIds,
            dismissedOfferIds,
            offer.isEnvelopeV2,
            settledOfferIds,
            nowMs,
            offer.expiresAtUnixMs,
        )
    }
    // No card at all when nothing is visible, including when offers is empty.
    if (visibleOffers.isEmpty()) return
    PritaBexSectionCard(modifier.fillMaxWidth()) {
        ContactClipboardOffersCardContent(
            visibleOffers,
            busyOfferIds,
            onRetryOffer,
            !actionsEnabled,
            pendingAckOfferIds,
            unknownOfferIds,
            onDismissOffer,
            onAcceptOffer,
            onCopyOffer,
        )
    }
}

@Composable
fun PendingClipboardCard(
    pending: ClipboardLatestResponse,
    sourceName: String?,
    onCopy: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Unlike the other cards, this one uses fixed 16 dp and 8 dp padding instead of a caller
    // modifier.
    PritaBexSectionCard(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        PendingClipboardCardContent(onCopy, onDismiss, sourceName, pending)
    }
}

@Composable
fun ReceivedContactClipsCard(
    clips: List<ContactClipboardHistoryView>,
    contacts: List<Contact>,
    onOpen: (ContactClipboardHistoryView) -> Unit,
    onCopy: (ContactClipboardHistoryView) -> Unit,
    onDelete: (ContactClipboardHistoryView) -> Unit,
    modifier: Modifier,
) {
    // An empty list renders nothing, so no empty card takes space in the list.
    if (clips.isEmpty()) return
    PritaBexSectionCard(
        modifier
            .fillMaxWidth()
            .testTag("received_contact_clips_card"),
    ) {
        ReceivedContactClipsContent(clips, contacts, onOpen, onCopy, onDelete)
    }
}

/**
 * The body of the recent and sent tabs. It registers the export launcher, runs the one-time
 * refresh and clear calls, shows one snackbar per notice and then clears it, and opens the
 * recipient, contact, security-review, identity-repair, transfer and detail dialogs from uiState
 * flags. It also filters history by origin device and works out the header status.
 */
@Composable
fun RecentClipboardTab(
    vm: ClipboardViewModel,
    isSent: Boolean,
    listState: LazyListState,
    onSaved: (ClipboardRecentEvent) -> Unit,
) {
    val uiState = vm.uiState.collectAsState()
    // The collected set is passed to ApiResponseHelpers.visibleContacts to build the contact
    // picker's list.
    val approvedServerIds = vm.contactsRepository.blockedContactIdsFlow.collectAsState()
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on accountOwner, so an open detail request is dropped when the account owner changes.
    val detailRequest = remember(uiState.value.accountOwner) { mutableStateOf<OwnedClipboardItem?>(null) }
    // The tab must be hosted under an ActivityResultRegistryOwner; without one, composition throws
    // here.
    val activityResultOwner = LocalActivityResultRegistryOwner.current
        ?: throw IllegalArgumentException("Required value was null.")
    val activityResultRegistry = activityResultOwner.activityResultRegistry
    // A holder that the DisposableEffect below fills. It is null before that effect first runs and
    // after it is disposed, so a save in those windows passes a null launcher.
    val exportLauncher = remember(activityResultRegistry, vm) {
        mutableStateOf<ActivityResultLauncher<String>?>(null)
    }
    // One notice function per context, so its identity stays stable across recompositions.
    val exportNotice = remember(context) {
        { message: String -> clipboardNotice(context, message) }
    }
    // The registered launcher callback reads this holder, so it always uses the latest notice
    // without being registered again.
    val currentExportNotice = rememberUpdatedState(exportNotice)
    // The launcher is registered again whenever the registry or view model changes. On dispose,
    // the holder is cleared before unregistering, so no save picks up a launcher that has already
    // been unregistered.
    DisposableEffect(activityResultRegistry, vm) {
        val launcher = vm.registerExportLauncher(activityResultRegistry) { message ->
            currentExportNotice.value(message)
        }
        exportLauncher.value = launcher
        onDispose {
            exportLauncher.value = null
            launcher.unregister()
        }
    }
    // Copy does nothing until an account owner is known. The event is paired with that owner so
    // later steps can reject it if the owner changes.
    val onCopyItem: (ClipboardRecentEvent) -> Unit = { event ->
        uiState.value.accountOwner?.let { owner -> ClipboardActionHandler(context, vm)(OwnedClipboardItem(owner, event)) }
    }
    // Passes whatever launcher is registered right now, possibly null, along with the callback
    // that switches to the saved tab.
    val onSaveItem: (ClipboardRecentEvent) -> Unit = { event ->
        vm.saveRecentEvent(event, exportLauncher.value, onSaved)
    }
    // These three run each time the tab enters composition, which includes every switch between
    // recent and sent.
    LaunchedEffect(Unit) { vm.refreshSession() }
    LaunchedEffect(Unit) { vm.clearError() }
    LaunchedEffect(Unit) { vm.clearMessages() }
    // Each of these three effects restarts when its field changes. It passes its kind number to
    // ClipboardSnackbarEffect and runs the result in the effect's coroutine scope.
    LaunchedEffect(uiState.value.copySuccess) {
        ClipboardSnackbarEffect(2, context, snackbarHostState, vm, uiState)(this)
    }
    LaunchedEffect(uiState.value.sentNotice) {
        ClipboardSnackbarEffect(1, context, snackbarHostState, vm, uiState)(this)
    }
    LaunchedEffect(uiState.value.publishSuccess) {
        ClipboardSnackbarEffect(0, context, snackbarHostState, vm, uiState)(this)
    }
    LaunchedEffect(uiState.value.statusMessage) {
        // Contact clipboard notices (sent, waiting for acknowledgement, unknown outcome) show once.
        val notice = uiState.value.statusMessage
        if (notice != null) {
            // showSnackbar suspends until the snackbar is dismissed, and the message is cleared
            // only after that. If statusMessage changes first, this run is cancelled and its clear
            // never happens.
            snackbarHostState.showSnackbar(notice)
            vm.clearStatusMessage()
        }
    }
    // Maps the one known tag to its string resource and leaves any other issue text unchanged.
    val issueText = localizedClipboardIssueText(uiState.value.error)
    // While either picker is open, the issue is shown inline in that dialog and not as a snackbar.
    // Once both close, the effect restarts and shows it once, then clears it.
    LaunchedEffect(
        issueText,
        uiState.value.recipientPickerOpen,
        uiState.value.contactPickerOpen,
    ) {
        if (issueText != null && !uiState.value.recipientPickerOpen && !uiState.value.contactPickerOpen) {
            snackbarHostState.showSnackbar(issueText)
            vm.clearError()
        }
    }

    // Recipient picker dialog
    if (uiState.value.recipientPickerOpen) {
        // processing comes from preparedPlainWithoutFormatting, and the issue is the same
        // localized text the snackbar effect holds back.
        ClipboardRecipientDialog(
            devices = uiState.value.recipientDevices,
            selectedIds = uiState.value.selectedRecipientDeviceIds,
            isSending = uiState.value.isPublishing,
            status = uiState.value.deliveryStatus,
            deliveryStates = uiState.value.recipientDeliveryStates,
            issue = issueText,
            processing = uiState.value.preparedPlainWithoutFormatting,
            onToggle = vm::toggleRecipient,
            onSend = vm::sendPendingClipboard,
            onDismiss = vm::cancelSend,
        )
    }

    if (uiState.value.contactPickerOpen) {
        // Recomputed on every recomposition while the picker is open. The loading flag is taken
        // from contactRecipientsStale.
        val workingContacts = ApiResponseHelpers.visibleContacts(uiState.value.contactRecipients, approvedServerIds.value)
        ContactClipboardDialog(
            contacts = workingContacts,
            isLoadingContacts = uiState.value.contactRecipientsStale,
            selectedContactId = uiState.value.selectedContactId,
            comment = uiState.value.contactComment,
            isSending = uiState.value.isContactTransferring,
            issue = issueText,
            processing = uiState.value.preparedPlainWithoutFormatting,
            onSelectContact = vm::selectContact,
            onCommentChange = vm::updateComment,
            onSend = { vm.sendToContact(false) },
            onManageContacts = { vm.openContactManager() },
            onDismiss = vm::cancelContactSelection,
        )
    }
    // The second argument is true only when the review belongs to the current account owner.
    // Accept and reject both call submitReview, with true and false.
    uiState.value.pendingSecurityReview?.let { review ->
        ContactFileSecurityDialog(
            review,
            uiState.value.accountOwner == review.owner,
            uiState.value.isSubmittingSecurityReview,
            { vm.submitReview(it, true) },
            { vm.submitReview(it, false) },
            vm::dismissSecurityReview,
        )
    }
    // Both the outside-tap handler and the Dismiss button call the same dismiss function; only the
    // confirm button starts the repair.
    if (uiState.value.contactIdentityRepairPromptOpen) {
        AlertDialog(
            onDismissRequest = vm::dismissContactIdentityRepair,
            confirmButton = {
                OutlinedButton(onClick = vm::repairContactIdentity) { Text("Remove and add again") }
            },
            dismissButton = {
                TextButton(onClick = vm::dismissContactIdentityRepair) { Text("Dismiss") }
            },
            title = { Text("Contact identity changed", maxLines = 2) },
            text = {
                Text(
                    "This contact has published a changed clipboard identity. Remove the stored contact, then add them again after verifying the new fingerprint.",
                    maxLines = 8,
                )
            },
        )
    }

    val recentEvents = uiState.value.recentItems
    val currentDeviceId = uiState.value.currentDeviceId
    // The sent tab shows events that came from this device, and the recent tab shows events from
    // other devices. Example: with current id "A", an event from "A" is listed under sent and one
    // from "B" under recent. With a null or blank current id, both tabs are empty.
    val visibleEvents = if (currentDeviceId != null && !currentDeviceId.isBlank()) {
        recentEvents.filter { (it.originDeviceId == currentDeviceId) == isSent }
    } else {
        emptyList()
    }
    // Counts locked events among the visible ones only, so recent and sent tabs can have different
    // counts.
    val lockedCount = visibleEvents.count { it.encrypted }
    var revealEncrypted by remember { mutableStateOf(false) }
    // Keyed on the Boolean, so the effect runs only when the tab moves between having locked items
    // and having none. Reaching none resets revealEncrypted.
    LaunchedEffect(lockedCount == 0) {
        if (lockedCount == 0) revealEncrypted = false
    }
    // Locked items take priority over loading. Example: 2 locked while loading gives Locked(2); 0
    // locked while loading gives Restoring(0). Restoring(n) is used when revealEncrypted is set.
    val headerStatus = when {
        lockedCount > 0 && revealEncrypted -> Restoring(lockedCount)
        lockedCount > 0 -> Locked(lockedCount)
        uiState.value.isLoading -> Restoring(0)
        else -> ClipboardRestoreState.Idle
    }
    val pendingClipboard = uiState.value.pendingEvent
    val historyIssueText = localizedClipboardIssueText(uiState.value.sendIssue)

    Scaffold(
        bottomBar = {
            ClipboardBottomBar(
                isSent = isSent,
                context = context,
                vm = vm,
                uiState = uiState,
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        RecentClipboardContent(
            padding = padding,
            listState = listState,
            isSent = isSent,
            historyIssue = historyIssueText,
            vm = vm,
            uiState = uiState,
            context = context,
            onSaved = onSaved,
            status = headerStatus,
            pendingClipboard = pendingClipboard,
            visibleEvents = visibleEvents,
            lockedCount = lockedCount,
            detailRequest = detailRequest,
            onCopyItem = onCopyItem,
            onSaveItem = onSaveItem,
        )
    }

    // Transfer confirmation dialog
    val pendingTransferItem = uiState.value.confirmDelete
    // The transfer dialog is shown only when an account owner is known. Both the outside tap and
    // Cancel call clearTransfer with the same item and owner.
    if (pendingTransferItem != null) {
        val transferDialogOwner = uiState.value.accountOwner
        if (transferDialogOwner != null) {
            AlertDialog(
                onDismissRequest = { vm.clearTransfer(pendingTransferItem, transferDialogOwner) },
                confirmButton = {
                    Button(
                        onClick = { vm.confirmTransfer(pendingTransferItem, transferDialogOwner) },
                    ) { Text("Continue") }
                },
                dismissButton = {
                    TextButton(
                        onClick = { vm.clearTransfer(pendingTransferItem, transferDialogOwner) },
                    ) { Text("Cancel") }
                },
                title = { Text("Transfer clipboard item") },
                text = { Text("Continue?") },
            )
        }
    }

    // A request is shown only when its owner matches the current owner, so a request left from
    // another owner stays hidden.
    val detail = detailRequest.value?.takeIf { it.owner == uiState.value.accountOwner }
    if (detail != null) {
        val event = detail.item
        // Null when the origin device is not among knownDevices, which the dialog accepts.
        val sourceDevice = uiState.value.knownDevices.firstOrNull { it.deviceId == event.originDeviceId }
        // onDismiss clears the request only if it still equals the one shown, so a newer request
        // set in the meantime is kept. Delete clears it unconditionally after asking the view
        // model to delete.
        ClipboardDetailDialog(
            event = event,
            device = sourceDevice,
            onCopy = { onCopyItem(detail.item) },
            onExport = { onSaveItem(detail.item) },
            onShare = { vm.shareRecentEvent(context, detail.owner, detail.item) },
            onDelete = {
                vm.deleteRecentEvent(detail.owner, event)
                detailRequest.value = null
            },
            onDismiss = { if (detailRequest.value == detail) detailRequest.value = null },
        )
    }
}

/**
 * Maps a delivery status to a history message. Pending and Unconfirmed share one text, Failed has
 * its own, Idle gives an empty string, and Sending and Delivered give the progress and success
 * texts.
 */
fun clipboardDeliveryHistoryMessage(status: DeliveryStatus): String = when (status) {
    DeliveryStatus.Pending, DeliveryStatus.Unconfirmed ->
        "Clipboard sent, but delivery could not be confirmed. Check the history for its state."
    DeliveryStatus.Failed ->
        "Clipboard sent, but delivery failed for one or more selected devices. Check the history for its state."
    else -> when (status) {
        DeliveryStatus.Idle -> ""
        DeliveryStatus.Sending -> "Checking clipboard delivery\u2026"
        DeliveryStatus.Delivered -> "Clipboard delivered to all selected devices"
        DeliveryStatus.Pending -> "Clipboard sent, but delivery is still pending. Retry to check again."
        DeliveryStatus.Unconfirmed -> "Clipboard sent, but delivery could not be confirmed. Retry to check again."
        DeliveryStatus.Failed -> "Clipboard delivery failed for one or more selected devices. Retry to send again."
    }
}

/**
 * Only a count of exactly 1 uses the singular resource. Any other count, including 0, uses the
 * plural resource with the count filled in.
 */
@Composable
fun localizedLockedClipboardHeadline(count: Int): String =
    if (count == 1) {
        stringResource(R.string.clipboard_locked_headline_one)
    } else {
        stringResource(R.string.clipboard_locked_headline_many, count)
    }

/**
 * Records the send notice and returns the send flow to rest: the picker closes, the busy flags
 * drop, errors clear and per-device delivery states empty. Any state not listed is kept by copy.
 */
fun ClipboardUiState.withSendNotice(notice: ToDevicesState): ClipboardUiState =
    copy(
        error = null,
        sentNotice = notice,
        recipientPickerOpen = false,
        isPreparingRecipients = false,
        isPublishing = false,
        sendIssue = null,
        deliveryStatus = DeliveryStatus.Idle,
        recipientDeliveryStates = emptyMap(),
    )

/**
 * First removes tags matching ApiErrorParser.errorCodeTagPattern, then runs
 * ErrorReporter.cleanMessage, using an empty string if that returns null. Finally the
 * [previous_publish_unconfirmed] marker and the spaces around it become one space, and the ends
 * are trimmed.
 */
fun cleanIssueMessage(issue: String): String {
    val withoutCodes = ApiErrorParser.errorCodeTagPattern.replace(issue, "")
    val sanitized = ErrorReporter.cleanMessage(withoutCodes) ?: ""
    return Regex("\\s*\\[previous_publish_unconfirmed]\\s*").replace(sanitized, " ").trim()
}

/**
 * The checks go from most specific to least. One offline device gets a named notice. Any offline
 * device among several gets the generic notice. Example: 3 devices with 1 offline give
 * ToDevicesState.AllOffline, and 3 online give ToDevicesCount(3). An empty list falls through
 * to ToDevicesCount(0).
 */
fun sendNoticeFor(unnamed: String, selected: List<CachedDevice>): ToDevicesState {
    val anyOffline = selected.any { !it.isOnline }
    if (selected.size == 1 && anyOffline) {
        // A device with a null name is reported under the unnamed label.
        return OfflineDevice(selected.single().deviceName ?: unnamed)
    }
    if (anyOffline) {
        return ToDevicesState.AllOffline
    }
    if (selected.size == 1) {
        return ToDevice(selected.single().deviceName ?: unnamed)
    }
    return ToDevicesCount(selected.size)
}

/**
 * Returns the fallback when no device has the given id or the matching device has a null name.
 */
fun deviceNameOrFallback(devices: List<CachedDevice>, fallback: String, deviceId: String?): String =
    devices.firstOrNull { it.deviceId == deviceId }?.deviceName ?: fallback

/**
 * Writes one clipboard event to the system clipboard and then confirms the copy on the view model.
 * A locked item writes nothing and only shows the locked notice. A PNG payload is staged as an
 * image file and written as an image clip. Other content is written as text, with HTML when
 * present. Every write runs inside runForOwner, and every failure reports through showOwnerError
 * for the same owner.
 */
fun copyToClipboard(
    context: Context,
    vm: ClipboardViewModel,
    owner: ClipboardSessionIdentity,
    eventId: Long,
    contentType: String?,
    textPlain: String?,
    textHtml: String?,
    payloadBase64: String?,
    isLocked: Boolean,
    showConfirmation: Boolean,
    isPendingClipboard: Boolean,
) {
    // A locked pending item is first removed from pendingEvent, so it stops being offered. The
    // notice shows only if the owner is still current.
    if (isLocked) {
        if (isPendingClipboard) {
            vm.updateStateForOwner(owner) { withoutPendingClipboard(eventId) }
        }
        vm.runForOwner(owner) { vm.showLockedClipboardNotice() }
        return
    }
    val format: String?
    if (contentType.equals("image/png", ignoreCase = true)) {
        val image = if (payloadBase64 != null) {
            // Decoding and staging errors are both caught here and end as the unavailable-image
            // error below.
            try {
                val bytes = Base64.decode(payloadBase64, Base64.DEFAULT)
                ClipboardImages.stageClipboardImage(context, eventId, bytes)
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
        if (image == null) {
            vm.showOwnerError("Clipboard image is unavailable", owner)
            return
        }
        var writeError: String? = null
        // A false return means the owner check failed and writeImageClip did not run. The image is
        // deleted and no message is shown.
        if (!vm.runForOwner(owner) { writeError = ClipboardImages.writeClipboardImage(context, image) }) {
            image.delete()
            return
        }
        // A write error string from the image writer is shown for this owner, and the copy is not
        // confirmed.
        writeError?.let {
            vm.showOwnerError(it, owner)
            return
        }
        // Image copies carry no text format into the confirmation.
        format = null
    } else {
        // Blank or missing text is reported and nothing is written.
        if (textPlain == null || textPlain.isBlank()) {
            vm.showOwnerError("Clipboard item is unavailable", owner)
            return
        }
        var writeResult: WriteResult? = null
        // When the owner check fails, the function returns silently with nothing written or
        // confirmed.
        if (!vm.runForOwner(owner) { writeResult = ClipboardHelper.copyFoldPair(context, textPlain, textHtml) }) {
            return
        }
        // Only RichApplied and PlainApplied count as success and become the "rich" or "plain"
        // format. Any other result, including null, shows the could-not-verify error.
        format = when (writeResult) {
            WriteResult.RichApplied -> "rich"
            WriteResult.PlainApplied -> "plain"
            else -> {
                vm.showOwnerError(
                    "Clipboard write could not be verified. Keep Linkwave in the foreground and try again.",
                    owner,
                )
                return
            }
        }
    }
    // Only the text path can reach here with a null contentType, and it is recorded as text/plain.
    val resolvedContentType = contentType ?: "text/plain"
    // The confirmation is launched in viewModelScope, so it outlives the composable that started
    // the copy. Pending and recent items are confirmed through separate calls.
    if (isPendingClipboard) {
        vm.viewModelScope.launch {
            vm.confirmPendingClipboardCopy(owner, eventId, resolvedContentType, format, showConfirmation)
        }
    } else {
        vm.viewModelScope.launch {
            vm.confirmRecentClipboardCopy(owner, eventId, resolvedContentType, format, showConfirmation)
        }
    }
}

/**
 * True when a delete confirmation, a running publish or contact transfer, either picker or the
 * identity-repair prompt is active.
 */
fun ClipboardUiState.hasBlockingDialog(): Boolean =
    confirmDelete != null || isPublishing || isContactTransferring ||
        recipientPickerOpen || contactPickerOpen || contactIdentityRepairPromptOpen

@Composable
fun localizedClipboardIssueText(issue: String?): String? {
    // Only the exact "[clipboard_nothing_to_send]" tag maps to a resource. Any other text is
    // returned unchanged, without cleanIssueMessage.
    if (issue == null) return null
    val resId = if (issue == "[clipboard_nothing_to_send]") R.string.clipboard_nothing_to_send else null
    return if (resId != null) stringResource(resId) else issue
}

/**
 * Disabled always blocks and Idle or an unknown (null) state always allows. Running and Failed
 * allow the action only when allowWhenPending is true.
 */
fun isSyncActionAllowed(state: ClipboardSyncState?, allowWhenPending: Boolean): Boolean = when (state) {
    is SyncDisabled -> false
    is SyncRunning -> allowWhenPending
    is SyncFailed -> allowWhenPending
    is SyncIdle, null -> true
}

/**
 * Runs block and sends its outcome to exactly one callback, with each callback skipped if
 * isActive() is false at that moment. Example: if the screen becomes inactive while block runs,
 * onSuccess and onFinally are both skipped. Cancellation is always rethrown, so the caller's
 * coroutine still ends. Other exceptions stop at onError. Throwables that are not Exceptions pass
 * through untouched.
 */
suspend fun <T> runWhileActive(
    isActive: () -> Boolean,
    block: suspend () -> T,
    onSuccess: (T) -> Unit,
    onCancelled: (CancellationException) -> Unit,
    onError: (Exception) -> Unit,
    onFinally: () -> Unit,
) {
    if (!isActive()) return
    try {
        val result = block()
        if (isActive()) onSuccess(result)
    } catch (e: CancellationException) {
        if (isActive()) onCancelled(e)
        throw e
    } catch (e: Exception) {
        if (isActive()) onError(e)
    } finally {
        if (isActive()) onFinally()
    }
}

fun isContactOfferVisible(
    offerState: String,
    offerId: String,
    pendingAckOfferIds: Set<String>,
    unknownOfferIds: Set<String>,
    dismissedOfferIds: Set<String>,
    isEnvelopeV2: Boolean,
    settledOfferIds: Set<String>,
    nowMs: Long,
    expiresAtUnixMs: Long,
): Boolean {
    // A dismissed offer is hidden whatever its state or version.
    if (offerId in dismissedOfferIds) return false
    // Envelope v2 offers are hidden once settled or expired. Example: expiresAtUnixMs 1000 hides
    // the offer at nowMs 1000. After that, only the "pending" and "copied" states show.
    if (isEnvelopeV2) {
        if (offerId in settledOfferIds) return false
        if (nowMs >= expiresAtUnixMs) return false
        return offerState == "pending" || offerState == "copied"
    }
    // Older offers ignore expiry and the settled set. They show while "pending" or
    // "apply_unknown", or while their id waits in the acknowledgement or unknown-outcome sets,
    // whatever their state.
    return offerState == "pending" || offerState == "apply_unknown" ||
        offerId in pendingAckOfferIds || offerId in unknownOfferIds
}

/**
 * Clears the pending event only when its id matches, and a different pending event is kept.
 * Example: with pending id 5, calling with 7 leaves it, while calling with 5 clears it.
 */
fun ClipboardUiState.withoutPendingClipboard(id: Long): ClipboardUiState {
    val current = pendingEvent
    return copy(pendingEvent = if (current != null && current.id != id) current else null)
}

// Slot contents of the clipboard screen's dialogs and history rows.

@Composable
internal fun ClipboardDetailDeleteButton(onDelete: () -> Unit) {
    // The button shows only an icon; the string resource is its content description for
    // accessibility services.
    TextButton(onClick = onDelete) {
        Icon(Icons.Filled.Delete, stringResource(R.string.clipboard_delete_from_recent))
    }
}

@Composable
internal fun ClipboardDetailTitle(bitmap: Bitmap?) {
    // The title comes only from whether a bitmap was decoded, not from the event's content type.
    Text(stringResource(if (bitmap != null) R.string.clipboard_image_title else R.string.clipboard_text_title))
}

/** Save, copy and delete, left to right. */
@Composable
internal fun ClipboardHistoryActions(onSave: () -> Unit, onCopy: () -> Unit, onDelete: () -> Unit) {
    Row {
        IconButton(onClick = onSave, content = historySaveIcon)
        IconButton(onClick = onCopy, content = historyCopyToClipboardIcon)
        IconButton(onClick = onDelete, content = historyDeleteIcon)
    }
}

// The history row's icons: the first commit's singleton bodies of ClipboardScreen.kt (lambda-26 to 29).
private val historyCopyIcon = composableLambdaInstance(-230162082, false, ClipboardCopyIcon.instance) as @Composable () -> Unit
/**
 * These icon lambdas are created once when the file's class is initialized and are shared by every
 * history row.
 */
private val historySaveIcon = composableLambdaInstance(1340194464, false, SaveClipIcon.instance) as @Composable () -> Unit
private val historyCopyToClipboardIcon = composableLambdaInstance(1697131223, false, CopyToClipboardIcon.instance) as @Composable () -> Unit
private val historyDeleteIcon = composableLambdaInstance(1302727384, false, DeleteFromRecentIcon.instance) as @Composable () -> Unit

/** Send is enabled with at least one recipient, while not sending and until delivered. */
@Composable
internal fun RecipientDialogConfirmButton(
    selectedIds: Set<String>,
    isSending: Boolean,
    status: DeliveryStatus,
    onSend: () -> Unit,
) {
    // Example: a Failed or Pending status with one selected device keeps Send enabled for a retry.
    // A Delivered status disables it.
    val enabled = selectedIds.isNotEmpty() && !isSending && status != DeliveryStatus.Delivered
    Button(onClick = onSend, modifier = Modifier.testTag("clipboard_recipient_send"), enabled = enabled) {
        ClipboardSendButtonContent(isSending, status)
    }
}

/** Cancel before anything was sent, close afterwards; disabled while sending. */
@Composable
internal fun RecipientDialogDismissButton(isSending: Boolean, onDismiss: () -> Unit, status: DeliveryStatus) {
    TextButton(
        onClick = onDismiss,
        modifier = Modifier.testTag("clipboard_recipient_cancel"),
        enabled = !isSending,
    ) {
        // Any status other than Idle, including Failed, labels the button Close.
        Text(stringResource(if (status === DeliveryStatus.Idle) R.string.clipboard_cancel else R.string.clipboard_close))
    }
}

@Composable
internal fun RecipientDialogTitle() {
    Text(stringResource(R.string.clipboard_sent_selected))
}

@Composable
internal fun ContactDialogTitle() {
    Text(stringResource(R.string.clipboard_trust_send))
}

/** Send, manage contacts and cancel; the progress shows on Send while a send runs. */
@Composable
internal fun ContactDialogConfirmButton(
    onManageContacts: () -> Unit,
    canSend: Boolean,
    onSend: () -> Unit,
    onDismiss: () -> Unit,
    isSending: Boolean,
) {
    // Send's enabled state comes entirely from canSend, which already excludes a running send.
    // Cancel is disabled separately while sending.
    AppDialogActions(
        primaryLabel = stringResource(R.string.clipboard_send),
        primaryEnabled = canSend,
        onPrimaryClick = onSend,
        secondaryLabel = "Manage contacts",
        onSecondaryClick = onManageContacts,
        dismissLabel = stringResource(R.string.clipboard_cancel),
        dismissEnabled = !isSending,
        onDismissClick = onDismiss,
    )
}


/** Publishing, preparing an image or the recipients, or a contact transfer: the send actions wait. */
internal fun isBusy(state: ClipboardUiState): Boolean =
    state.isPublishing || state.isPreparingImage || state.isPreparingRecipients || state.isContactTransferring

/**
 * The recent tab's send bar (the sent tab shows none): send the phone clipboard to own devices, or
 * pick a contact for it. While an image or the recipient list is prepared, its status replaces the
 * label.
 */
@Composable
fun ClipboardBottomBar(
    isSent: Boolean,
    context: Context,
    vm: ClipboardViewModel,
    uiState: State<ClipboardUiState>,
) {
    // The sent tab renders no bar at all.
    if (!isSent) {
        val busy = isBusy(uiState.value)
        val current = uiState.value
        // Narrower than busy: preparing an image or recipients disables the actions but does not
        // count as sending.
        val sending = current.isPublishing || current.isContactTransferring
        // Image preparation takes priority over recipient loading. When neither runs, an empty
        // string is passed as the status text.
        val statusText = if (uiState.value.isPreparingImage) {
            stringResource(R.string.transfer_actions_preparing_image)
        } else if (uiState.value.isPreparingRecipients) {
            stringResource(R.string.transfer_actions_loading_devices)
        } else {
            null
        }
        // The callbacks are rebuilt only when the context or the view model instance changes.
        val onSendText = remember(context, vm) { ClipboardSendCallback(0, context, vm) }
        // Kind 1 sends to a contact and kind 0 sends to own devices. Both callbacks are rebuilt
        // only when the context or view model changes.
        val onSendToContact = remember(context, vm) { ClipboardSendCallback(1, context, vm) }
        ClipboardSendActions(busy, onSendText, onSendToContact, sending, Modifier, statusText.orEmpty())
    }
}

/**
 * Reads the phone clipboard for the send bar. Kind 0 sends it to own devices: a PNG image as
 * image bytes, anything else as its text. Any other kind opens the contact picker for it.
 */
class ClipboardSendCallback(
    private val kind: Int,
    private val context: Context,
    private val vm: ClipboardViewModel,
) : () -> Unit {
    override fun invoke() {
        // A missing clipboard service, an absent primary clip and a clip with zero items all end
        // in the nothing-to-send error.
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        val clip = manager?.primaryClip
        val item = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
        if (item == null) {
            vm.showError(context.getString(R.string.clipboard_nothing_to_send))
            return
        }
        // An item counts as PNG only when the clip description declares image/png and the item has
        // a URI to read from.
        val isPng = clip.description?.hasMimeType("image/png") == true && item.uri != null
        if (kind == 0) {
            if (isPng) {
                // The whole image is read into memory. A failed open or read, or a null stream,
                // gives null and the content-unavailable error.
                val bytes = runCatching {
                    context.contentResolver.openInputStream(item.uri)?.use { it.readBytes() }
                }.getOrNull()
                if (bytes != null) vm.sendImage(bytes) else vm.showError(context.getString(R.string.clipboard_content_unavailable))
            } else {
                // Unlike the contact path, this path does not check for blank text. The coerced
                // text, which may be empty, goes straight to sendText.
                vm.sendText(item.coerceToText(context)?.toString().orEmpty())
            }
        } else {
            // The contact path always uses text, even for an image clip, and rejects blank text
            // before opening the picker.
            val text = item.coerceToText(context)?.toString().orEmpty()
            if (text.isBlank()) {
                vm.showError(context.getString(R.string.clipboard_nothing_to_send))
                return
            }
            // The plain text and the item's HTML text, which may be null, are combined by
            // ClipboardCodec into the payload the picker sends.
            vm.openContactPicker(ClipboardCodec.fromPlainAndHtml(text, item.htmlText))
        }
    }
}


/**
 * The recent or sent list: send issue, status rows, contact offers, the pending clip and the
 * history rows, laid out by ClipboardListContent. A history row's copy and save go to
 * [onCopyItem] and [onSaveItem]; its click opens the detail through [detailRequest].
 */
@Composable
fun RecentClipboardContent(
    padding: PaddingValues,
    listState: LazyListState,
    isSent: Boolean,
    historyIssue: String?,
    vm: ClipboardViewModel,
    uiState: State<ClipboardUiState>,
    context: Context,
    onSaved: (ClipboardRecentEvent) -> Unit,
    status: ClipboardRestoreState,
    pendingClipboard: ClipboardLatestResponse?,
    visibleEvents: List<ClipboardRecentEvent>,
    lockedCount: Int,
    detailRequest: MutableState<OwnedClipboardItem?>,
    onCopyItem: (ClipboardRecentEvent) -> Unit,
    onSaveItem: (ClipboardRecentEvent) -> Unit,
) {
    // The offer copy action is remembered per context and view model, and always passes false as
    // the third argument.
    val onOfferAction: (ContactClipboardOfferResponse) -> Unit = remember(context, vm) {
        { offer -> vm.copyOfferToClipboard(context, offer, false) }
    }
    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
    ) {
        // ClipboardListContent returns a builder that is invoked on the LazyColumn's scope to add
        // every section's items.
        ClipboardListContent(
            isSent, historyIssue, status, pendingClipboard, visibleEvents, lockedCount, vm, uiState,
            context, onOfferAction, detailRequest, onCopyItem, onSaveItem,
        )(this)
    }
}


/** Whether the list of the shown tab is scrolled away from its top; the saved tab only with clips. */
internal fun isClipboardHeaderScrolled(
    selectedTab: Int,
    recentListState: LazyListState,
    sentListState: LazyListState,
    savedListState: LazyListState,
    savedState: SavedClipsUiState,
): Boolean {
    // Index 2 and any other index use the saved list. An empty saved list always reports not
    // scrolled, whatever its scroll position.
    val state = when (selectedTab) {
        0 -> recentListState
        1 -> sentListState
        else -> if (savedState.clips.isEmpty()) return false else savedListState
    }
    // Example: index 0 with a 12-pixel offset counts as scrolled; index 0 with offset 0 does not.
    return state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset > 0
}


/** A short notice about a history action (image export). */
fun clipboardNotice(context: Context, message: String) {
    // A short toast tied to the given context, used for export results reported by the launcher
    // callback.
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
