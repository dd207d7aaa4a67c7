/*
 * Identifies an undoable action by contact user id and action kind, compared by value.
 */
package app.ui.contacts

internal data class ContactUndoKey(
    val contactUserId: String,
    val kind: ContactActionType
) {
}
