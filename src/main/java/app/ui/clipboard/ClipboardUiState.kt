/*
 * Holds one immutable snapshot of everything the clipboard screen shows. It covers loading and
 * error flags, the recent clipboard events and applies, the publish flow (recipient picker,
 * selected device ids, per-recipient delivery status), contact clipboard offers with their id
 * sets, a pending security review, and a pairing clipboard draft. Every field has a default that
 * is empty, false, null, blank or DeliveryStatus.Idle, so a bare ClipboardUiState() is the idle
 * starting state. Changes are made by producing a new instance, typically through the generated
 * copy, rather than by mutating fields.
 */
package app.ui.clipboard

import app.clipboard.ContactClipboardHistoryView
import app.clipboard3.ClipboardSessionIdentity
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.ClipboardRecentApply
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import com.pritabex.app.data.repository.SecureShareImportMetadata
import contacts.Contact
import com.pritabex.app.data.model.ClipboardLatestResponse
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.repository.FileContactSecurityReview
import com.pritabex.app.data.repository.DeliveryStatus

/**
 * Equality and copy come from the data class, so two states with the same field values compare
 * equal, and copy(isPublishing = true) changes only that field. The class does not check that its
 * fields agree with one another. For example, selectedRecipientDeviceIds may hold ids absent from
 * recipientDevices, and one offer id may sit in several of the contact offer id sets at once.
 */
data class ClipboardUiState(
    val isLoading: Boolean = false,
    val accountOwner: ClipboardSessionIdentity? = null,
    val recentItems: List<ClipboardRecentEvent> = emptyList(),
    val recentApplies: List<ClipboardRecentApply> = emptyList(),
    val pendingEvent: ClipboardLatestResponse? = null,
    val lastCursor: Long? = null,
    val error: String? = null,
    val publishSuccess: Boolean = false,
    val sentNotice: ToDevicesState? = null,
    val publishPlainTextFallback: Boolean = false,
    val publishFormatUnconfirmed: Boolean = false,
    val pollPaused: Boolean = false,
    val confirmDelete: ClipboardRecentEvent? = null,
    val recipientPickerOpen: Boolean = false,
    val preparedPlainWithoutFormatting: Boolean = false,
    val recipientDevices: List<CachedDevice> = emptyList(),
    val selectedRecipientDeviceIds: Set<String> = emptySet(),
    val isPublishing: Boolean = false,
    val isPreparingImage: Boolean = false,
    val isPreparingRecipients: Boolean = false,
    val sendIssue: String? = null,
    val knownDevices: List<CachedDevice> = emptyList(),
    val currentDeviceId: String? = null,
    val copySuccess: Boolean = false,
    val copyAppliedFormat: String? = null,
    val deliveryStatus: DeliveryStatus = DeliveryStatus.Idle,
    val recipientDeliveryStates: Map<String, DeliveryStatus> = emptyMap(),
    val secureShareImports: List<SecureShareImportMetadata> = emptyList(),
    val contactClipboardOffers: List<ContactClipboardOfferResponse> = emptyList(),
    val pendingContactAckOfferIds: Set<String> = emptySet(),
    val contactApplyUnknownOfferIds: Set<String> = emptySet(),
    val dismissedContactClipboardOfferIds: Set<String> = emptySet(),
    val contactClipboardListUnavailable: Boolean = false,
    val contactRecipients: List<Contact> = emptyList(),
    val contactRecipientsStale: Boolean = false,
    val contactPickerOpen: Boolean = false,
    val selectedContactId: String? = null,
    val contactComment: String = "",
    val isContactTransferring: Boolean = false,
    val contactIdentityRepairPromptOpen: Boolean = false,
    val receivedContactClips: List<ContactClipboardHistoryView> = emptyList(),
    val settledContactOfferIds: Set<String> = emptySet(),
    val securityHeldContactOfferIds: Set<String> = emptySet(),
    val pendingSecurityReview: FileContactSecurityReview? = null,
    val isSubmittingSecurityReview: Boolean = false,
    val failedContactOfferIds: Set<String> = emptySet(),
    val revokingEvent: ClipboardRecentEvent? = null,
    val transferRequiresRescan: Boolean = false,
    val statusMessage: String? = null,
    val isSharingClipboard: Boolean = false,
    val isReadingPairingClipboard: Boolean = false,
    val pairingClipboardDraft: String? = null,
    val failedPeerFetchContactOfferIds: Set<String> = emptySet(),
)
