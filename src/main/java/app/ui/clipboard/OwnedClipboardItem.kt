/*
 * Pairs a clipboard event with its owning session, and data-class equality compares both fields.
 */
package app.ui.clipboard

import app.clipboard3.ClipboardSessionIdentity
import com.pritabex.app.data.model.ClipboardRecentEvent

data class OwnedClipboardItem(
    val owner: ClipboardSessionIdentity,
    val item: ClipboardRecentEvent,
)
