/*
 * Packs one of six deferred actions into a zero-argument function: the kind number picks how the
 * two stored values are cast and combined when the function is invoked, and every branch returns
 * Unit. The casts do not check the pairing in advance, so a caller must match each kind with the
 * right value types, or invoke fails with ClassCastException.
 */
package app.clipboard2

import androidx.compose.runtime.MutableState
import app.ui.clipboard.ClipboardViewModel
import app.ui.clipboard.OwnedClipboardItem
import app.ui.clipboard.StateUpdate
import com.pritabex.app.data.db.CachedDevice
import contacts.Contact

class ActionCallback(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
) : () -> Any? {

    /**
     * Stores the state first and the device second, which is the order the kind 5 branch reads
     * them in.
     */
    constructor(device: CachedDevice, state: MutableState<CachedDevice?>) : this(5, state, device)

    override fun invoke(): Any? = when (kind) {
        0 -> {
            (first as (CachedDevice) -> Unit)(second as CachedDevice)
            Unit
        }
        1 -> {
            (second as MutableState<OwnedClipboardItem?>).value = first as OwnedClipboardItem?
            Unit
        }
        2 -> {
            // A null first value, or one that is not an item, skips the update but still completes
            // with Unit.
            val item = first as? OwnedClipboardItem
            if (item != null) {
                (second as ClipboardViewModel).updateStateForOwner(
                    item.owner,
                    StateUpdate(item.item, 1),
                )
            }
            Unit
        }
        3 -> {
            (first as (Contact) -> Unit)(
                second as Contact
            )
            Unit
        }
        4 -> {
            val contact = second as Contact
            (first as (String, String) -> Unit)(contact.contactUserId, contact.getEffectiveName())
            Unit
        }
        // Kind 5; the library kind that was merged here stands in serializers/SerializerUtilsKt.kt.
        else -> {
            (first as MutableState<CachedDevice?>).value = second as CachedDevice
            Unit
        }
    }
}
