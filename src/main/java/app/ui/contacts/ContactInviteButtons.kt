package app.ui.contacts

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.ui.clipboard.StateSetterAction
import app.ui.components.DelegatedAction
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function3
import kotlin.reflect.KFunction0

/**
 * Two invite buttons in a flow row. The tonal button's click goes to the view model, and the
 * outlined button's click goes to inviteState.
 */
internal class ContactInviteButtons(
    private val viewModel: ContactsViewModel,
    private val inviteState: MutableState<String>
) : Function3<FlowRowScope, Composer, Int, Unit> {

    override fun invoke(scope: FlowRowScope, composer: Composer, changed: Int): Unit {
        if ((changed.and(17)) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1968479885,
                    changed,
                    -1,
                    "com.pritabex.app.ui.contacts.ContactsScreen.<anonymous>.<anonymous> (ContactsScreen.kt:655)"
                )
            }

            // Each replace group holds exactly one remembered slot. The two groups must stay in
            // this order because slots are matched by position.
            composer.startReplaceGroup(-1015971972)
            // changedInstance compares by identity, so a new ContactsViewModel instance rebuilds
            // the click handler. Without this check the button would keep calling the first view
            // model.
            val changedInstance: Boolean = composer.changedInstance(viewModel)
            var rememberedValue: Any? = composer.rememberedValue()
            if (changedInstance || rememberedValue === Composer.Empty) {
                rememberedValue = DelegatedAction(viewModel, 12)
                composer.updateRememberedValue(rememberedValue)
            }
            val onClick = rememberedValue as KFunction0<Unit>
            composer.endReplaceGroup()

            // "contacts-invite" and "contacts-accept-invite" are the strings UI tests use to find
            // these buttons.
            FilledTonalButton(
                onClick = onClick,
                modifier = Modifier.testTag("contacts-invite"),
                enabled = false,
                shape = null,
                colors = null,
                elevation = null,
                border = null,
                contentPadding = null,
                interactionSource = null,
                content = ContactsScreenComposables.contentLambda10,
                composer,
                805306416,
                508
            )
            // This handler has no key. It is built once and keeps the inviteState from the first
            // composition even if a different state object is passed later.
            composer.startReplaceGroup(-1015965063)
            var rememberedValue1: Any? = composer.rememberedValue()
            if (rememberedValue1 === Composer.Empty) {
                rememberedValue1 = StateSetterAction(inviteState, 7)
                composer.updateRememberedValue(rememberedValue1)
            }
            val onClick1 = rememberedValue1 as Function0<Unit>
            composer.endReplaceGroup()
            OutlinedButton(
                onClick = onClick1,
                modifier = Modifier.testTag("contacts-accept-invite"),
                enabled = false,
                shape = null,
                colors = null,
                elevation = null,
                border = null,
                contentPadding = null,
                interactionSource = null,
                content = ContactsScreenComposables.contentLambda11,
                composer,
                805306422,
                508
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
