/*
 * Renders the accept button on the contacts screen, tagged contact-invite-accept. Whether it is
 * enabled is computed from the current input text. Its click callback is an ActionLambda built
 * from the view model, the input state and the dialog state, and it is cached across
 * recompositions. Because the input state is read during composition, the button recomposes when
 * the text changes.
 */
package app.ui.contacts;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.text.StringsKt;

public final class InviteAcceptButton
        implements Function2 {

    /**
     * Receives the accept action; a new view model instance is the only thing that rebuilds the
     * cached callback.
     */
    public final ContactsViewModel viewModel;
    /**
     * Holds the entered text; invoke casts its value to String, so it must contain a String.
     */
    public final MutableState inputState;
    /**
     * Not read here; it is passed unchanged to the click action.
     */
    public final MutableState dialogState;

    public InviteAcceptButton(ContactsViewModel contactsViewModel, MutableState mutableState, MutableState mutableState2) {
        this.viewModel = contactsViewModel;
        this.inputState = mutableState;
        this.dialogState = mutableState2;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int changed = ((Number) obj2).intValue();
        if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2112537104, changed, -1, "com.pritabex.app.ui.contacts.ContactsScreen.<anonymous> (ContactsScreen.kt:610)");
            }
            MutableState mutableState = this.inputState;
            // The button is only enabled once something has been entered.
            boolean enabled = !StringsKt.isBlank((String) mutableState.getValue());
            Modifier modifierTestTag = TestTagKt.testTag(Modifier.Companion, "contact-invite-accept");
            composer.startReplaceGroup(-300920621);
            ContactsViewModel viewModel = this.viewModel;
            // Only the view model is checked for changes, so the cached ActionLambda keeps the two
            // state objects it was first built with.
            boolean invalid = composer.changedInstance(viewModel);
            Object remembered = composer.rememberedValue();
            if (invalid || remembered == Composer.Companion.getEmpty()) {
                remembered = new ActionLambda(viewModel, mutableState, this.dialogState);
                composer.updateRememberedValue(remembered);
            }
            Function0 onClick = (Function0) remembered;
            composer.endReplaceGroup();
            // The label slot comes from ContactsScreenKt, and enabled is passed straight through,
            // so the button greys out while the input is blank.
            ButtonKt.TextButton(onClick, modifierTestTag, enabled, null, null, null, null, null, null, (Function3) ContactsScreenKt.getInviteAcceptLabel(), composer, 805306416, 504);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
