package com.pritabex.app.data.repository

import app.ui.contacts.ContactUndoKey
import contacts.Contact

/** Drops the contacts whose undoable remove / block is still pending (their keys are hidden). */
fun List<*>.excludeHiddenContacts(hiddenKeys: Set<*>): List<*> {
    // An empty hidden set returns the input list itself, with no copy made.
    if (hiddenKeys.isEmpty()) return this
    val hiddenIds = hiddenKeys.mapNotNullTo(HashSet()) { (it as? ContactUndoKey)?.contactUserId }
    return filterNot { (it as? Contact)?.contactUserId in hiddenIds }
}
