/*
 * Read-only snapshot assembled in one pass by ClipboardLoadRoutine from several concurrent
 * fetches; contactOffers stays null when that fetch returned null, and the two offer-id sets are
 * then empty rather than null.
 */
package app.ui.clipboard

import app.clipboard.ContactClipboardHistoryView
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import com.pritabex.app.data.repository.History
import contacts.Contact

internal data class ClipboardLoad(
    val history: History,
    val devices: List<CachedDevice>,
    val currentDeviceId: String?,
    val contacts: List<Contact>,
    val contactsStale: Boolean,
    val contactOffers: List<ContactClipboardOfferResponse>?,
    val pendingContactAckOfferIds: Set<String>,
    val contactApplyUnknownOfferIds: Set<String>,
    val localContactHistory: List<ContactClipboardHistoryView>,
)
