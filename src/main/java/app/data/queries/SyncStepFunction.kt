package app.data.queries

import app.clipboard.DeviceGrantStore
import app.clipboard3.ClipboardSessionIdentity
import app.flow.UiStateFlow
import app.support.CompatUtils
import app.transfer.TransferUtils
import app.ui.clipboard.ClipboardLoad
import app.ui.clipboard.ClipboardUiState
import app.ui.clipboard.ClipboardViewModel
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant
import com.pritabex.app.data.db.ContactSnapshotMeta
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import com.pritabex.app.data.model.PendingJoinRequest
import com.pritabex.app.data.repository.DeferredAction
import com.pritabex.app.data.repository.TransferScope
import kotlin.coroutines.Continuation
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1

/**
 * Four call shapes, chosen by mode, and the field names fit only some of them. In mode 0
 * joinRequest holds a ContactSnapshotMeta. In mode 3 label holds the view model and keyBytes the
 * outbox list.
 */
class SyncStepFunction(
    @JvmField val repository: Any,
    @JvmField val label: Any,
    @JvmField val keySetResponse: Any,
    @JvmField val localKeySet: Any?,
    @JvmField val keyBytes: Any?,
    @JvmField val joinRequest: Any?,
    @JvmField val mode: Int,
) : Function1<Any, Any?> {
    /**
     * Maps g to repository, c to label, d to keySetResponse, e to localKeySet, f to keyBytes and h
     * to joinRequest, and fixes mode at 2.
     */
    constructor(
        g: TransferScope,
        d: ContactClipboardKeySetResponse,
        e: ContactClipboardLocalKeySet,
        c: String,
        f: ByteArray,
        h: PendingJoinRequest,
    ) : this(g, c, d, e, f, h, 2)

    /**
     * Same letter mapping with mode 3: the load, view model, items list, session identity, outbox
     * list and outbox ids.
     */
    constructor(
        g: ClipboardLoad,
        c: ClipboardViewModel,
        e: ClipboardSessionIdentity,
        d: List<*>,
        f: ArrayList<*>,
        h: LinkedHashSet<*>,
    ) : this(g, c, d, e, f, h, 3)

    override fun invoke(value: Any): Any? {
        return when (mode) {
            0 -> {
                val g = repository as AttemptState
                @Suppress("UNCHECKED_CAST")
                val c = label as String
                @Suppress("UNCHECKED_CAST")
                val d = keySetResponse as List<Any>
                @Suppress("UNCHECKED_CAST")
                val e = localKeySet as List<Any?>
                @Suppress("UNCHECKED_CAST")
                val f = keyBytes as List<Any>
                @Suppress("UNCHECKED_CAST")
                val h = joinRequest as ContactSnapshotMeta
                @Suppress("UNCHECKED_CAST")
                val continuation = value as Continuation<Any?>
                CompatUtils.replaceContactSnapshot(
                    g,
                    c,
                    d,
                    e,
                    f,
                    h,
                    continuation,
                )
            }

            1 -> {
                val g = repository as ApplyResultHolder
                @Suppress("UNCHECKED_CAST")
                val c = label as String
                @Suppress("UNCHECKED_CAST")
                val d = keySetResponse as List<Any>
                @Suppress("UNCHECKED_CAST")
                val e = localKeySet as List<Any>
                @Suppress("UNCHECKED_CAST")
                val f = keyBytes as List<Any>
                @Suppress("UNCHECKED_CAST")
                val h = joinRequest as Function0<*>
                @Suppress("UNCHECKED_CAST")
                val continuation = value as Continuation<Any?>
                TransferUtils.applyBatchManifest(g, c, d, e, f, h, continuation)
            }

            2 -> {
                val g = repository as TransferScope
                @Suppress("UNCHECKED_CAST")
                val d = keySetResponse as ContactClipboardKeySetResponse
                @Suppress("UNCHECKED_CAST")
                val e = localKeySet as ContactClipboardLocalKeySet
                @Suppress("UNCHECKED_CAST")
                val c = label as String
                @Suppress("UNCHECKED_CAST")
                val f = keyBytes as ByteArray
                @Suppress("UNCHECKED_CAST")
                val h = joinRequest as PendingJoinRequest
                @Suppress("UNCHECKED_CAST")
                val b2 = value as DeviceGrantStore
                // Built on every call but invoked only when no grant is stored.
                val yf1 =
                    DeferredAction(
                        g,
                        d,
                        e,
                        c,
                        f,
                        h,
                        0,
                    )
                // Reuse the stored grant; otherwise build, validate and persist a new one.
                var grant = b2.readGrant()
                if (grant == null) {
                    grant = yf1.invoke() as PreparedContactDeviceGrant
                    // Validation runs before commitVerified, so a new grant is stored only after
                    // validate returns. The branch returns the stored grant or the new one.
                    grant.validate()
                    b2.commitVerified(b2.gson.toJson(grant))
                }
                grant
            }

            else -> {
                val g = repository as ClipboardLoad
                @Suppress("UNCHECKED_CAST")
                val c = label as ClipboardViewModel
                // The fallback reads the flow's current value, not the k2 state being copied, and
                // the two may differ.
                val i: UiStateFlow = c.uiState
                @Suppress("UNCHECKED_CAST")
                val e = localKeySet as ClipboardSessionIdentity
                @Suppress("UNCHECKED_CAST")
                val d = keySetResponse as List<Any?>
                @Suppress("UNCHECKED_CAST")
                val f = keyBytes as ArrayList<*>
                @Suppress("UNCHECKED_CAST")
                val h = joinRequest as LinkedHashSet<*>
                @Suppress("UNCHECKED_CAST")
                val k2 = value as ClipboardUiState
                val a1 = g.history
                val a2 = a1.events
                val b = a1.applies
                val b1 = g.devices
                val c1 = g.currentDeviceId
                val d1 = g.contacts
                val e1 = g.contactsStale
                // A null f1 means the load brought no offers. The fields below then fall back, and
                // the offers are marked stale.
                val f1 = g.contactOffers
                // Fields not named here keep their current values.
                k2.copy(
                    isLoading = false,
                    events = a2,
                    applies = b,
                    devices = b1,
                    currentDeviceId = c1,
                    contactClipboardItems = d,
                    contactClipboardOffers = f1 ?: if (c.activeOwner ==
                        e
                    ) {
                        (i.value as ClipboardUiState).contactClipboardOffers
                    } else {
                        // Example: a null f1 and a different active owner give no offers, empty id
                        // sets and contactClipboardOffersStale true.
                        emptyList()
                    },
                    pendingContactAckOfferIds = if (f1 != null) {
                        // Pending and unknown offer ids follow the same rule as the offers: first
                        // the load, then the current UI state while the active owner is still e,
                        // then empty.
                        g.pendingContactAckOfferIds
                    } else if (c.activeOwner ==
                        e
                    ) {
                        (i.value as ClipboardUiState).pendingContactAckOfferIds
                    } else {
                        emptySet()
                    },
                    contactApplyUnknownOfferIds = if (f1 != null) {
                        g.contactApplyUnknownOfferIds
                    } else if (c.activeOwner ==
                        e
                    ) {
                        (i.value as ClipboardUiState).contactApplyUnknownOfferIds
                    } else {
                        emptySet()
                    },
                    contactClipboardOffersStale = f1 == null,
                    contacts = d1,
                    contactsStale = e1,
                    outboxItems = f,
                    outboxItemIds = h,
                )
            }
        }
    }
}
