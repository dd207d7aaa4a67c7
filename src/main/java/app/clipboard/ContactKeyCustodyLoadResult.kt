/*
 * Carries the outcome of loading contact key custody: a status plus an optional key set and repair
 * intent.
 */
package app.clipboard

import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactKeyRepairIntent

data class ContactKeyCustodyLoadResult(
    val status: CustodyState,
    val keySet: ContactClipboardLocalKeySet?,
    val repair: ContactKeyRepairIntent?,
)
