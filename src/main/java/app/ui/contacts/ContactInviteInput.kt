package app.ui.contacts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.ui.components.LostCheckboxToggler
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function3

/**
 * Invite text field bound to inputState. It shows inputState.value and writes edits through a
 * remembered callback.
 */
internal class ContactInviteInput(
    private val inputState: MutableState<String>
) : Function3<ColumnScope, Composer, Int, Unit> {

    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int): Unit {
        if ((changed.and(17)) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    87551978,
                    changed,
                    -1,
                    "com.pritabex.app.ui.contacts.ContactsScreen.<anonymous>.<anonymous> (ContactsScreen.kt:601)"
                )
            }
            val saver: Saver<*, *> = undoStateSaver

            // This replace group wraps one remembered slot, and slots are matched by position.
            // Adding remembered values before it, or moving the group, changes what is read back.
            composer.startReplaceGroup(-1016046030)
            var rememberedValue: Any? = composer.rememberedValue()
            // The callback is created only when the slot is empty and has no key. It keeps the
            // inputState from the first composition even if a different state object is passed
            // later.
            if (rememberedValue === Composer.Empty) {
                rememberedValue = LostCheckboxToggler(inputState, 4)
                composer.updateRememberedValue(rememberedValue)
            }
            val onValueChange = rememberedValue as Function1<String, Unit>
            composer.endReplaceGroup()

            // The test tag is the string UI tests use to find this field, so renaming it breaks
            // any lookup by that string.
            OutlinedTextField(
                value = inputState.value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth().testTag("contact-invite-input"),
                enabled = false,
                readOnly = false,
                textStyle = null,
                label = ContactsScreenComposables.contentLambda09,
                placeholder = null,
                leadingIcon = null,
                trailingIcon = null,
                prefix = null,
                suffix = null,
                supportingText = null,
                isError = false,
                visualTransformation = null,
                keyboardOptions = null,
                keyboardActions = null,
                singleLine = true,
                maxLines = 0,
                minLines = 0,
                interactionSource = null,
                shape = null,
                colors = null,
                composer,
                1573296,
                12582912,
                0,
                8257464
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
