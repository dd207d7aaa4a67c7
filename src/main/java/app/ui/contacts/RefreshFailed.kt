package app.ui.contacts

import contacts.ContactFailure

/**
 * Refresh outcome carrying the [ContactFailure] that stopped the refresh.
 */
data class RefreshFailed(val failure: ContactFailure) : RefreshResult
