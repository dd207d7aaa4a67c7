package app.ui.contacts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import contacts.Contact
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

/**
 * Dialog body that forwards the contact, the enabled flag and four callbacks unchanged to
 * ContactDetailContent. It adds no state or layout of its own.
 */
internal class ContactDetailDialogBody(
    private val contact: Contact,
    private val enabled: Boolean,
    private val onPrimaryAction: Function1<*, *>,
    private val onValueAction: Function2<*, *, *>,
    private val onSecondaryAction: Function1<*, *>,
    private val onTertiaryAction: Function1<*, *>
) : Function3<ColumnScope, Composer, Int, Unit> {

    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int): Unit {
        if ((changed.and(17)) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1802497002,
                    changed,
                    -1,
                    "com.pritabex.app.ui.contacts.ContactDetailDialog.<anonymous>.<anonymous> (ContactsScreen.kt:1056)"
                )
            }
            // Arguments follow the callee's parameter order. Passing 0 as the change flags marks
            // no parameter as known-unchanged, so ContactDetailContent compares them itself.
            ContactDetailContent(
                contact,
                enabled,
                onPrimaryAction,
                onValueAction,
                onSecondaryAction,
                onTertiaryAction,
                composer,
                0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
