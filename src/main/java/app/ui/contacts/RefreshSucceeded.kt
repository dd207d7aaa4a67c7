/*
 * Successful refresh outcome carrying the loaded contacts snapshot as a RefreshResult.
 */
package app.ui.contacts

import contacts.ContactsSnapshot

data class RefreshSucceeded(
    val snapshot: ContactsSnapshot,
) : RefreshResult
