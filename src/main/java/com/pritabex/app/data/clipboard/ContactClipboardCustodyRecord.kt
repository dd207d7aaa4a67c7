/*
 * Groups active, retained and pending clipboard key sets with an optional repair intent. Its
 * defaults build an empty version-3 record.
 */
package com.pritabex.app.data.clipboard

internal data class ContactClipboardCustodyRecord(
    val version: Int = 3,
    val active: ContactClipboardLocalKeySet? = null,
    val retained: List<ContactClipboardLocalKeySet> = emptyList(),
    val pending: ContactClipboardLocalKeySet? = null,
    val repair: ContactKeyRepairIntent? = null,
)
