/*
 * Adapts ContactDetailContent into a composable lambda over ColumnScope, so a dialog can take the
 * detail body as one object holding the contact, the enabled flag and four callbacks.
 */
package app.ui.contacts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import contacts.Contact

internal class ContactDetailDialogBody(
    private val contact: Contact,
    private val enabled: Boolean,
    private val onPrimaryAction: (String) -> Any?,
    private val onValueAction: (String, String?) -> Unit,
    private val onSecondaryAction: (String) -> Any?,
    private val onTertiaryAction: (String) -> Any?
) : @Composable (ColumnScope) -> Unit {

    /**
     * The scope is unused; each call forwards the captured fields, so new values need a new
     * instance.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Arguments follow the callee's parameter order, and ContactDetailContent compares them
        // itself.
        ContactDetailContent(
            contact,
            enabled,
            onPrimaryAction,
            onValueAction,
            onSecondaryAction,
            onTertiaryAction,
        )
    }
}
