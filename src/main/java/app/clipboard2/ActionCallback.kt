package app.clipboard2

import androidx.compose.runtime.MutableState
import app.contacts.ContactClipboardContact
import app.ui.clipboard.ContactClipboardViewModel
import app.ui.clipboard.OwnedClipboardItem
import app.ui.clipboard.StateUpdate
import com.pritabex.app.data.db.CachedDevice
import kotlin.reflect.KClass

/**
 * kind fixes how first and second are cast; a mismatched pair fails with ClassCastException only
 * when invoked, not when built.
 */
class ActionCallback(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
) : () -> Any? {

    /**
     * Stores kind 5 with the state first and the device second, the reverse of the parameter
     * order.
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
            val item = first as? OwnedClipboardItem
            // A null or non-item first skips the owner update without failing.
            if (item != null) {
                (second as ContactClipboardViewModel).updateStateForOwner(
                    item.owner,
                    StateUpdate(item.item, 1),
                )
            }
            Unit
        }
        3 -> {
            (first as (ContactClipboardContact) -> Unit)(
                second as ContactClipboardContact
            )
            Unit
        }
        4 -> {
            // The contact's user id is passed before its effective name.
            val contact = second as ContactClipboardContact
            (first as (String, String) -> Unit)(contact.contactUserId, contact.effectiveName)
            Unit
        }
        5 -> {
            (first as MutableState<CachedDevice?>).value = second as CachedDevice
            Unit
        }
        else -> {
            val compute = (first as k8.q_2).d as (KClass<*>) -> Any?
            k8.k(compute(second as KClass<*>) as g8.a_2)
        }
    }
}
