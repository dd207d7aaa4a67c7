/*
 * Builds the Files screen as one composable column driven by state holders that the caller passes
 * in. It reads their values during composition and writes back only through a few MutableStates
 * (selected file, pending transfer, tab, scroll, own-file flag, pending delete) or through
 * view-model calls. Sections appear top to bottom: header, file drafts, send card, pending share
 * links, contact-file setup controls, offers, tabs, hold notices and a clear button. Tab index 0
 * is the inbox and 1 the outbox, and that index decides which sections show. holdMessageRes turns
 * refresh-hold reasons into the error text used by several of these notices.
 */
package app.ui.files

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.ui.components.SecureShareDraftsCard
import app.ui.components.PritaBexPillTabs
import app.ui.components.PritaBexScreenHeader
import app.ui.components.PritaBexSectionCard
import app.clipboard3.ClipboardSessionIdentity
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import app.ui.theme.Dimens
import com.foldpair.app.R
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.repository.ApiErrorParser
import com.pritabex.app.data.repository.OwnDeviceFileApproval
import com.pritabex.app.data.model.ShareLinkSummary
import com.pritabex.app.data.repository.ContactFileOffer
import com.pritabex.app.data.repository.ContactIdentityRepairReview
import com.pritabex.app.data.repository.SecureShareImportKind
import com.pritabex.app.data.repository.SecureShareImportMetadata

/**
 * Column content of the Files screen: header, send card, pending uploads, contact-file setup,
 * incoming offers and the inbox/outbox tabs.
 */
internal class FilesScreenContent3(
    private val viewModel: FilesViewModel,
    private val selectedFile: MutableState<FilesSelection?>,
    private val navigator: ManagedActivityResultLauncher<String, List<Uri>>,
    private val context: Context,
    private val folderKey: ClipboardSessionIdentity?,
    private val selectedTab: MutableIntState,
    private val inboxFiles: State<List<SecureShareImportMetadata>>,
    private val pendingTransfer: MutableState<ContactFilePickerIntent?>,
    private val pendingUploads: State<List<ShareLinkSummary>>,
    private val currentFolderState: State<ClipboardSessionIdentity?>,
    private val contactSetupPending: State<Boolean>,
    private val contactSetupNotice: State<String?>,
    private val primaryKey: State<String?>,
    private val keyHash: State<String?>,
    private val refreshKeyPrimary: State<String?>,
    private val refreshKeySecondary: State<String?>,
    private val refreshKeyTertiary: State<String?>,
    private val transferState: State<ContactIdentityRepairReview?>,
    private val uploadState: State<OwnDeviceFileApproval?>,
    private val isSharing: State<Boolean>,
    private val ownKeys: State<Boolean>,
    private val ownFileState: MutableState<Boolean>,
    private val hasOfferedFile: State<Boolean>,
    private val showOffersHeld: State<Boolean>,
    private val offers: State<List<ContactFileOffer>>,
    private val offerTransferState: State<Boolean>,
    private val inboxList: State<List<CachedFile>>,
    private val outboxList: State<List<*>>,
    private val tabScrollState: MutableState<Int>,
    private val hasOutboxHeld: State<Boolean>,
    private val hasUnownedInbox: State<Boolean>,
    private val pendingDelete: MutableState<Int?>,
) {
    // Recomposes whenever any State read here changes. No section keeps its own state, so every
    // visible section is decided again from the constructor's holders on each pass.
    @Composable
    fun Content() {
        // Top-to-bottom order matters here, because later sections sit under the tab row and
        // depend on the selected tab.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            PritaBexScreenHeader(
                title = stringResource(id = R.string.files_title),
                modifier = Modifier.padding(
                    horizontal = Dimens.screenHorizontalPadding,
                    vertical = Dimens.screenVerticalPadding,
                ),
                subtitle = stringResource(id = R.string.files_subtitle),
            )
            // Only imports of kind File count as drafts here. Imports of any other kind are left
            // out of this card entirely.
            val draftInboxFileImports = inboxFiles.value
                .filter { import -> import.kind == SecureShareImportKind.File }
            // The drafts card is skipped when the filtered list is empty. Selecting a draft calls
            // discardDraftImport, so picking an entry discards it.
            if (draftInboxFileImports.isNotEmpty()) SecureShareDraftsCard(
                drafts = draftInboxFileImports,
                context = context,
                onDraftSelect = remember(viewModel) { viewModel::discardDraftImport },
                modifier = Modifier.padding(horizontal = Dimens.screenHorizontalPadding, vertical = 4.dp),
            )
            // Sending is enabled only when no file is selected and no contact transfer is pending.
            // This blocks starting a second send while one is already in progress.
            val showSend =
                selectedFile.value == null &&
                    pendingTransfer.value == null
            // The picker gets the selectedFile and pendingTransfer holders themselves, not their
            // values, so it can write the result back into the screen's state.
            val onSend =
                remember(selectedFile, viewModel, navigator, context) {
                    { viewModel.openSendPicker(navigator, context, selectedFile, pendingTransfer) }
                }
            PritaBexSectionCard(
                Modifier.padding(horizontal = Dimens.screenHorizontalPadding, vertical = 4.dp),
            ) {
                Button(onClick = onSend, enabled = showSend) {
                    Text(stringResource(id = R.string.files_send))
                }
            }
            if (pendingUploads.value.isNotEmpty()) {
                val uploads = pendingUploads.value
                // The 6 is passed to FileActionLambda as given; what it selects is decided inside
                // that class.
                val onRetry = remember(viewModel, context) { FileActionLambda(viewModel, context, 6) }
                // Dismissing a pending share link revokes it by id through the undo-capable revoke
                // call. Nothing is removed from the list here; the list updates when
                // pendingUploads changes.
                val onDismiss = remember(viewModel, context) {
                    { id: String -> viewModel.revokeShareLinkWithUndo(id) }
                }
                PritaBexSectionCard(Modifier.padding(horizontal = Dimens.screenHorizontalPadding, vertical = 4.dp)) {
                    // ShareLinksCardContent returns content that takes the card's scope, so it is
                    // invoked with this to place the rows inside the card.
                    ShareLinksCardContent(uploads, onDismiss, onRetry)(this)
                }
            }
            // The setup button stays visible while any setup-related state is outstanding.
            val isCurrentFolder =
                currentFolderState.value != null && currentFolderState.value == folderKey
            val setupInProgress = contactSetupPending.value
            val hasSetupNotice = contactSetupNotice.value != null
            // True if a primary key message exists, or if the code parsed from keyHash is one of
            // the key-wait codes.
            val keySetupFailed =
                primaryKey.value != null ||
                    ApiErrorParser.extractErrorCode(keyHash.value) in ApiErrorParser.keyWaitCodes
            // True when any of the three refresh-hold reasons maps to the key-setup hold text.
            val refreshHeldForKeySetup =
                listOf(refreshKeyPrimary.value, refreshKeySecondary.value, refreshKeyTertiary.value)
                    .any { holdMessageRes(it) == R.string.files_refresh_held_key_setup }
            // Any pending repair review, pending own-device approval or active sharing counts as
            // busy.
            val ownFileBusy =
                transferState.value != null || uploadState.value != null || isSharing.value
            if (!isCurrentFolder || setupInProgress || hasSetupNotice || keySetupFailed ||
                refreshHeldForKeySetup || ownFileBusy
            ) {
                // The button is disabled while setup is pending. So when setupInProgress is the
                // only trigger, the button is visible but cannot be tapped.
                FilledTonalButton(
                    onClick =
                        remember(viewModel) { viewModel::checkSetup },
                    modifier =
                        Modifier
                            .padding(horizontal = Dimens.screenHorizontalPadding, vertical = 4.dp)
                            .testTag("files_set_up_contact_files"),
                    enabled = !contactSetupPending.value,
                ) { Text(stringResource(id = R.string.files_set_up_contact_files)) }
            }
            // The notice is shown whenever it is non-null, separately from whether the setup
            // button is visible.
            contactSetupNotice.value?.let { notice ->
                Text(
                    text = notice,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier =
                        Modifier
                            .padding(horizontal = 16.dp)
                            .testTag("files_set_up_contact_files_notice"),
                )
            }
            // This shows only while sharing and a setup notice both exist. Tapping only sets
            // ownFileState to true and leaves the follow-up to whatever observes that state. The
            // button is disabled during pending setup or when ownKeys is true.
            if (isSharing.value && contactSetupNotice.value != null) {
                TextButton(
                    onClick =
                        remember { { ownFileState.value = true } },
                    modifier =
                        Modifier
                            .padding(horizontal = Dimens.screenHorizontalPadding)
                            .testTag("files_replace_own_file_keys"),
                    enabled =
                        !contactSetupPending.value &&
                            !ownKeys.value,
                ) { Text(stringResource(id = R.string.files_replace_own_file_keys)) }
            }
            // Skip the offers-held notice when the tertiary hold repeats the primary hold's message.
            val fileOfferBusy = hasOfferedFile.value
            // holdMessageRes yields either the key-setup text or null, so a non-null equality
            // means both reasons wait on key setup. Example: primary and tertiary both carry
            // key-wait codes and hasOfferedFile is true. The offers-held text is suppressed, and
            // the refresh-held notice further down already shows the primary reason on the inbox
            // tab.
            val refreshHeldKeyedPreparation = fileOfferBusy &&
                refreshKeyTertiary.value != null &&
                holdMessageRes(refreshKeyTertiary.value) != null &&
                holdMessageRes(refreshKeyTertiary.value) ==
                    holdMessageRes(refreshKeyPrimary.value)
            // This appears on the inbox tab only.
            if (selectedTab.intValue == 0 && showOffersHeld.value && !refreshHeldKeyedPreparation) {
                // The tertiary reason's text is preferred. The generic offers-held text is used
                // when that reason has no hold message.
                val offerRefreshHeld = holdMessageRes(refreshKeyTertiary.value)?.let { stringResource(it) }
                val offerMessage = offerRefreshHeld
                    ?: stringResource(R.string.files_offers_held)
                Text(
                    text = offerMessage,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(horizontal = 16.dp).testTag("contact-file-offers-held"),
                )
            }
            // Offers are listed only on the inbox tab. Each row gets a test tag built from its
            // transfer id.
            if (selectedTab.intValue == 0) {
                // The row's subtitle uses the sender display name, then the device name, then an
                // empty string.
                offers.value.forEach { offer ->
                    ListItem(
                        headlineContent = {
                            Text(text = offer.transfer.originalFileName)
                        },
                        modifier =
                            Modifier.testTag("contact-file-offer-${offer.transfer.id}"),
                        supportingContent = {
                            Text(
                                text = offer.transfer.senderDisplayName ?: offer.transfer.senderDeviceName.orEmpty(),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        },
                        trailingContent = {
                            OfferButtonsContent(
                                viewModel = viewModel,
                                offer = offer,
                                busyState = offerTransferState,
                            )
                        },
                    )
                }
            }
            // The inbox count also covers offers whose files are not in the inbox yet.
            val inbox = inboxList.value
            // A hash set makes each offer's inbox membership check constant time.
            val inboxIds = inbox.mapTo(HashSet()) { item -> item.id }
            // Offer ids are deduplicated and those already in the inbox are dropped. Example:
            // offers a, a, b with b in a 3-item inbox gives 1, so the inbox label shows 4.
            val pendingOfferCount = offers.value
                .asSequence()
                .map { offer -> offer.transfer.id }
                .filter { id -> id !in inboxIds }
                .toCollection(LinkedHashSet())
                .size
            // Label order must match the tab index: 0 for inbox and 1 for outbox. That same index
            // is used by every tab check below.
            val tabs = listOf(
                stringResource(R.string.files_tab_inbox, pendingOfferCount + inbox.size),
                stringResource(R.string.files_tab_outbox, outboxList.value.size),
            )
            PritaBexPillTabs(
                labels = tabs,
                selectedIndex = selectedTab.intValue,
                onSelected = remember(selectedTab) {
                    { index: Int ->
                        selectedTab.intValue = index
                        // Scrolling resets on every tab change so the newly shown list starts at
                        // the top.
                        tabScrollState.value = 0
                    }
                },
                modifier = Modifier.padding(horizontal = Dimens.screenHorizontalPadding),
                tabTestTags =
                    listOf(
                        "files_inbox_tab",
                        "files_outbox_tab",
                    ),
            )
            // The inbox tab is held by an offered file and the outbox tab by an outbox hold. No
            // other tab value shows this notice.
            val refreshHeld = (selectedTab.intValue == 0 && hasOfferedFile.value) ||
                (selectedTab.intValue == 1 && hasOutboxHeld.value)
            if (refreshHeld) {
                // The inbox uses the primary reason and the outbox uses the secondary one.
                val refreshHeldReason = if (selectedTab.intValue == 0) {
                    refreshKeyPrimary.value
                } else {
                    refreshKeySecondary.value
                }
                // Reasons without a key-setup hold message fall back to the generic
                // manual-transfer hold text.
                val refreshText = holdMessageRes(refreshHeldReason)
                    ?.let { stringResource(it) }
                    ?: stringResource(R.string.manual_transfer_refresh_held)
                // It is marked as a heading for accessibility and stretched to full width so it
                // reads as a section title.
                Text(
                    text = refreshText,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .semantics { heading() }
                        .testTag("manual-transfer-refresh-held"),
                )
            }
            // The unowned-inbox notice is shown only on the inbox tab.
            if (selectedTab.intValue == 0 && hasUnownedInbox.value) {
                Text(
                    text = stringResource(R.string.files_unowned_inbox_notice),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            // && binds tighter than ||, so each tab is paired with its own list's emptiness. An
            // empty visible list hides the clear button.
            val canClearVisibleTab = selectedTab.intValue == 0 && inbox.isNotEmpty() ||
                selectedTab.intValue == 1 && outboxList.value.isNotEmpty()
            if (canClearVisibleTab) {
                // Nothing is deleted here. The tab index (0 or 1) is stored in pendingDelete, read
                // when the button is clicked, so it matches the tab shown at the moment of the
                // tap.
                val clearAll = remember(viewModel, selectedTab) {
                    { pendingDelete.value = selectedTab.intValue }
                }
                // align comes from the Column scope and pushes the button to the end edge.
                TextButton(
                    onClick = clearAll,
                    modifier = Modifier
                        .align(Alignment.End)
                        .padding(horizontal = 8.dp),
                ) {
                    Text(stringResource(id = R.string.files_clear))
                }
            }
        }
    }
}

/**
 * The hold message of a refresh hold reason: a reason (a code, or a message ending in a code tag)
 * that waits for key setup maps to the key-setup hold text; other reasons have no message.
 */
private fun holdMessageRes(reason: String?): Int? {
    // When no code can be extracted, the whole reason string is compared as it is, so a bare code
    // still matches.
    val code = ApiErrorParser.extractErrorCode(reason) ?: reason
    // There are only two outcomes: the key-setup hold text for key-wait codes, and null for
    // everything else, including a null reason that does not match.
    return if (code in ApiErrorParser.keyWaitCodes) R.string.files_refresh_held_key_setup else null
}
